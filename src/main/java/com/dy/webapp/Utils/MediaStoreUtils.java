/*
 * Builds the Intents the app uses to pick an image from the album, crop one or take a photo, and
 * turns a picked image's Uri into a file path. Crop and camera results go to fixed file names
 * inside IMGPATH, so each new result overwrites the last one. The constructor creates that folder,
 * so an instance must exist before those Intents are sent.
 */
package com.dy.webapp.Utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 相册、裁剪、拍照的 Intent，以及相册返回的 Uri 转文件路径
 */
public class MediaStoreUtils {

    /** 图片临时目录 */
    public static final String IMGPATH = Environment.getExternalStorageDirectory() + "/dmstmp/";

    /**
     * Creates IMGPATH and any missing parent folders; an existing folder is left as it is.
     */
    public MediaStoreUtils() {
        File pathFolder = new File(IMGPATH);
        if (!pathFolder.exists()) {
            pathFolder.mkdirs();
        }
    }

    /** 选择相册图片（KitKat 之前） */
    public Intent selectImageUri() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /** 选择相册图片（KitKat 及之后），返回 content://media 的 Uri */
    public Intent selectImageUriAfterKikat() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /** 选择相册图片并裁剪（KitKat 之前），裁剪结果写到 IMGPATH/tempimagef.jpg */
    public Intent cropImageUri() {
        Intent intent = selectImageUri();
        return putCropExtras(intent);
    }

    /** 裁剪指定图片，裁剪结果写到 IMGPATH/tempimagef.jpg */
    public Intent cropImageUriAfterKikat(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        return putCropExtras(intent);
    }

    /** 拍照，照片写到 IMGPATH/tempimageftakephoto.jpg */
    public Intent cameraImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera app writes the full-size photo to this file rather than
        // returning a thumbnail in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(IMGPATH, "tempimageftakephoto.jpg")));
        return intent;
    }

    /** 相册返回的 Uri（content:// 或 file://）转为文件路径 */
    public String getPath(Context context, Uri uri) {
        // A file Uri already carries the path, so no content query is made.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Asks the provider for the DATA column and returns the first row's value; there is null
        // when no cursor comes back or there are no rows.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private Intent putCropExtras(Intent intent) {
        // Crops to a 1:1 aspect; with return-data false the cropped picture is expected in the
        // EXTRA_OUTPUT file rather than as a Bitmap in the result Intent.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(IMGPATH, "tempimagef.jpg")));
        intent.putExtra("outputFormat", "JPEG");
        return intent;
    }
}
