/*
 * Connects a camera to an existing surface and starts its preview as soon as both a camera and a
 * valid surface exist, whichever comes first. The surfaceReady flag is the state they share: the
 * constructor seeds it from the current surface, and the surface callbacks raise or clear it.
 * setCamera starts the preview when the surface is already ready, and surfaceCreated starts it
 * when a camera was given earlier. The preview is only started and stopped here; opening and
 * releasing the camera stay with the caller.
 */
package pe.talrolor.calculatorvault.applock;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * Feeds the camera preview into a SurfaceView that already sits in the layout (the inflated
 * viewStub1), so the intruder selfie can be taken silently. The camera is opened, started and
 * released by the activity; this class only connects it to the surface.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    SurfaceView surfaceView;
    SurfaceHolder holder;
    Camera camera;
    boolean surfaceReady;

    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        this.surfaceView = surfaceView;
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Push buffers are required for a camera preview on old platform versions; newer ones
        // ignore this call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The surface may already be valid when the view was inflated earlier, and then setCamera
        // can start the preview at once without waiting for surfaceCreated.
        surfaceReady = holder.getSurface() != null && holder.getSurface().isValid();
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        // A null camera only clears the reference, so the surface callbacks stop touching a
        // camera.
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Auto focus is set only when it is listed, since setParameters throws on unsupported
            // values; any failure here is printed and the preview still starts with the current
            // parameters.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is laid out here, because the preview draws into the given SurfaceView that sits in
     * the layout, not into a child of this group.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null && holder.getSurface() != null) {
            try {
                // stopPreview throws when no preview is running; that is ignored so the display
                // can always be set again with the new size.
                camera.stopPreview();
            } catch (RuntimeException ignore) {
            }
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes a later setCamera wait for surfaceCreated instead of pointing
        // the camera at a destroyed surface.
        surfaceReady = false;
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignore) {
            }
        }
    }
}
