/*
 * Drives the camera flash through the legacy android.hardware.Camera API. setFlashlight picks one
 * of three async tasks. EnsureCameraTask opens the camera if needed and sets torch mode,
 * TorchOffTask sets the flash off on the held camera, and ReleaseTask sets it off and releases the
 * camera. All tasks share the camera and its cached Parameters, which are set in ensureCamera and
 * openCamera and cleared in releaseCamera.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;

public final class FlashlightController {
    /**
     * Held open between calls; null means it was never opened or has been released.
     */
    private Camera camera;
    /**
     * Cached when the camera is opened and changed in place before each setParameters call.
     */
    private Camera.Parameters parameters;
    private String tag = "FlashlightController";
    public boolean enabled = false;

    /**
     * shouldRelease wins over enable. enabled is set before the task runs, so it reflects the
     * request, not whether the flash actually changed.
     */
    public final void setFlashlight(boolean enable, boolean shouldRelease) {
        if(shouldRelease) {
            this.enabled = false;
            new ReleaseTask().execute();
        } else if(enable) {
            this.enabled = true;
            new EnsureCameraTask().execute();
        } else {
            this.enabled = false;
            new TorchOffTask().execute();
        }

    }

    /**
     * Returns true at once when a camera is already held. Otherwise it opens the default camera,
     * caches its parameters and starts preview, returning false on failure.
     */
    final boolean ensureCamera() {
        if(this.camera == null) {
            try {
                this.camera = Camera.open();
                this.parameters = this.camera.getParameters();

                try {
                    // Models whose name contains "Nexus" get a throwaway SurfaceTexture as the
                    // preview target before startPreview.
                    if(Build.MODEL.contains("Nexus")) {
                        SurfaceTexture texture = new SurfaceTexture(0);
                        this.camera.setPreviewTexture(texture);
                    }

                    this.camera.startPreview();

                    return true;
                } catch (IOException e) {
                    Logger.logError(e);

                    return false;
                }
            } catch (Throwable t) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Same opening steps as ensureCamera, but it returns false when a camera is already held.
     * OpenCameraTask therefore applies torch mode only after a fresh open.
     */
    final boolean openCamera() {
        if(this.camera != null) {
            return false;
        }

        try {
            this.camera = Camera.open();
            this.parameters = this.camera.getParameters();

            try {
                if(Build.MODEL.contains("Nexus")) {
                    SurfaceTexture texture = new SurfaceTexture(0);
                    this.camera.setPreviewTexture(texture);
                }

                this.camera.startPreview();

                return true;

            } catch (IOException e) {
                Logger.logError(e);

                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * enabled is cleared only if stopPreview succeeds. Release and nulling happen either way, so
     * the next ensureCamera opens the camera again.
     */
    public final void releaseCamera() {
        if(this.camera != null) {
            try {
                this.camera.stopPreview();
                this.enabled = false;
            } catch (Throwable e) {
            }

            this.camera.release();
            this.camera = null;
        }
    }

    public final class ReleaseTask extends AsyncTask {
        public ReleaseTask() {
        }

        private Void turnOffAndRelease() {
            // Skipped when nothing is held; this runs on the background thread, before the
            // release.
            if(camera != null && parameters != null) {
                try {
                    parameters.setFlashMode("off");
                    camera.setParameters(parameters);

                } catch (Throwable t) {
                }
            }

            releaseCamera();

            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return turnOffAndRelease();
        }

        @Override
        protected final void onPostExecute(Object value) {
        }
    }

    /**
     * Opens the camera off the main thread and sets torch mode on the main thread, only when this
     * call did the opening.
     */
    public final class OpenCameraTask extends AsyncTask {
        public OpenCameraTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return openCamera();
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean result = (Boolean) value;

            if(result) {
                if(camera != null && parameters != null) {
                    try {
                        parameters.setFlashMode("torch");
                        camera.setParameters(parameters);

                    } catch (Throwable t) {
                    }
                }
            }

        }
    }
    final class EnsureCameraTask extends AsyncTask {
        EnsureCameraTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return ensureCamera();
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean result = (Boolean) value;

            // A false result means opening failed; the null checks also skip the change when no
            // camera or parameters are held.
            if(result && camera != null && parameters != null) {
                try {
                    parameters.setFlashMode("torch");
                    camera.setParameters(parameters);

                } catch (Throwable t) {
                }
            }

            super.onPostExecute(result);
        }
    }
    /**
     * Does no background work; the flash is set off in onPostExecute on the main thread, and the
     * camera stays open for a later enable.
     */
    final class TorchOffTask extends AsyncTask {
        TorchOffTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return null;
        }

        @Override
        protected final void onPostExecute(Object value) {
            if(camera != null && parameters != null) {
                try {
                    parameters.setFlashMode("off");
                    camera.setParameters(parameters);

                } catch (Throwable t) {
                }
            }

        }
    }
}
