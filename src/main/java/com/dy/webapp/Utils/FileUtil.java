/*
 * Writes images to storage as files. The bitmap overloads compress to full-quality JPEG bytes and
 * hand them to the byte overload, which picks a folder, prefixes the name with the current time
 * and writes the bytes. The path overload decodes an existing image with a sample size, re-encodes
 * it and writes it under the given name. Each returns the written file's path, or an empty string
 * when writing did not complete.
 */
package com.dy.webapp.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {
    /**
     * 保存图片
     *
     * @param fileName 图片处理后的文件名称
     * @param bitmap   图片（bitmap）
     * @return 返回带有路径和图片名称的 完整文件名
     */
    public static String saveFile(Context context, String fileName, Bitmap bitmap) {
        // An empty folder path makes the byte overload fall back to its dated default folder.
        return saveFile(context, "", fileName, bitmap);
    }

    /**
     * 保存图片
     *
     * @param filePath   图片保存的根路径
     * @param newFileNmae 处理后图片名
     * @param bitmap     图片（bitmap）
     * @return 返回处理后的 带有根路径和图片名称的 完整文件名
     */
    public static String saveFile(Context context, String filePath, String newFileNmae, Bitmap bitmap) {
        // A null bitmap throws here, outside the byte overload's try block, so the exception
        // reaches the caller instead of producing an empty result.
        byte[] bytes = bitmapToBytes(bitmap);
        return saveFile(context, filePath, newFileNmae, bytes);
    }

    /**
     * 把图片(bitmap)转换为字节数组(byte[])
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        //得到压缩后的Bitmap对应的字节数组（输出流）
        ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
        //以JPEG格式压缩，quality：0 - 100，100为最高质量
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baoStream);
        return baoStream.toByteArray();
    }

    /**
     * 把图片（bitmap）转换為二进制流(ByteArrayInputStream)
     */
    private static InputStream Bitmap2IS(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * 保存图片(bytes)
     *
     * @param filePath   图片保存的根路径
     * @param newFileNmae 处理后图片名
     * @param bs         转换为字节数组的图片数据
     * @return 返回处理后的 带有根路径和图片名称的 完整文件名
     */
    public static String saveFile(Context context, String filePath, String newFileNmae, byte[] bs) {
        String fileName = "";
        String smallPicPath = "";
        FileOutputStream out = null;
        String dayPath = "";
        try {
            // Day and time are formatted separately. The day names the default folder, and the
            // time prefixes the file: at 14:05:09, "a.jpg" becomes "140509a.jpg".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            Date dt = new Date();
            dayPath = sdf.format(dt);
            SimpleDateFormat stf = new SimpleDateFormat("HHmmss", Locale.CHINA);
            Date time = new Date();
            String timePath = stf.format(time);
            // A null or blank path selects dmstmp/<day>/ under external storage. Any other path is
            // used as given, and File joins parent and child, so no trailing separator is needed.
            if (null == filePath || 0 == filePath.trim().length()) {
                smallPicPath = Environment.getExternalStorageDirectory() + "/dmstmp/" + dayPath + "/";
            } else {
                smallPicPath = filePath;
            }

            File pathFolder = new File(smallPicPath);
            // The result of mkdirs is not checked; if the folder is missing, opening the stream
            // throws, the exception is swallowed and the method returns an empty string.
            if (!pathFolder.exists()) {
                pathFolder.mkdirs();
            }
            File smfile = new File(smallPicPath, timePath + newFileNmae);
            out = new FileOutputStream(smfile);
            out.write(bs);
            fileName = smfile.getPath();

        } catch (Exception e) {
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                // Clearing the name here means a non-empty result always means the stream opened,
                // wrote and closed without error.
                fileName = "";
            }
        }
        return fileName;
    }


    /**
     * @param oldpicPath 旧图片完整路径和图片名称
     * @param newpicPath 新图片保存的根路径
     * @param newpicName 新图片名称（包括.jpg）
     * @param inSampleSize 压缩标志,该值为压缩倍数
     * @return 压缩后的图片完整保存路径和图片名称
     */
    public static String saveFile(String oldpicPath, String newpicPath, String newpicName, int inSampleSize) {
        String fileName = "";

        FileOutputStream out = null;
        try {

            File pathFolder = new File(newpicPath);
            if (!pathFolder.exists()) {
                pathFolder.mkdirs();
            }

            BitmapFactory.Options option = new BitmapFactory.Options();
            //采样率，数字越大，图片越小
            option.inSampleSize = inSampleSize;  //参数类型为 int,该值为压缩倍数
            // decodeFile returns null for a missing or unreadable file; the null bitmap then
            // throws in bitmapToBytes, giving an empty result, though the folder above has already
            // been created.
            Bitmap bitmap = BitmapFactory.decodeFile(oldpicPath, option);
            byte[] bs = bitmapToBytes(bitmap);

            File smfile = new File(newpicPath, newpicName);
            out = new FileOutputStream(smfile);
            out.write(bs);
            fileName = smfile.getPath();

        } catch (Exception e) {
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                fileName = "";
            }
        }
        return fileName;
    }

}
