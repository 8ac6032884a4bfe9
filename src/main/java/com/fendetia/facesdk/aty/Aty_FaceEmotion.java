/*
 * Base activity for camera emotion detection. initFaceEmotion wires the FaceRegistView to the
 * accelerometer and preview surface, and registers the face and camera-error callbacks.
 * faceDetecion starts the preview and arms detection. When the view reports a face, the callback
 * sends the temp face file to MsdkGetEmotion if an access token is cached, to MsdkAppGetEmotion if
 * the app holds that right, or else calls the empty loginWithSuperID hook. Answers go to
 * faceDataCallback, and failures go through requestFail to getFaceDataFail or a retry dialog.
 * isfacedete and file are the state these steps share.
 */
package com.fendetia.facesdk.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.MsdkAppGetEmotion;
import com.fendetia.facesdk.net.MsdkGetEmotion;
import com.fendetia.facesdk.view.FaceRegistView;
import com.selvito.androidapi.face.Accelerometer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 脸部表情检测界面
 */
public class Aty_FaceEmotion extends Activity {

	private FaceRegistView mFaceRegistView;

	private FrameLayout container;
	private SurfaceView infoSurfaceView;
	/**
	 * Set by faceDetecion and cleared when the face callback fires. While it is set, onResume
	 * restarts the detection thread and cancleFacedete's timeout reports failure.
	 */
	boolean isfacedete = false;
	Accelerometer accelerometer;
	/**
	 * Temp face.bin uploaded as the "face" part. Set in the face callback, and deleted after a
	 * user-endpoint success or in onDestroy.
	 */
	File file;

	/**
	 * Set in initFaceEmotion and cleared when that screen is destroyed.
	 */
	public static Aty_FaceEmotion instance = null;
	public Context context;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	/**
	 * Must run after the layout holding mFaceRegistView, infoSurfaceView and container is set,
	 * because each is looked up by resource name. It must also run before onResume, which
	 * dereferences mFaceRegistView.
	 */
	public void initFaceEmotion() {
		instance = this;
		context = this;
		accelerometer = new Accelerometer(this);
		accelerometer.start();
		mFaceRegistView = (FaceRegistView) findViewById(MResource.getIdByName(
				getApplication(), "id", "mFaceRegistView"));
		infoSurfaceView = (SurfaceView) findViewById(MResource.getIdByName(
				getApplication(), "id", "infoSurfaceView"));
		container = (FrameLayout) findViewById(MResource.getIdByName(
				getApplication(), "id", "container"));
		mFaceRegistView.setSurfaceView(infoSurfaceView);
		mFaceRegistView.setAccelerometer(accelerometer);
		mFaceRegistView.sIsFastDetect = true;
		mFaceRegistView.sShowBorder = false;// 关闭
		// Only the preview frame's visibility depends on the preview-access right; the detection
		// setup above is the same either way.
		if (SuperIDUtils.appActionRight(this, SDKConfig.RIGHT_ACCESSPREVIEW)) {
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.INVISIBLE);
		}

		// Results and camera errors reach this activity only after these two registrations.
		faceCallback();
		cameraError();
	}

	@Override
	protected void onResume() {
		// Preview and detection restart on every resume. The worker thread is started only while a
		// detection begun by faceDetecion has not yet delivered a face.
		mFaceRegistView.onStartPreview(this);
		mFaceRegistView.detection();
		if (isfacedete) {
			mFaceRegistView.sThread.start();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mFaceRegistView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes a face file left by the app-token path or an unfinished request before the
		// camera is released.
		if (file != null && file.exists()) {
			file.delete();
		}
		// 释放摄像头
		mFaceRegistView.resetCamera();
		// The static reference is cleared only if it still points here, so a newer instance that
		// already replaced it stays set.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public void setFrameSize(int width, int height) {// dp
		// The cast requires container's parent to be a RelativeLayout. Width and height arrive in
		// dp and are converted with SuperIDUtils.dipToPixels before being applied.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container
				.getLayoutParams();
		params.width = SuperIDUtils.dipToPixels(this, width);
		params.height = SuperIDUtils.dipToPixels(this, height);
		container.setLayoutParams(params);
	}

	/**
	 * 人脸检测--点击注册时候
	 */
	public void faceDetecion() {
		startCameraPreView();
		isfacedete = true;
		// The check runs 200 ms after the preview starts. An alive detection thread has its flags
		// reset for a fresh capture with sCount 0; otherwise the thread is started.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mFaceRegistView.sThread.isAlive()) {
					mFaceRegistView.sIsStart = true;// 开始detect
					mFaceRegistView.sSavePic = true;
					mFaceRegistView.sCount = 0;
				} else {
					mFaceRegistView.sThread.start();
				}
			}
		}, 200);

	}

	/**
	 * 判断人脸数据是否有效
	 */
	private void faceCallback() {
		mFaceRegistView.setFaceCallback(new FaceRegistView.IFaceCallback() {

			@Override
			public void faceCallback() {
				// 人脸注册获取人像数据
				requestFaceData();
				// 添加预览成功回调之后 立即关闭
				isfacedete = false;
				// Both emotion requests upload this face.bin under SDKConfig.TEMP_PATH.
				file = new File(SDKConfig.TEMP_PATH
						+ "/" + "face.bin");
				// A non-empty cached access token selects the user endpoint. Without one, the app
				// endpoint is used if the appGetEmotion right is held; otherwise a tip is logged
				// and the loginWithSuperID hook runs.
				if (!Cache.getCached(context, SDKConfig.KEY_ACCESSTOKEN).equals("")) {

					new MsdkGetEmotion(
							context,
							Cache.getCached(context, SDKConfig.KEY_APPTOKEN),
							Cache.getCached(context, SDKConfig.KEY_ACCESSTOKEN),
							file,
							new MsdkGetEmotion.SuccessCallback() {

								@Override
								public void onSuccess(JSONObject json)
										throws JSONException {
									// The file is removed only after the result is handed on; the
									// app-token path leaves it for onDestroy.
									faceDataCallback(String.valueOf(json));
									// 删除本地缓存文件
									if (file.exists()) {
										file.delete();
									}

								}
							}, new MsdkGetEmotion.FailCallback() {

								@Override
								public void onFail(int errorCode) {
									requestFail(errorCode);
								}
							});
				} else {

					if (SuperIDUtils.appActionRight(context, "appGetEmotion")) {
						requestAppGetEmotion();
					} else {
						DebugMode.info(getString(MResource.getIdByName(context,
								"string", "superid_tips_nologin")));
						loginWithSuperID();
					}
				}
			}
		});
	}

	/**
	 * 
	 * request emotion data by appToken
	 */
	final void requestAppGetEmotion() {
		// Sends the cached app token and device ID with the face file. Both outcomes share
		// faceDataCallback and requestFail with the user-endpoint path.
		new MsdkAppGetEmotion(this, Cache.getCached(this, SDKConfig.KEY_APPTOKEN),
				Cache.getCached(this, SDKConfig.KEY_DEVICEID), file,
				new MsdkAppGetEmotion.SuccessCallback() {

					@Override
					public void onSuccess(JSONObject json)
							throws JSONException {
						faceDataCallback(String.valueOf(json));
					}

				}, new MsdkAppGetEmotion.FailCallback() {

					@Override
					public void onFail(int errorCode) {
						requestFail(errorCode);
					}
				});
	}

	protected void requestFail(int errorCode) {
		// 1016 closes the screen with result 117. APPTOKEN_EXPIRED shows a non-cancelable dialog:
		// retry refreshes the app token and then resends through requestAppGetEmotion, and back
		// finishes with NETWORKFAIL. Every other code ends in getFaceDataFail.
		switch (errorCode) {
		case 1016:
			setResult(117);
			finish();
			break;
		case SDKConfig.APPTOKEN_EXPIRED:
			AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
			alertbuilder
					.setMessage(
							MResource.getIdByName(getApplication(), "string",
									"superid_tips_neterror"))
					.setCancelable(false)
					.setPositiveButton(
							MResource.getIdByName(getApplication(), "string",
									"superid_action_retry"),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									SuperID.requestApptoken(
											Aty_FaceEmotion.this,
											new SuperID.SuccessCallback() {

												@Override
												public void onSuccess(
														String appToken) {

													requestAppGetEmotion();
												}
											},
											new SuperID.FailCallback() {

												// The dialog is already closed here, so a failed
												// token refresh offers the retry again.
												@Override
												public void onFail() {
													requestFail(SDKConfig.APPTOKEN_EXPIRED);
												}
											});

								}
							})
					.setNegativeButton(
							MResource.getIdByName(getApplication(), "string",
									"superid_action_back"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(SDKConfig.NETWORKFAIL);
									finish();
								}
							}).show();

			break;
		default:
			getFaceDataFail();
			break;
		}
	}

	/**
	 * 本地人脸获取成功
	 * 
	 * @param facedata 获取的人脸数据
	 */
	public void faceDataCallback(String facedata) {
		// Only stops the preview; the JSON text passed in is not used here.
		stopCameraPreView();
	}

	/**
	 * 获取本地人像数据-->子类具体实现
	 */
	public void requestFaceData() {

	}

	/**
	 * 本地人脸获取失败
	 */
	public void getFaceDataFail() {
		stopCameraPreView();
	}

	/**
	 * 跳转SUPERID登录设置界面
	 */
	public void loginWithSuperID() {

	}

	/**
	 * 开始人脸预览
	 */
	public void startCameraPreView() {
		mFaceRegistView.startPreview();// -->摄像头调用
	}

	/**
	 * 停止人脸预览
	 */
	public void stopCameraPreView() {
		mFaceRegistView.stopPreview();
	}

	/**
	 * 取消人脸检测
	 */
	public void cancleFacedete(final int time) {
		// Schedules a timeout of time seconds, so 10 gives 10000 ms. If isfacedete is still set
		// then and the activity is not finishing, the preview stops and getFaceDataFail reports
		// the failure.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isfacedete) {
					if (isFinishing()) {
						return;
					}
					stopCameraPreView();
					getFaceDataFail();
				}
			}
		}, time * 1000);
	}

	/**
	 * 摄像头错误提示/前置摄像头的提示
	 */
	private void cameraError() {

		mFaceRegistView.cameraError(new FaceRegistView.ICameraError() {

			@Override
			public void cameraError() {
				// A finishing activity gets no dialog. Otherwise the dialog's only button closes
				// the screen.
				if (isFinishing()) {
					return;
				}

				AlertDialog.Builder alertbuilder = new AlertDialog.Builder(
						Aty_FaceEmotion.this);
				alertbuilder
						.setMessage(
								MResource.getIdByName(Aty_FaceEmotion.this,
										"string",
										"superid_tips_cameraerrortips"))
						.setCancelable(false)
						.setPositiveButton(
								MResource.getIdByName(Aty_FaceEmotion.this,
										"string", "superid_action_sure"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).show();

			}
		});

	}
}
