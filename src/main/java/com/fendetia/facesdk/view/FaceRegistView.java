/*
 * Shows a 640x480 camera preview, copies each preview frame into a shared volatile buffer, and
 * runs a background loop that tracks faces in that buffer and draws them on a separate overlay
 * SurfaceView. setSurfaceView must be called before the camera is opened, because opening reads
 * the overlay's holder. Surface callbacks then restart or release the camera. detection() builds
 * the loop thread for the chosen Model, and pause() stops that thread and joins it. In REGISTER
 * mode the loop checks liveness on one followed face and, after enough qualifying frames, posts
 * message 1 to mHandler, which saves the latest frame and notifies the IFaceCallback; in GROUP
 * mode it caches the first face's position once per 16-frame cycle while mIsGetFaces is set.
 */
package com.fendetia.facesdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.FacesFeatureUtils;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.common.Utils;
import com.selvito.androidapi.face.Accelerometer;
import com.selvito.androidapi.face.FaceRect;
import com.selvito.androidapi.face.FaceTrackerBase;
import com.selvito.androidapi.face.Liveness;
import com.selvito.androidapi.face.Multitrack;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceRegistView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

	/**
	 * Preview and picture size requested from the camera. Every buffer, tracker and coordinate
	 * mapping below assumes these values, so the camera must actually deliver 640x480 NV21 frames.
	 */
	private static int PIXEL_WIDTH = 640;
	private static int PIXEL_HEIGHT = 480;

	private Context mContext;
	private SurfaceHolder previewHolder;
	private SurfaceHolder overlayHolder;
	private Camera camera = null;
	private boolean previewing = false;
	private SurfaceView overlayView;
	/**
	 * Used both as the index passed to Camera.open and, when compared with CAMERA_FACING_FRONT, as
	 * the test for a front camera.
	 */
	private int cameraId = SuperID.getInstance().getCameraType();

	/**
	 * Newest preview frame. The camera callback thread replaces it on each frame, and the
	 * detection thread and mHandler read it; volatile so the reading threads see the latest array
	 * reference.
	 */
	private volatile byte[] previewData;
	/**
	 * Working copy handed to the tracker. It holds 640*480*2 = 614400 bytes, more than one NV21
	 * frame of 640*480*3/2 = 460800 bytes, so each frame fits.
	 */
	private byte[] nv21Buffer = new byte[PIXEL_WIDTH * PIXEL_HEIGHT * 2];

	/**
	 * While true, the loop tracks each new frame; it is cleared once a capture is posted, which
	 * stops tracking.
	 */
	public boolean sIsStart = true;
	public boolean sSavePic = true;
	private FaceTrackerBase tracker = null;
	private FaceRect[] faceRects = null;
	public Thread sThread;
	private volatile boolean stopRequested = false;
	/**
	 * Frame counter shared by both loops: in REGISTER it counts qualifying live frames, in GROUP
	 * it cycles through 16 frames.
	 */
	public int sCount = 0;
	public boolean sIsFastDetect = false;
	public boolean sShowBorder = true;
	public boolean sIsCommonFaceEmotion = false;
	public int sRatio = 60;
	public int mFrame = SuperID.getInstance().getFrame();
	private IFaceCallback faceCallbackListener;
	private ICameraError cameraErrorListener;
	private Liveness liveness;

	private Bitmap grayBitmap;
	public boolean mIsGetFaces = false;

	/**
	 * Rotation picked by the GROUP loop at capture time and read by mHandler when it saves the
	 * group picture.
	 */
	int angle;
	private boolean portrait = true;
	boolean rotationFixed;
	/**
	 * Last value passed to setDisplayOrientation (0, 90, 180 or 270). The tracking direction,
	 * every coordinate mapping and the saved picture's rotation are chosen from it.
	 */
	int displayRotation;
	private Accelerometer accelerometer;
	/**
	 * Decides which loop detection() builds and whether openCamera releases and reopens an open
	 * camera.
	 */
	public void setModel(Model model) {
		this.model = model;
	}

	Model model = Model.REGISTER;

	public void setmOpenedCamera(int mOpenedCamera) {
		this.cameraId = mOpenedCamera;
	}

	public int getmOpenedCamera() {
		return cameraId;
	}


	public void setmPreviewing(boolean mPreviewing) {
		this.previewing = mPreviewing;
	}

	public void setsIsStart(boolean sIsStart) {
		this.sIsStart = sIsStart;
	}


	/**
	 * The Handler field is created during construction, so it binds to the looper of the thread
	 * that builds the view.
	 */
	public FaceRegistView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = context;
	}


	/**
	 * Each size or format change restarts the preview. Runtime errors from the camera are logged
	 * rather than thrown back to the surface.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		try {
			RestartCamera();
		} catch (RuntimeException e) {
			DebugMode.error(">>>>1>>" + e.toString());
		}
	}

	/**
	 * Keeps the overlay above the preview so drawn face boxes stay visible.
	 */
	public void setSurfaceView(SurfaceView surfaceView) {
		this.overlayView = surfaceView;
		overlayView.setZOrderOnTop(true);

	}

	/**
	 * Also detaches this view from the preview holder, so surface events stop until openCamera
	 * registers it again. previewing is left unchanged here.
	 */
	public void resetCamera() {
		if (camera != null) {
			previewHolder.removeCallback(this);
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void setAccelerometer(Accelerometer orientationSensor) {
		this.accelerometer = orientationSensor;
	}

	public boolean isCameraNull(){
		return camera == null;
	}

	private void getSurfaceHolder() {
		previewHolder = getHolder();
		previewHolder.addCallback(this);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


		overlayHolder = overlayView.getHolder();
		overlayHolder.setFixedSize(SuperIDUtils.getScreenSizeArray(mContext)[1],SuperIDUtils.getScreenSizeArray(mContext)[0]);
		overlayHolder.setFormat(PixelFormat.TRANSLUCENT);
	}

	/**
	 * Converts the display rotation to degrees and combines it with the sensor mounting angle; the
	 * front branch also mirrors. Example: a front sensor at 270 with the display at 0 gives (360 -
	 * 270) % 360 = 90; a back sensor at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0.
	 */
	private void applyDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info =  new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}

		displayRotation = result;
		camera.setDisplayOrientation(result);
	}



	/**
	 * Only opens and configures the camera; the preview starts through RestartCamera or
	 * startPreview. An IOException is printed and swallowed.
	 */
	public void onStartPreview(Context context) {
		try {
			openCamera();
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	/**
	 * A failed Camera.open leaves camera null, and the rest of the setup is then skipped. The
	 * preview display is attached here, but the preview itself is not started.
	 */
	private void openCamera() throws IOException {
		if(model == Model.GROUP && null != camera){
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			previewing = false;
		}
		getSurfaceHolder();

		overlayHolder.setFormat(PixelFormat.TRANSLUCENT);
		if (previewing == false) {
			try {
				camera = Camera.open(cameraId);
			} catch (RuntimeException e) {
				if (camera != null) {
					camera.release();
					camera = null;
				}
				DebugMode.error(">>>2>>>" + e.toString());
			}
		}

		if (camera != null && previewing == false) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureFormat(PixelFormat.JPEG);
			if (PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0) {
				parameters.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
				parameters.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
			}
			parameters.setPreviewFrameRate(15);
			parameters.setJpegQuality(95);
			// 50hz antibanding and auto white balance are set only when the camera lists them as
			// supported.
			List<String> antibanding= parameters.getSupportedAntibanding();
			if (antibanding != null) {
				for(int i = 0; i <antibanding.size(); i++){
					if(antibanding.get(i).equals("50hz")){
						parameters.setAntibanding("50hz");
					}
				}
			}
			List<String> whiteBalance= parameters.getSupportedWhiteBalance();
			if (whiteBalance != null) {
				for(int i = 0; i <whiteBalance.size(); i++){
					if(whiteBalance.get(i).equals("auto")){
						parameters.setWhiteBalance("auto");
					}
				}
			}

			camera.setParameters(parameters);

			try {
				applyDisplayOrientation((Activity)mContext, cameraId, camera);
				camera.setPreviewDisplay(previewHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the camera is previewing, this stops it first. If there is no camera, it opens one and
	 * starts it. If a camera is open, it reapplies the size and orientation before restarting.
	 */
	public void RestartCamera() {
		if (previewing && camera != null) {
			camera.stopPreview();
			previewing = false;
		}
		if(camera == null){
			try {
				openCamera();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(camera != null){
				camera.startPreview();
				camera.setPreviewCallback(this);
				previewing = true;
			}
		} else {

			Camera.Parameters parameters = camera.getParameters();

			if (PIXEL_WIDTH != 0 && PIXEL_HEIGHT != 0) {
				parameters.setPreviewSize(PIXEL_WIDTH, PIXEL_HEIGHT);
				parameters.setPictureSize(PIXEL_WIDTH, PIXEL_HEIGHT);
			}

			camera.setParameters(parameters);
			try {
				applyDisplayOrientation((Activity)mContext, cameraId, camera);
				camera.setPreviewDisplay(previewHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.setPreviewCallback(this);
			camera.startPreview();
			previewing = true;
		}

	}

	/**
	 * A new surface while previewing drops the old camera; surfaceChanged then reopens it.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (previewing) resetCamera();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		resetCamera();
		previewing = false;
	}

	/**
	 * Brightness below which a frame counts as dark. It is raised by 20 while in night mode, so
	 * leaving night mode needs a clearly brighter image.
	 */
	int nightThreshold = 40;
	boolean nightMode = false;
	public void setNightMode(boolean nightMode){
		this.nightMode =nightMode;
	}

	int count = 0;
	boolean pendingSave;
	int darkFrames;
	int brightFrames;
	/**
	 * Runs on the camera callback thread for each frame: it forwards the raw data, updates
	 * night-mode detection, then publishes a copy for the detection loop.
	 */
	public void onPreviewFrame(final byte[] data, Camera camera) {

		if(previewListener!=null){
			previewListener.callBackFrame(data);
		}

		if(nightModeListener!=null){
			count++;
			double bright = Utils.getBright(data,PIXEL_WIDTH,PIXEL_HEIGHT);
			// The first five frames are ignored. Out of night mode, the fourth dark frame
			// (darkFrames > 3) switches night mode on and raises the threshold to 60. In night
			// mode, the 41st frame at or above the threshold switches it off and restores 40. A
			// counter is cleared only by a frame of the other kind in the matching mode, so the
			// counted frames need not be in a row.
			if(count>5){
				if(bright < nightThreshold&&!nightMode){
					darkFrames++;
					brightFrames=0;
					if(darkFrames>3){
						if(nightModeListener!=null){
							nightModeListener.onChange(true);
						}
						nightThreshold+=20;
						nightMode = true;
					}
				}else if(bright >= nightThreshold && nightMode) {
					brightFrames++;
					darkFrames = 0;
					if(brightFrames>40){
						nightMode = false;
						nightThreshold = 40;
						if(nightModeListener!=null){
							nightModeListener.onChange(false);
						}
					}
				}
			}
		}

		// A fresh array is made for every frame and published only once filled. The copy below
		// fits as long as the preview stays at 640x480.
		byte[] frame = new byte[PIXEL_WIDTH * PIXEL_HEIGHT * 2];
		System.arraycopy(data, 0, frame, 0, data.length);
		previewData = frame;
	}

	public interface ICameraError {
		void cameraError();
	}

	/**
	 * Returns the sensor mounting orientation in degrees, not the display rotation.
	 */
	public int getCameraDirection() {
		android.hardware.Camera.CameraInfo info =  new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		return info.orientation;
	}


	public interface PreviewCallBack{
		void callBackFrame(byte[] data);
	}

	PreviewCallBack previewListener;
	public void setPreviewCallBack(PreviewCallBack listener){
		this.previewListener = listener;
	}

	/**
	 * Starts the accelerometer, then builds the loop for the current model. The thread is stored
	 * in sThread and runs only once start() is called on it.
	 */
	public void detection() {
		if(accelerometer != null) accelerometer.start();
		switch (model) {
			case REGISTER:
				startRegisterDetection();
				break;
			case GROUP:
				startGroupDetection();
				break;
		}
	}



	/**
	 * Keeps an existing tracker and clears the stop flag that pause() set.
	 */
	private void startGroupDetection() {

		if (tracker == null) {
			tracker = new Multitrack(PIXEL_WIDTH, PIXEL_HEIGHT);
		}
		stopRequested = false;
		sThread = new Thread() {
			@Override
			public void run() {
				while (!stopRequested) {
					// Until the first frame is published, the loop spins without waiting.
					if (previewData == null) continue;

					// Tracking works on nv21Buffer, so it sees a stable copy while the camera
					// keeps replacing previewData.
					synchronized (previewData) {
						System.arraycopy(previewData, 0, nv21Buffer, 0,
								previewData.length);
					}

					boolean isfrontal = (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
					int dir = Accelerometer.getDirection();
					// For the front camera an odd direction is flipped by XOR 2, so 1 becomes 3
					// and 3 becomes 1. A display rotation of 270 or 180 overrides the sensor value
					// with 1 or 2.
					if (isfrontal && (dir & 0x1) == 1) dir ^= 2;
					if(displayRotation == 270 ) dir = 1;
					else if (displayRotation == 180 ) dir = 2;

					if (sIsStart) {
						faceRects = tracker.trackNV21(nv21Buffer, dir);
					}

					// The camera id is read again after tracking; if it changed during the frame,
					// the result is not drawn.
					boolean isfrontalNow = (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
					if (faceRects != null
							&& isfrontal == isfrontalNow) {


						Canvas canvas = overlayHolder.lockCanvas();
						if (canvas == null) {
							// With no canvas, the frame is dropped before faceRects is cleared.
							continue;
						}
						sCount++;
						canvas.drawColor(0, PorterDuff.Mode.CLEAR);

						canvas.setMatrix(getMatrix());
						JSONArray facesfeature = new JSONArray();
						// only the first tracked face is handled
						if (faceRects.length > 0) {
							FaceRect r = faceRects[0];
							// Boxes are drawn for counts 1 to 9 and the position is captured at
							// 15; after 16 the count resets, so each cycle spans 16 frames that
							// had a canvas.
							if (sCount < 10) {

								drawRotatedFace(canvas,r, isfrontal);
							}
							if (sCount == 15 && mIsGetFaces) {
								// The rect is copied before drawRotatedFace rotates r.bound in
								// place, so the cached position is built from tracker coordinates
								// mapped by the switch below.
								Rect mRect = new Rect(r.bound.left, r.bound.top, r.bound.right, r.bound.bottom);
								JSONObject faceposition = new JSONObject();
								int top = 0, bottom = 0, left = 0, right = 0;
								// Example at 180: bound (100,50)-(300,250) gives top 480-250=230,
								// bottom 430, left 640-300=340 and right 540.
								switch (displayRotation){
									case 0:
										angle = 0;
										top = mRect.top;
										bottom = mRect.bottom;
										left = mRect.left;
										right = mRect.right;
										break;
									case 90:
										if(!isfrontal){
											top = mRect.left;
											bottom = mRect.right;
											left = mRect.top;
											right = mRect.bottom;
											angle = 90;
										}else{
											top = PIXEL_WIDTH - mRect.right;
											bottom = PIXEL_WIDTH - mRect.left;
											left = mRect.top;
											right = mRect.bottom;
											angle = -90;
										}
										break;
									case 180:
										top = PIXEL_HEIGHT - mRect.bottom;
										bottom = PIXEL_HEIGHT - mRect.top;
										left = PIXEL_WIDTH - mRect.right;
										right = PIXEL_WIDTH - mRect.left;
										angle = 180;
										break;
									case 270:

										if(isfrontal){
											top = mRect.left;
											bottom = mRect.right;
											left = mRect.top;
											right = mRect.bottom;
											angle = 90;
										}else{
											top = PIXEL_WIDTH - mRect.right;
											bottom = PIXEL_WIDTH - mRect.left;
											left = mRect.top;
											right = mRect.bottom;
											angle = -90;
										}
										break;
								}
								
								try {
									faceposition.put("top", top);
									faceposition.put("bottom", bottom);
									faceposition.put("left", left);
									faceposition.put("right", right);
									facesfeature.put(faceposition);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								drawRotatedFace(canvas,r, isfrontal);
							}
						}

						if (sCount == 15 && mIsGetFaces) {
							if (facesfeature.length() > 0) {
								// The array holds at most one entry. It is cached under
								// "facesfeature", and message 1 makes mHandler save the frame with
								// the angle picked above.
								Cache.saveCached(mContext, "facesfeature", facesfeature.toString());
								mHandler.sendEmptyMessage(1);
							}
						}

						if (sCount > 15)
							sCount = 0;

						overlayHolder.unlockCanvasAndPost(canvas);
					}
					faceRects = null;

				}
			}
		};
	}

	/**
	 * Rotates the rect and points in place, then draws them. In portrait the drawing gets 640x480;
	 * otherwise the size is passed swapped as 480x640.
	 */
	private void drawRotatedFace(Canvas canvas, FaceRect r, boolean isfrontal) {
		if(portrait){

			if(displayRotation == 270){
				r.bound = com.selvito.androidapi.face.Utils.RotateDeg270(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
				for(int i =0; i < r.point.length; i ++){
					r.point[i] = com.selvito.androidapi.face.Utils.RotateDeg270(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
				}
			}else{
				r.bound = Utils.RotateDeg90(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
				for(int i =0; i < r.point.length; i ++){
					r.point[i] = Utils.RotateDeg90(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
				}
			}

			FacesFeatureUtils.drawFaceRect(canvas, r, PIXEL_WIDTH,PIXEL_HEIGHT, isfrontal,false);

		}else{
			rotateFaceRect(r,isfrontal);
			FacesFeatureUtils.drawFaceRect(canvas, r, PIXEL_HEIGHT,PIXEL_WIDTH, isfrontal,false);
		}
	}

	/**
	 * Only display rotation 180, and rotation 0 with the front camera, change the rect; the
	 * rotationFixed switch picks the same two cases. At 180 the front camera remaps only the
	 * bound, while the back camera remaps both the bound and the points.
	 */
	private void rotateFaceRect(FaceRect r,boolean isfrontal){
		if(!rotationFixed){
			if(displayRotation == 180){
				if(isfrontal){
					r.bound = Utils.roateDeg180(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
				}else{
					r.bound = Utils.roteAfterDeg180(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
					for(int i =0; i < r.point.length; i ++){
						r.point[i] = Utils.RoteDeg180(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
					}
				}
			}else if(isfrontal&&displayRotation==0){
				r.bound = Utils.roateDeg0(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
				for(int i =0; i < r.point.length; i ++){
					r.point[i] = Utils.RotateDeg0(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
				}
			}
		}else{

			switch (displayRotation){
				case 0:
					if(isfrontal){
						r.bound = Utils.roateDeg0(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
						for(int i =0; i < r.point.length; i ++){
							r.point[i] = Utils.RotateDeg0(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
						}
					}
					break;
				case 180:
					if(isfrontal){
						r.bound = Utils.roateDeg180(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
					}else{
						r.bound = Utils.roteAfterDeg180(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
						for(int i =0; i < r.point.length; i ++){
							r.point[i] = Utils.RoteDeg180(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
						}
					}
					break;
			}
		}

	}

	public enum Model {
		REGISTER,
		GROUP,
	}

	/**
	 * Liveness and the tracker are created once and reused; liveness is reset at each start.
	 */
	private void startRegisterDetection() {

		if (liveness == null) {
			liveness = new Liveness();
		}
		liveness.reset();

		if (tracker == null) {
			tracker = new Multitrack(PIXEL_WIDTH, PIXEL_HEIGHT);
		}
		stopRequested = false;
		sThread = new Thread() {
			@Override
			public void run() {
				int lastFaceId = -1;
				// Night mode is marked on when the loop starts, so onPreviewFrame then waits for
				// bright frames before it reports a change.
				nightMode = true;
				while (!stopRequested) {
					if (previewData == null) {
						continue;
					}
					// get frame data
					synchronized (previewData) {
						System.arraycopy(previewData, 0, nv21Buffer, 0, previewData.length);
					}

					boolean isfrontal = (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
					int dir = Accelerometer.getDirection();
					if (isfrontal && (dir & 0x1) == 1) dir ^= 2;
					if (displayRotation == 270) dir = 1;
					else if (displayRotation == 180) dir = 2;

					if (sIsStart) {
						faceRects = tracker.trackNV21(nv21Buffer, dir);

						// A new ALPHA_8 bitmap is filled per tracked frame from the same NV21
						// copy; this gray image is what liveness inspects.
						grayBitmap = Bitmap.createBitmap(PIXEL_WIDTH, PIXEL_HEIGHT, Bitmap.Config.ALPHA_8);
						com.selvito.androidapi.face.Utils.NV21ToGrayBitmap(nv21Buffer,grayBitmap);
					}

					boolean isfrontalNow = (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
					FaceRect main_r = null;

					if (faceRects != null && isfrontal == isfrontalNow) {
						// The face tracked last time is preferred by id. If it is gone, the first
						// face is taken and liveness is reset, so scores from another face do not
						// carry over.
						for (FaceRect r : faceRects) {
							if (lastFaceId == r.id) {
								main_r = r;
								break;
							}
						}

						if (main_r == null && faceRects.length > 0) {
							main_r = faceRects[0];
							lastFaceId = main_r.id;
							liveness.reset();
						}

						Canvas canvas = overlayHolder.lockCanvas();
						if (canvas == null) {
							continue;
						}

						canvas.drawColor(0, PorterDuff.Mode.CLEAR);
						canvas.setMatrix(getMatrix());
						if (main_r != null) {
							Liveness.LiveResult liveResult = liveness.livenessGray(grayBitmap,main_r.point);
							int liveCode = liveResult.getResult();

							// Only faces whose bound is wider than the face limit count. Smaller
							// faces leave sCount unchanged and nothing is drawn for them.
							if (main_r.bound.right - main_r.bound.left > SuperID.getInstance().getFaceLimit()) {

								sCount++;

								// Live codes 0 and 2 restart the count, so a capture needs
								// consecutive frames with other codes.
								if (liveCode == 0 || liveCode == 2) {
									sCount = 0;
								}

								if (sIsFastDetect && sCount == 3) {
									// Tracking stops here, not only in the handler, so the count
									// cannot reach the full capture below before the handler runs.
									sIsStart = false;
									mHandler.sendEmptyMessage(1);

									saveFacePosition(main_r,false);

								} else if (sCount == (mFrame + 5) && sSavePic) {
									if(liveCode != 0 && liveCode != 2) {
										liveness.reset();
										ExperientialAnalytics.getAnalyticsInstance(getContext().getApplicationContext()).addLivenessScore(String.valueOf(liveResult.getScore()));

										mHandler.sendEmptyMessage(1);

										saveFacePosition(main_r,true);

									}
									else {
										sCount = 0;
									}
								}


								else if (sCount < mFrame && sSavePic && sShowBorder) {
									rotateForDisplay(main_r);
									if (portrait) {
										FacesFeatureUtils.drawFaceRect(canvas, main_r, PIXEL_WIDTH,PIXEL_HEIGHT, isfrontal,false);
									}else {
										FacesFeatureUtils.drawFaceRect(canvas, main_r, PIXEL_HEIGHT,PIXEL_WIDTH, isfrontal,false);
									}

								}

								faceRects = null;
							}
						}
						overlayHolder.unlockCanvasAndPost(canvas);
					}
				}
			}

			// Maps tracker coordinates into the display orientation in place. At 180 only the
			// bound moves, and the points stay.
			private void rotateForDisplay(FaceRect r){
				if(displayRotation == 270){
					r.bound = com.selvito.androidapi.face.Utils.RotateDeg270(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
					for(int i =0; i < r.point.length; i ++){
						r.point[i] = com.selvito.androidapi.face.Utils.RotateDeg270(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
					}
				}else if(displayRotation == 180){
					r.bound = Utils.roateDeg180(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);;
				}else if(displayRotation == 0){
					if(cameraId==Camera.CameraInfo.CAMERA_FACING_FRONT){
						r.bound = Utils.roateDeg0(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
						for(int i =0; i < r.point.length; i ++){
							r.point[i] = Utils.RotateDeg0(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
						}
					}else{
						r.bound = Utils.roteAfterDeg0(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
						for(int i =0; i < r.point.length; i ++){
							r.point[i] = Utils.roteAfterDeg0(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
						}
					}
				}else {
					r.bound = Utils.RotateDeg90(r.bound,PIXEL_WIDTH,PIXEL_HEIGHT);
					for(int i =0; i < r.point.length; i ++){
						r.point[i] = Utils.RotateDeg90(r.point[i],PIXEL_WIDTH,PIXEL_HEIGHT);
					}
				}

			}

			// Maps the bound to the display orientation, clamps it, and caches it as a JSON string
			// under SDKConfig.KEY_POSITION. With isSaveDetectFrame the four edges are also cached
			// as ints.
			private void saveFacePosition(FaceRect fr, boolean isSaveDetectFrame){
				Rect mRect = new Rect(fr.bound.left, fr.bound.top,
						fr.bound.right, fr.bound.bottom);

				Rect rect = toDisplayRect(mRect);

				int top = rect.top, bottom = rect.bottom, left = rect.left, right = rect.right;

				// The clamps keep the rect within the displayed frame: 640 wide and 480 high at 0 and
				// 180, 480 wide and 640 high at 90 and 270.
				int frameWidth = (displayRotation % 180 == 0) ? PIXEL_WIDTH : PIXEL_HEIGHT;
				int frameHeight = (displayRotation % 180 == 0) ? PIXEL_HEIGHT : PIXEL_WIDTH;
				top = (top < 0) ? 0 : top;
				bottom = (bottom >= frameHeight) ? (frameHeight - 1) : bottom;
				left = (left < 0) ? 0 : left;
				right = (right >= frameWidth) ? (frameWidth - 1) : right;

				Cache.saveCached(mContext, SDKConfig.KEY_POSITION, "{\"top\":" + String.valueOf(top) + ", " + "\"left\":" + String.valueOf(left)
						+ ", \"right\":" + String.valueOf(right) + ", \"bottom\":" + String.valueOf(bottom) + "}");


				if(isSaveDetectFrame){
					Cache.saveIntCached(mContext, "facerect_top",top);
					Cache.saveIntCached(mContext, "facerect_bottom",bottom);
					Cache.saveIntCached(mContext, "facerect_left",left);
					Cache.saveIntCached(mContext, "facerect_right",right);
				}
			}

			// Example with bound (100,50)-(300,250) at 90: the back camera gives top 100, bottom
			// 300, left 480-250=230 and right 430; the front camera gives top 640-300=340, bottom
			// 540, left 50 and right 250.
			private Rect toDisplayRect(Rect r){
				int top =0, bottom = 0, left = 0, right = 0;
				switch (displayRotation){
					case 0:
						top = r.top;
						bottom = r.bottom;
						left = r.left;
						right = r.right;
						break;
					case 90:
						if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
							top = PIXEL_WIDTH - r.right;
							bottom = PIXEL_WIDTH - r.left;

							left = r.top;
							right = r.bottom;
						}else{
							top = r.left;
							bottom = r.right;

							left = PIXEL_HEIGHT - r.bottom;
							right = PIXEL_HEIGHT - r.top;
						}
						break;
					case 180:
						top = PIXEL_HEIGHT - r.bottom;
						bottom = PIXEL_HEIGHT - r.top;
						left = PIXEL_WIDTH - r.right;
						right = PIXEL_WIDTH - r.left;
						break;
					case 270:
						if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
							 top = r.left;
							 bottom = r.right;

							 left = r.top;
							 right = r.bottom;
						}else{
							 top = PIXEL_WIDTH - r.right;
							 bottom = PIXEL_WIDTH - r.left;

							 left = r.top;
							 right = r.bottom;
						}
						break;
				}
				return new Rect(left,top,right,bottom);
			}
		};

	}

	/**
	 * Re-arms the flags for the next run (sSavePic for REGISTER, mIsGetFaces for GROUP, sIsStart
	 * true, sCount 0), asks the loop to stop and waits up to one second. The tracker is then
	 * dropped, so the next detection builds a new one.
	 */
	public void pause() {
		if(accelerometer != null) accelerometer.stop();
		if (model == Model.REGISTER)
			sSavePic = true;
		else {
			mIsGetFaces = true;
		}
		stopRequested = true;

		sIsStart = true;
		sCount = 0;

		if (sThread != null) {
			try {
				sThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (tracker != null) {
			tracker = null;

		}
	}

	/**
	 * The callback is attached before starting, so the first frame reaches onPreviewFrame.
	 */
	public void startPreview() {
		if (camera != null) {
            camera.setPreviewCallback(this);
			camera.startPreview();
		}
	}

	/**
	 * Any exception is ignored; the preview callback stays set to this view.
	 */
	public void stopPreview() {
		try {
			if (camera != null) {
				camera.stopPreview();
                camera.setPreviewCallback(this);
			}

		} catch (Exception e) {

		}
	}

	public interface IFaceCallback {
		void faceCallback();
	}

	public void setFaceCallback(IFaceCallback faceCallback) {
		this.faceCallbackListener = faceCallback;

	}

	public void cameraError(ICameraError cameraError) {
		this.cameraErrorListener = cameraError;
	}

	/**
	 * With rotationFixed, the orientation is reapplied at once through setDisplayOrientation, so
	 * the camera must already be open.
	 */
	public void setPortrait(boolean portrait, boolean rotationFixed) {
		this.portrait = portrait;
		this.rotationFixed = rotationFixed;
		if (rotationFixed) {
			applyDisplayOrientation((Activity)mContext, cameraId, camera);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					faceCallback();
					break;
			}
		}

		private void faceCallback() {

			// Saves previewData as it is when the message is handled, which may be a later frame
			// than the one tracked. REGISTER uses sRatio and adjustRotation; GROUP uses 100 and
			// the angle from the loop.
			if (model == Model.REGISTER)
				SuperIDUtils.savenv21topic(mContext, previewData,
										sRatio,adjustRotation(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT));
			else
				FacesFeatureUtils.savenv21topic(previewData,
										100,angle, "face.jpg");
			// Clearing sIsStart and sSavePic stops tracking and capture until pause resets them.
			// The listener must have been set through setFaceCallback.
			sIsStart = false;
			sSavePic = false;
			pendingSave = false;
			faceCallbackListener.faceCallback();
		}

		// Maps 0 to 0 and 180 to 180. 90 gives 90 for the front camera and -90 for the back; 270
		// gives -90 for the front and 90 for the back. Any other value is returned unchanged.
		private int adjustRotation(boolean isFront){
			switch (displayRotation){
				case 0:
					return 0;
				case 90:
					if (isFront) return 90;
					return -90;
				case 180:
					return 180;
				case 270:
					if (isFront) return -90;
					return 90;
			}
			return displayRotation;
		}
	};

	public void setNightModeChangeListener(NightModeChangeListener nightModeListener) {
		this.nightModeListener = nightModeListener;
	}

	public interface NightModeChangeListener {
		void onChange(boolean isNight);
	}
	NightModeChangeListener nightModeListener;

	/**
	 * Reads the parameters of the open camera, so the camera must already be open.
	 */
	public boolean isSupportZoom(){
		return camera.getParameters().isSmoothZoomSupported();
	}


}
