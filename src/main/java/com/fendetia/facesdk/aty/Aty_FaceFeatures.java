/*
 * Abstract activity that runs one face-capture round on a FaceDetectView and then sends the
 * captured face file to an attribute service. initFaceEmotion must run after the layout is set,
 * because it looks up the views and registers the callbacks. faceDetecion then starts the preview
 * and, 100 ms later, detection. When the view reports a face, detection stops and the file is sent
 * through MsdkGetAttributes if an access token is cached, or through MsdkAppGetAttributes
 * otherwise; the outcome reaches faceDataCallback or requestFail. mIsFaceDete is shared by the
 * detection start, onResume and the timeout in cancleFacedete.
 */
package com.fendetia.facesdk.aty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.MsdkAppGetAttributes;
import com.fendetia.facesdk.net.MsdkGetAttributes;
import com.fendetia.facesdk.view.FaceDetectView;
import com.selvito.androidapi.face.Accelerometer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包含人脸动作识别的 Activity
 *
 */
public abstract class Aty_FaceFeatures extends BaseActivity {
	private FaceDetectView mFaceRegistView;
	/**
	 * True from faceDetecion until the view reports a face; onResume uses it to restart detection,
	 * and cancleFacedete uses it to decide whether the timeout still applies.
	 */
	private boolean mIsFaceDete = false;
	private Context mContext;
	/**
	 * Assigned when a face is reported and read by both upload requests; onDestroy deletes the
	 * file if it exists.
	 */
	private File mFile;
	Accelerometer acc;


	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	private FrameLayout mContainer;

	/**
	 * Views are resolved by resource name, so this must run after setContentView. onResume and
	 * onPause dereference mFaceRegistView and acc, so it must also run before the first onResume.
	 */
	public void initFaceEmotion() {
		mContext = this;
		acc = new Accelerometer(this);
		acc.start();
		mFaceRegistView = ((FaceDetectView) findViewById("mFaceRegistView"));
		mContainer = (FrameLayout) findViewById("container");
		mFaceRegistView.setFastDetect(true);
		mFaceRegistView.setShowBorder(false);
		// The preview container is visible only when the app holds the preview right; INVISIBLE
		// keeps its layout space.
		if (SuperIDUtils.appActionRight(this, SDKConfig.RIGHT_ACCESSPREVIEW)) {
			mContainer.setVisibility(View.VISIBLE);
		} else {
			mContainer.setVisibility(View.INVISIBLE);
		}
		faceCallback();
		cameraError();
	}

	@Override
	protected void onResume() {
		mFaceRegistView.onResume();
		acc.start();

		// 从后台返回的页面(onPause())
		if (mIsFaceDete) {
			mFaceRegistView.startFaceDetect();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mFaceRegistView.onStop();
		mFaceRegistView.stopFaceDetect();
		acc.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mFile != null && mFile.exists()) {
			mFile.delete();
		}
		// Setting the view to null lets the delayed runnables in faceDetecion and cancleFacedete
		// detect that the activity is gone.
		mFaceRegistView = null;
		super.onDestroy();
	}

	/**
	 * Both sizes are passed through SuperIDUtils.dipToPixels before being applied. The cast
	 * requires the container's layout params to be RelativeLayout params.
	 */
	public void setFrameSize(int width, int height) {
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mContainer
				.getLayoutParams();
		layout.width = SuperIDUtils.dipToPixels(this, width);
		layout.height = SuperIDUtils.dipToPixels(this, height);
		mContainer.setLayoutParams(layout);
	}

	/**
	 * 人脸动作识别
	 */
	public void faceDetecion() {
		mFaceRegistView.setSurfaceViewVisibility(View.VISIBLE);
		startCameraPreView();
		mIsFaceDete = true;
		// Detection starts 100 ms after the preview. The null check covers the activity being
		// destroyed within that delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mFaceRegistView != null) mFaceRegistView.startFaceDetect();
			}
		}, 100);
	}

	/**
	 * 相机出错时回调
	 */
	private void cameraError() {
		// Registers an empty handler, so camera errors trigger no action at this level.
		mFaceRegistView.cameraError(new FaceDetectView.ICameraError() {

			@Override
			public void cameraError() {
			}
		});
	}

	/**
	 * 人脸识别结束后，回调给子类
	 */
	private void faceCallback() {
		mFaceRegistView
				.setFaceCallback(new FaceDetectView.IFaceCallback() {
					@Override
					public void faceCallback() {
						// The subclass hook runs first, before detection stops and the upload
						// begins.
						requestFaceData();
						mIsFaceDete = false;
						mFaceRegistView.stopFaceDetect();
						mFaceRegistView.setSurfaceViewVisibility(View.INVISIBLE);
						// Both upload paths read the face data from this fixed temp path, and
						// onDestroy deletes the same File.
						mFile = new File(SDKConfig.TEMP_PATH + "/face.bin");
						// 已登陆
						if (!Cache.getCached(mContext, SDKConfig.KEY_ACCESSTOKEN).equals("")) {
							// The logged-in request sends the app token, access token, file and
							// cached position. On success the JSON is passed to faceDataCallback
							// as a string; on failure the code goes to requestFail.
							new MsdkGetAttributes(mContext, Cache
									.getCached(mContext, SDKConfig.KEY_APPTOKEN), Cache
									.getCached(mContext,
											SDKConfig.KEY_ACCESSTOKEN),
									mFile,
									"none", Cache
											.getCached(mContext,
													SDKConfig.KEY_POSITION),
									new MsdkGetAttributes.SuccessCallback() {

										@Override
										public void onSuccess(JSONObject jobj)
												throws JSONException {
											faceDataCallback(String
													.valueOf(jobj));
										}
									}, new MsdkGetAttributes.FailCallback() {

										@Override
										public void onFail(int code) {
											requestFail(code);
										}
									});
						} else {
							// 未登陆
							requestAppGetEmotion();
						}

					}
				});

	}

	/**
	 * Anonymous variant that uses the cached device id in place of the access token. The retry
	 * button in requestFail also calls it after a new app token is fetched.
	 */
	private void requestAppGetEmotion() {
		new MsdkAppGetAttributes(
				this,
				Cache.getCached(this,SDKConfig.KEY_APPTOKEN),
				Cache.getCached(this,SDKConfig.KEY_DEVICEID),
				mFile,
				"none",
				Cache.getCached(mContext,SDKConfig.KEY_POSITION),
				new MsdkAppGetAttributes.SuccessCallback() {
					@Override
					public void onSuccess(JSONObject jobj)
							throws JSONException {
						faceDataCallback(String.valueOf(jobj));
					}
				}, new MsdkAppGetAttributes.FailCallback() {

					@Override
					public void onFail(int code) {
						requestFail(code);
					}
				});
	}

	/**
	 * 网络请求失败时
	 */
	protected void requestFail(int code) {
		// APPTOKEN_EXPIRED shows a non-cancelable retry dialog, 1016 finishes with result 117, and
		// every other code goes to getFaceDataFail.
		switch (code) {
		case SDKConfig.APPTOKEN_EXPIRED:// 网络失败
			new AlertDialog.Builder(this)
					.setMessage(
							MResource.getIdByName(getApplication(),
									"string",
									"superid_tips_neterror"))
					.setCancelable(false)
					.setPositiveButton(
							MResource.getIdByName(getApplication(),
									"string",
									"superid_action_retry"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Retry requests a fresh app token and, on success, resends
									// through requestAppGetEmotion. If the token fetch fails, this
									// method runs again with the same code and the dialog
									// reappears.
									SuperID.requestApptoken(Aty_FaceFeatures.this,
											new SuperID.SuccessCallback() {

												@Override
												public void onSuccess(
														String apptoken) {
													requestAppGetEmotion();
												}
											}, new SuperID.FailCallback() {

												@Override
												public void onFail() {
													requestFail(SDKConfig.APPTOKEN_EXPIRED);
												}
											});
								}
							})
					.setNegativeButton(
							MResource.getIdByName(getApplication(),
									"string",
									"superid_action_back"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Going back reports NETWORKFAIL to the calling activity.
									setResult(SDKConfig.NETWORKFAIL);
									finish();
								}
							}).show();
			break;
		case 1016:
			setResult(117);
			finish();
			break;
		default:
			getFaceDataFail();
			break;
		}
	}

	/**
	 * 人脸动作识别失败回调
	 */
	public void getFaceDataFail() {
		stopCameraPreView();
	}

	/**
	 * 人脸识别结束后，回调给子类
	 */
	public void requestFaceData() {
	}

	/**
	 * 人脸数据获取成功回调
	 */
	public void faceDataCallback(String jsonString) {
		stopCameraPreView();
	}

	/**
	 * SuperID 登陆的请求
	 */
	public void loginWithSuperID() {
	}

	/**
	 * 开启相机
	 */
	public void startCameraPreView() {
		mFaceRegistView.startPreview();

	}

	/**
	 * 关闭相机
	 */
	public void stopCameraPreView() {
		mFaceRegistView.stopPreview();

	}

	/**
	 * The time argument is in seconds; for example, 15 posts a 15000 ms delay. If no face has
	 * arrived by then (mIsFaceDete still true), the preview stops and getFaceDataFail runs. The
	 * check is skipped once the activity is finishing or its view has been cleared.
	 */
	public void cancleFacedete(int time) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mIsFaceDete) {
					if (isFinishing() || mFaceRegistView == null) {
						return;
					}
					stopCameraPreView();
					getFaceDataFail();
				}

			}
		}, time * 1000);
	}

}
