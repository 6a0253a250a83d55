package com.solteno.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.BaseLocaleActivity;
import unnamed.Logger;

/**
 * Asks for screen-capture consent, then saves one frame of the screen as a PNG under
 * Pictures/Screenshots and finishes.
 */
public class CaptureScreenActivity extends BaseLocaleActivity implements ImageReader.OnImageAvailableListener {
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                    .getMediaProjection(resultCode, data);
        }
        if (projection == null) {
            finish();
            return;
        }
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(this, null);
            // API 34 and later refuse a capture without a registered callback.
            projection.registerCallback(new MediaProjection.Callback() {
            }, null);
            virtualDisplay = projection.createVirtualDisplay("Screenshot", metrics.widthPixels, metrics.heightPixels,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        } catch (Throwable t) {
            done(t);
        }
    }

    /**
     * Copies the first frame into a bitmap (dropping the row padding) and writes it out.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        try {
            Bitmap bitmap;
            try (Image image = reader.acquireLatestImage()) {
                if (image == null) {
                    return;
                }
                Image.Plane plane = image.getPlanes()[0];
                Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(),
                        Bitmap.Config.ARGB_8888);
                padded.copyPixelsFromBuffer(plane.getBuffer());
                bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            }
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "Screenshots");
            directory.mkdirs();
            File file = new File(directory, "Screenshot-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
            Toast.makeText(this, getString(R.string.screenshot_saved, file), Toast.LENGTH_LONG).show();
            done(null);
        } catch (Throwable t) {
            done(t);
        }
    }

    /**
     * Releases the capture, reports an error if there was one, and finishes.
     */
    private void done(Throwable error) {
        if (error != null) {
            Logger.logError(error);
            Toast.makeText(this, R.string.screenshot_error, Toast.LENGTH_SHORT).show();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        projection.stop();
        finish();
    }
}
