/*
 * Shows the camera preview full-screen and tries to decode a QR code from every preview frame with
 * zxing. The first decoded text goes back to the caller as the "result" extra with RESULT_OK, and
 * the activity then finishes. The camera is opened in onStart and released in onStop, while the
 * surface comes and goes through the holder callbacks. Preview starts from whichever of onStart or
 * surfaceCreated runs second, because it needs both the camera and the holder.
 */
package com.dy.webapp;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码：相机预览，逐帧用 zxing 解码，读到后以 extra "result" 返回
 */
public class CaptureScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Non-null only between a successful onStart and onStop; onPreviewFrame uses the Camera it is
     * given instead.
     */
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onStart starts the preview only when
     * this is already set.
     */
    private SurfaceHolder holder;
    /**
     * One reader serves every frame; the finally in onPreviewFrame resets it after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Camera.open returns null when there is no back-facing camera, and then the next line
            // throws; that and any failure to open end in the catch, which finishes with the
            // default RESULT_CANCELED.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            if (holder != null) startPreview();
        } catch (RuntimeException e) {
            Log.e("CaptureScan", "camera", e);
            finish();
        }
    }

    @Override
    protected void onStop() {
        if (camera != null) {
            // The callback is removed before the camera is released, so no more frames reach
            // onPreviewFrame.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }

    private void startPreview() {
        try {
            // Failures are only logged, and the activity stays open without a preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("CaptureScan", "preview", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The preview size is read on every frame, and the whole frame is the crop rectangle. Only
        // the first width*height bytes (the Y plane) are used: for 640x480 that is 307200 bytes.
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            cam.setPreviewCallback(null); // 只返回第一次读到的结果
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        } catch (ReaderException e) {
            // 本帧没有可读的二维码，等下一帧
        } finally {
            // ChecksumException and FormatException are ReaderExceptions too, so a damaged code
            // also waits for the next frame; reset runs on success and failure alike.
            reader.reset();
        }
    }
}
