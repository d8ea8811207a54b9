/*
 * Shows the camera preview on a SurfaceView and tries to decode each preview frame with ZXing
 * until one yields a barcode. The preview needs two things: an open camera, which requires the
 * camera permission and is opened in onResume or after the permission is granted, and a created
 * surface. Whichever of the two becomes ready last starts the preview. onPause releases the
 * camera, so every resume opens it again.
 */
package dz.algerietelecom.rd.e_paiement.scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import dz.algerietelecom.rd.e_paiement.Activities.BaseActivity;
import dz.algerietelecom.rd.e_paiement.R;

/**
 * Reads a barcode with the back camera and finishes with RESULT_OK and its text as the "TICKET"
 * extra. Back leaves with RESULT_CANCELED.
 */
public class ScannerActivity extends BaseActivity {

    /**
     * Null whenever the camera is not held; openCamera and onPause both rely on this.
     */
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Tracks the surface lifetime so openCamera knows whether it can start the preview itself.
     */
    private boolean surfaceReady;

    private boolean cameraAllowed() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // Both onResume and the permission result can call this, so the guard stops a second open
        // while one is held.
        if (camera != null) return;
        // Camera.open() opens the first back-facing camera.
        camera = Camera.open();
        // Called with each preview frame until a decode succeeds or the callback is removed in
        // onPause.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // NV21 starts with the full-size luminance plane, which is all the reader needs.
                Camera.Size size = camera.getParameters().getPreviewSize();
                // The crop covers the whole frame, and false means no horizontal mirroring.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                        0, 0, size.width, size.height, false);
                try {
                    // MultiFormatReader.decode throws NotFoundException when no supported barcode
                    // is found; that is the only checked exception it declares.
                    String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                    // After finish, onPause runs and releases the camera.
                    setResult(RESULT_OK, new Intent().putExtra("TICKET", text));
                    finish();
                } catch (NotFoundException e) {
                    // no barcode in this frame; the next one is tried
                }
            }
        });
        // This covers the case where the surface appeared before the camera opened.
        if (surfaceReady) startPreview();
    }

    private void startPreview() {
        try {
            // If attaching the surface throws, the preview never starts and no frames reach the
            // callback.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        SurfaceView preview = findViewById(R.id.scanner_preview);
        holder = preview.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                surfaceReady = true;
                // This covers the case where the camera opened before the surface existed.
                if (camera != null) startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Cleared so that a camera opened later does not start a preview on a destroyed
                // surface.
                surfaceReady = false;
            }
        });
        // The answer arrives in onRequestPermissionsResult. If the permission is already granted,
        // onResume opens the camera instead.
        if (!cameraAllowed()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so the first result decides. A denial or an empty
        // result leaves the camera closed.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission is checked again on every resume, because the camera was released on the
        // last pause.
        if (cameraAllowed()) openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause also comes before onDestroy, so the camera is always released here.
        if (camera != null) {
            // The preview is stopped and the callback dropped before release, so no frame is
            // delivered to a released camera. Clearing the field lets the next openCamera reopen
            // it.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
