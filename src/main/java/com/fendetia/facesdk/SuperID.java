package com.fendetia.facesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.HttpRequest;
import com.fendetia.facesdk.net.framework.base.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry: the app token and the app configuration that comes with it, and the upload of
 * the analytics and crash records.
 */
public class SuperID {

	private static SuperID instance;

	/**
	 * The configuration until the server has answered: not a business app, front camera, a capture
	 * after a few frames of a face at least 100 pixels wide, and no fixed orientation.
	 */
	private String isbusiness = "false";
	private int cameraType = 1;
	private int frame = 3;
	private int faceLimit = 100;
	private int orientation = 0;

	public static synchronized SuperID getInstance() {
		if (instance == null) {
			instance = new SuperID();
		}
		return instance;
	}

	public String getIsbusiness() {
		return isbusiness;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getCameraType() {
		return cameraType;
	}

	public int getFrame() {
		return frame;
	}

	public int getFaceLimit() {
		return faceLimit;
	}

	/**
	 * Asks for an app token with the host app's credentials (its manifest meta-data SUPERID_APPKEY
	 * and SUPERID_SECRET). On success the token is cached as "app_token", the configuration of the
	 * answer is kept for the getters and successCallback gets the answer; a refusal or a failed
	 * transport calls failCallback.
	 */
	public static void requestApptoken(final Context context, final SuccessCallback successCallback,
			final FailCallback failCallback) {
		HashMap<String, String> appinfo = SuperIDUtils.getappinfo(context, "SUPERID_APPKEY", "SUPERID_SECRET");
		String deviceId = Cache.getCached(context, SDKConfig.KEY_DEVICEID);
		if (deviceId.equals("")) {
			deviceId = SuperIDUtils.getDeviceID(context);
			Cache.saveCached(context, SDKConfig.KEY_DEVICEID, deviceId);
		}
		JSONObject deviceInfo = new JSONObject();
		try {
			deviceInfo.put(SDKConfig.KEY_DEVICEID, deviceId);
			deviceInfo.put(SDKConfig.KEY_DEVICENAME, Build.MODEL);
			deviceInfo.put(SDKConfig.KEY_OSVERSION, Build.VERSION.RELEASE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpRequest(context, Request.HttpMethod.POST, SDKConfig.ACTION_GETAPPTOKEN, null, null,
				new HttpRequest.SuccessCallback() {
					@Override
					public void onSuccess(String data) {
						JSONObject jdata = answer(data);
						if (jdata.optInt(SDKConfig.KEY_STATUS) == SDKConfig.RESULT_STATUS_SUCCESS) {
							Cache.saveCached(context, SDKConfig.KEY_APPTOKEN, jdata.optString(SDKConfig.KEY_APPTOKEN));
							SuperID superID = getInstance();
							superID.isbusiness = jdata.optString(SDKConfig.KEY_ISBUSINESS, superID.isbusiness);
							superID.cameraType = jdata.optInt(SDKConfig.KEY_CAMERATYPE, superID.cameraType);
							superID.frame = jdata.optInt(SDKConfig.KEY_FRAME, superID.frame);
							superID.faceLimit = jdata.optInt(SDKConfig.KEY_FACELIMIT, superID.faceLimit);
							superID.orientation = jdata.optInt(SDKConfig.KEY_ORIENTATION, superID.orientation);
							if (successCallback != null) {
								successCallback.onSuccess(data);
							}
						} else if (failCallback != null) {
							failCallback.onFail();
						}
					}
				}, new HttpRequest.FailCallback() {
					@Override
					public void onFail() {
						if (failCallback != null) {
							failCallback.onFail();
						}
					}
				}, SDKConfig.KEY_APPID, appinfo.get("SUPERID_APPKEY"), SDKConfig.KEY_APPSECRET,
				appinfo.get("SUPERID_SECRET"), SDKConfig.KEY_ANDROIDPK, context.getPackageName(),
				SDKConfig.KEY_ANDROIDKEY, SuperIDUtils.getSign(context, context.getPackageName()),
				SDKConfig.KEY_DEVICEINFO, deviceInfo.toString(), SDKConfig.KEY_DEVICETYPE, "android",
				SDKConfig.KEY_SDKVERSION, SDKConfig.SDKVERSION);
	}

	/**
	 * Sends the host app's user info (json) for the signed-in user. successCallback gets the status
	 * 200, failCallback the server's error code, or 1000 when the transport failed.
	 */
	public static void updateAppInfo(Activity activity, String json, final IntSuccessCallback successCallback,
			final IntFailCallback failCallback) {
		new HttpRequest(activity, Request.HttpMethod.POST, SDKConfig.ACTION_UPDATEAPPINFO, null, null,
				new HttpRequest.SuccessCallback() {
					@Override
					public void onSuccess(String data) {
						JSONObject jdata = answer(data);
						int status = jdata.optInt(SDKConfig.KEY_STATUS);
						if (status == SDKConfig.RESULT_STATUS_SUCCESS) {
							if (successCallback != null) {
								successCallback.onSuccess(status);
							}
						} else if (failCallback != null) {
							failCallback.onFail(jdata.optInt(SDKConfig.KEY_ERRORCODE, SDKConfig.OTHER_ERROR));
						}
					}
				}, new HttpRequest.FailCallback() {
					@Override
					public void onFail() {
						if (failCallback != null) {
							failCallback.onFail(SDKConfig.OTHER_ERROR);
						}
					}
				}, SDKConfig.KEY_APPTOKEN, Cache.getCached(activity, SDKConfig.KEY_APPTOKEN), SDKConfig.KEY_ACCESSTOKEN,
				Cache.getCached(activity, SDKConfig.KEY_ACCESSTOKEN), SDKConfig.KEY_APPINFO, json);
	}

	/** The server's answer as JSON; one that cannot be read has no status and so counts as a refusal. */
	private static JSONObject answer(String data) {
		try {
			return new JSONObject(data);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Sends what the analytics and the crash handler hold; each record is cleared once it is sent
	 * (a crash record once the server has taken it).
	 */
	public static void requestUploadData(final Context context) {
		ExperientialAnalytics.getAnalyticsInstance(context).uploadAnalytics();
		String log = Cache.getCached(context, "crash_log");
		if (log.equals("")) return;
		new HttpRequest(context, Request.HttpMethod.POST, SDKConfig.ACTION_CRASH, null, null,
				new HttpRequest.SuccessCallback() {
					@Override
					public void onSuccess(String data) {
						try {
							if (new JSONObject(data).optInt(SDKConfig.KEY_STATUS) == SDKConfig.RESULT_STATUS_SUCCESS) {
								Cache.deleCached(context, "crash_log", "crash_others");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, null, SDKConfig.KEY_APPTOKEN, Cache.getCached(context, SDKConfig.KEY_APPTOKEN), SDKConfig.KEY_DEVICEID,
				SuperIDUtils.getSidDeviceID(context), SDKConfig.KEY_LOG, log, SDKConfig.KEY_OTHERCRASHINFO,
				Cache.getCached(context, "crash_others"));
	}

	public interface SuccessCallback {
		void onSuccess(String result);
	}

	public interface FailCallback {
		void onFail();
	}

	public interface IntSuccessCallback {
		void onSuccess(int code);
	}

	public interface IntFailCallback {
		void onFail(int errCode);
	}
}
