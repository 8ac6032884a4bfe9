/*
 * Shows the camera preview and, while detection is on, looks for a face that stays large enough
 * over several frames in a row. onResume opens the camera and sends its frames to onPreviewFrame,
 * and startFaceDetect turns on the counting. onPreviewFrame hands each frame to checkFrame on the
 * executor. When the count is reached, checkFrame turns detection off, saves the face position and
 * the frame, and posts faceCallback to the main thread. The detecting and checking flags are
 * shared by the main thread, the camera callback and the executor thread. onStop releases the
 * camera.
 */
package com.fendetia.facesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.FaceDetectUtil;
import com.fendetia.facesdk.common.NightModeUtil;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.common.SuperIdFace;
import com.fendetia.facesdk.view.FaceRegistView.NightModeChangeListener;
import com.selvito.androidapi.face.Accelerometer;

import java.io.IOException;
import java.util.List;

/**
 * Camera view of the scan screens: a preview surface with an overlay surface on top for the face
 * corners. Frames are checked one at a time on FaceDetectUtil's single-thread executor; a frame
 * that arrives while one is being checked is skipped.
 */
public class FaceDetectView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * The preview size requested in onResume. If the camera rejects it, setParameters throws a
     * RuntimeException, and the catch reports that through cameraError.
     */
    private static final int PIXEL_WIDTH = 640;
    private static final int PIXEL_HEIGHT = 480;

    private SurfaceView previewView, overlayView;
    private Camera camera;
    private int cameraId;
    private int displayRotation;
    private boolean land, fastDetect, showBorder = true;
    /**
     * These flags are written from the main thread, the preview callback and the executor, which
     * is why they are volatile. detecting gates counting and capture. checking is true from the
     * moment a frame is submitted until its check ends.
     */
    private volatile boolean detecting, checking;
    /**
     * The number of qualifying frames in a row. It goes back to 0 on any frame without a wide
     * enough face, after a capture, and in startFaceDetect and stopFaceDetect.
     */
    private int count;
    /**
     * Used to run faceCallback on the UI thread, because checkFrame runs on the executor.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private IFaceCallback faceCallback;
    private ICameraError cameraErrorListener;
    private NightModeChangeListener nightModeListener;
    private FaceDetectResultListener resultListener;

    public FaceDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewView = new SurfaceView(context);
        previewView.getHolder().addCallback(this);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlayView = new SurfaceView(context);
        // The overlay is drawn above the preview and is transparent but for the face corners.
        overlayView.setZOrderOnTop(true);
        overlayView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens the camera SuperID names and starts its preview; a camera that cannot be opened is
     * reported to the ICameraError listener.
     */
    public void onResume() {
        // A second onResume keeps the camera that is already open and does not touch its preview.
        if (camera != null) return;
        cameraId = SuperID.getInstance().getCameraType();
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // This sets displayRotation, which checkFrame and drawFace later pass to
            // FaceDetectUtil, so it must run before any frame is checked.
            applyDisplayOrientation();
            camera.setPreviewDisplay(previewView.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            DebugMode.error(">>>camera>>>" + e);
            // A camera that opened but failed to be set up is released. Setting camera to null
            // makes isCameraNull return true and makes onStop do nothing.
            if (camera != null) camera.release();
            camera = null;
            if (cameraErrorListener != null) cameraErrorListener.cameraError();
        }
    }

    /**
     * Releases the camera.
     */
    public void onStop() {
        if (camera == null) return;
        // The callback is cleared before stopping and releasing, so onPreviewFrame receives no
        // more frames from this camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Same rule as FaceRegistView: the front camera's image is mirrored, so its rotation is taken
     * the other way round.
     */
    private void applyDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: orientation 270 with a screen rotation of 0 gives (360 - 270)
            // % 360 = 90. Orientation 270 with a rotation of 90 gives (360 - 0) % 360 = 0. Back
            // camera example: orientation 90 with a rotation of 90 gives 0.
            displayRotation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            displayRotation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayRotation);
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The night-mode check sees every frame, even when detection is off or a check is in
        // progress.
        NightModeUtil.getInstance().checkChange(data, nightModeListener);
        if (!detecting || checking) return;
        // checking is set before the task is queued, so the next frame is skipped until this one
        // finishes.
        checking = true;
        final FaceDetectUtil util = FaceDetectUtil.getInstance();
        util.getSingleService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkFrame(util, data);
                } finally {
                    // Clearing checking in finally means an exception in checkFrame cannot leave
                    // checking true and block every later frame.
                    checking = false;
                }
            }
        });
    }

    /**
     * Runs on the executor. Counts frames in a row with a face wider than the limit; at the
     * count SuperID gives (3 in fast mode) the frame is saved and the callback runs on the main
     * thread.
     */
    private void checkFrame(FaceDetectUtil util, byte[] data) {
        List<SuperIdFace> faces = util.checkFace(data, cameraId, displayRotation, Accelerometer.getDirection());
        // The listener gets every result, including an empty list, on the executor thread, before
        // the detecting check.
        if (resultListener != null) resultListener.onResult(faces);
        // Detection may have stopped while this frame waited in the queue. In that case the frame
        // is not counted and nothing is drawn.
        if (!detecting) return;
        SuperIdFace face = faces.isEmpty() ? null : faces.get(0);
        // The width is compared strictly, so a face exactly as wide as the limit does not count
        // and resets the run.
        if (face == null || face.face.right - face.face.left <= SuperID.getInstance().getFaceLimit()) {
            count = 0;
            drawFace(util, null);
            return;
        }
        count++;
        // Example: if getFrame returns 5, frames 1 to 4 only draw the corners and the fifth frame
        // is captured. In fast mode the third frame is captured.
        if (count < (fastDetect ? 3 : SuperID.getInstance().getFrame())) {
            drawFace(util, face);
            return;
        }
        // detecting is turned off before saving, so each startFaceDetect leads to at most one
        // capture.
        detecting = false;
        count = 0;
        drawFace(util, null);
        util.savePosition(getContext(), face, cameraId, displayRotation, !fastDetect);
        SuperIDUtils.savenv21topic(getContext(), data, 60, util.getAngle(displayRotation, cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT));
        // The callback is posted only after the position and frame have been saved.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (faceCallback != null) faceCallback.faceCallback();
            }
        });
    }

    /**
     * Clears the overlay and draws the face corners on it, if the surface gives a canvas.
     */
    private void drawFace(FaceDetectUtil util, SuperIdFace face) {
        SurfaceHolder holder = overlayView.getHolder();
        Canvas canvas = holder.lockCanvas();
        // lockCanvas gives null when the overlay surface is not ready, and then this frame draws
        // nothing.
        if (canvas == null) return;
        // Clearing first wipes the previous corners, so the overlay returns to fully transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (face != null && showBorder) util.drawFace(canvas, face, cameraId, displayRotation, land);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the surface appears before onResume has opened the camera, onResume attaches the
        // display itself.
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview restarts in surfaceCreated when the surface is back.
        if (camera != null) camera.stopPreview();
    }

    public void startFaceDetect() {
        // count is reset before detecting is turned on, so a run left over from earlier cannot
        // shorten the new one.
        count = 0;
        detecting = true;
    }

    public void stopFaceDetect() {
        // A frame that is already being checked stops at checkFrame's detecting check.
        detecting = false;
        count = 0;
    }

    public void startPreview() {
        if (camera != null) {
            // The frame callback is registered again together with the preview, so frames reach
            // onPreviewFrame once it restarts.
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) camera.stopPreview();
    }

    public boolean isCameraNull() {
        return camera == null;
    }

    public void setSurfaceViewVisibility(int visibility) {
        previewView.setVisibility(visibility);
        overlayView.setVisibility(visibility);
    }

    /**
     * Landscape screens draw the corners on a 640x480 reference, portrait ones on 480x640.
     */
    public void setLand(boolean land) {
        this.land = land;
    }

    public void setNightMode(boolean nightMode) {
        NightModeUtil.getInstance().setNightMode(nightMode);
    }

    /**
     * Fast mode needs 3 frames instead of SuperID's count and passes false as savePosition's last
     * argument.
     */
    public void setFastDetect(boolean fastDetect) {
        this.fastDetect = fastDetect;
    }

    /**
     * With showBorder false the overlay is still cleared on every frame, but no corners are drawn.
     */
    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public void setFaceCallback(IFaceCallback faceCallback) {
        this.faceCallback = faceCallback;
    }

    public void cameraError(ICameraError cameraError) {
        this.cameraErrorListener = cameraError;
    }

    public void setNightModeChangeListener(NightModeChangeListener listener) {
        this.nightModeListener = listener;
    }

    public void setFaceDetectResultListener(FaceDetectResultListener listener) {
        this.resultListener = listener;
    }

    public interface ICameraError {
        void cameraError();
    }

    public interface IFaceCallback {
        void faceCallback();
    }

    public interface FaceDetectResultListener {
        void onResult(List<SuperIdFace> superIdFaces);
    }
}
