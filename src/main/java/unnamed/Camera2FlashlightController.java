/*
 * Toggles the torch through the camera2 CameraManager on API 23 and up. The constructor looks up
 * the camera manager and the first camera id. turnOnTorch repeats that lookup when either is null.
 * Both async tasks make the torch call in onPostExecute, on the main thread; the first does so
 * only after a background lookup succeeds.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public final class Camera2FlashlightController {
    private Context context;
    private String tag = "Camera2FlashLight";
    private CameraManager cameraManager;
    private String cameraId;
    /**
     * Set only after setTorchMode returns, so it keeps its old value when the call throws.
     */
    public boolean enabled = false;

    public Camera2FlashlightController(Context context) {
        try {
            this.context = context;
            initCamera();
        } catch (Throwable e) {
        }

    }

    /**
     * Uses the first id the manager lists. Any failure, such as an empty id list, returns false,
     * and that can leave cameraManager set while cameraId stays null.
     */
    final Boolean initCamera() {
        try {
            this.cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
            this.cameraId = this.cameraManager.getCameraIdList()[0];
            return true;
        } catch (Throwable e) {
            return false;
        }

    }

    public final void setFlashlight(boolean enableFlashlight) {
        if(enableFlashlight) {
            this.turnOnTorch();
        } else {
            this.turnOffTorch();
        }

    }

    final void turnOnTorch() {
        try {
            // If the lookup fails again, the setTorchMode call below throws and is swallowed, so
            // enabled is not changed.
            if(this.cameraManager == null || this.cameraId == null) {
                this.initCamera();
            }

            this.cameraManager.setTorchMode(this.cameraId, true);
            this.enabled = true;

        } catch (Throwable e) {
        }

    }

    final void turnOffTorch() {
        try {
            // No lookup is retried here; if no camera was found, this throws and is swallowed.
            this.cameraManager.setTorchMode(this.cameraId, false);
            this.enabled = false;

        } catch (Throwable e) {
        }
    }

    public final class InitTorchTask extends AsyncTask {
        public InitTorchTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs the lookup off the main thread; its Boolean result is passed to onPostExecute.
            return initCamera();
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean result = (Boolean) value;
            // The torch is turned on only when the background lookup succeeded.
            if(result) {
                turnOnTorch();
            }

        }
    }

    /**
     * Does no background work; it only defers turnOffTorch to onPostExecute on the main thread.
     */
    public final class TurnOffTask extends AsyncTask {
        public TurnOffTask() {
        }

        @Override
        protected final Void doInBackground(Object[] params) {
            return null;
        }

        @Override
        protected final void onPostExecute(Object value) {
            super.onPostExecute(value);
            turnOffTorch();
        }
    }
}
