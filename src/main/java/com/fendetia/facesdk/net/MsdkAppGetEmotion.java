/*
 * Uploads the face file with the app token and device ID to the app emotion endpoint as a POST,
 * and turns the JSON answer into one of two callbacks. Success needs status RESULT_STATUS_SUCCESS
 * and a non-empty data field; the data's resource_id is then cached and the data object passed on.
 * APPTOKEN_EXPIRED and 1016 pass through unchanged, while any other code and any transport failure
 * become OTHER_ERROR.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request.HttpMethod;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MsdkAppGetEmotion {
	
	/**
	 * @param app_token
	 *             appToken 上传face的参数
	 * @param file
	 *             face文件
	 */		
	public MsdkAppGetEmotion(final Context context,String app_token, String device_id,File file,
			final SuccessCallback successCallback, final FailCallback failCallback) {
		
		
		new HttpRequest(context, HttpMethod.POST, "https://apis.facecloud.example/v1/app/get_emotion", "face", file,
				new HttpRequest.SuccessCallback() {
					
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(result);

							// optString returns "" for an absent key, so a missing data field
							// counts as an error even when the status is success.
							if (json.optInt("status") == SDKConfig.RESULT_STATUS_SUCCESS&& !json.optString("data").equals("")) {
								
								Cache.saveCached(context, "resource_id", json.optJSONObject("data").optString("resource_id"));
								
								
								
								// With no success callback, the caller still hears of the answer
								// as OTHER_ERROR.
								if (successCallback != null) {
									successCallback.onSuccess(json.optJSONObject("data"));
								} else {
									if (failCallback != null) {
										failCallback.onFail(SDKConfig.OTHER_ERROR);
									}
								}
							} else {
								// Without a fail callback, error answers are dropped here.
								if (failCallback == null) {
									return;
								}
								switch (json.optInt("error_code")) {

								case SDKConfig.APPTOKEN_EXPIRED:// 网络请求失败
									failCallback.onFail(SDKConfig.APPTOKEN_EXPIRED);
									break;
								case 1016:
									if (failCallback != null) {
										failCallback.onFail(1016);
									}
									
									break;

								default:
									if (failCallback != null) {//未知错误
										failCallback.onFail(SDKConfig.OTHER_ERROR);
									}
									
									break;
								}
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new HttpRequest.FailCallback() {
			@Override
			public void onFail() {
				if (failCallback != null) {
					failCallback.onFail(SDKConfig.OTHER_ERROR);
				}
			}
		}, "app_token", app_token,"device_id", device_id);
		
	}
	
	public interface SuccessCallback {
		public void onSuccess(JSONObject json) throws JSONException;
	}

	public interface FailCallback {
		public void onFail(int errorCode);
	}
}
