/*
 * Runs a live camera preview and, on the shutter button, writes the captured JPEG bytes to the
 * path given by the "IMG_PATH" extra. The camera is opened in onResume and released in onPause.
 * The preview is attached by surfaceCreated, either when the surface appears or directly from
 * onResume when the surface is already valid, so the preview restarts even if that surface was
 * created before the pause. After a successful write it starts MainActivity with the same path,
 * sets RESULT_OK and finishes.
 */
package nz.tormetec.android.geologicalinspector;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview with a shutter button. The JPEG is written to the file given by the extra
 * "IMG_PATH"; the result is RESULT_OK once it is written, and RESULT_CANCELED when backed out.
 */
public class CameraViewActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    static final String TAG = "CameraViewActivity";
    Camera mCamera;
    SurfaceHolder mHolder;
    String imgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view);
        imgPath = getIntent().getStringExtra("IMG_PATH");
        mHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        mHolder.addCallback(this);
        findViewById(R.id.button_shutter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mCamera is null when Camera.open failed or while the activity is paused, so a
                // press then does nothing.
                if (mCamera != null) {
                    mCamera.takePicture(null, null, jpegCallback);
                }
            }
        });
    }

    final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                FileOutputStream out = new FileOutputStream(imgPath);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Writing " + imgPath + " failed", e);
                // Returning here sets no result and leaves the preview running, so the user can
                // press the shutter again or back out.
                return;
            }
            MainActivity.start(CameraViewActivity.this, imgPath);
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when no camera can be had. The field then
            // stays null, and each other method skips its camera work.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera not available", e);
        }
        if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
            surfaceCreated(mHolder);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Nulling the field is what the null checks in the shutter handler, surfaceCreated and
            // surfaceDestroyed rely on.
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can exist before the camera is open. In that case onResume calls this method
        // again once it has the camera.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Camera preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Only the preview stops here; the camera itself is released in onPause.
            mCamera.stopPreview();
        }
    }
}
