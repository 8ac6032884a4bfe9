/*
 * Requests emotion data for a logged-in user. It first checks the cached access-token expiry
 * locally, then POSTs the face file with the app and access tokens and maps the answer to a
 * callback. On success it stores the new expiry and the resource_id in Cache and passes on the
 * data object. Error answers become SDK codes, and those showing the access token is invalid or
 * expired also hand the token keys to Cache.deleCached.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request.HttpMethod;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MsdkGetEmotion {

	/**
	 * @param app_token
	 *             appToken 上传face的参数
	 * @param file
	 *             face文件
	 */	
	public MsdkGetEmotion(final Context context,String app_token, String access_token,File file,
			final SuccessCallback successCallback, final FailCallback failCallback) {
		// The expiry is compared in epoch seconds. With none cached the default 0 is below any
		// current time, so onFail(1007) fires and no request is sent. A stored 500 against a
		// current 800 does the same.
		if (Cache.getIntCached(context, "access_token_expired",0)<System.currentTimeMillis()/1000) {
			if (failCallback != null) {
				failCallback.onFail(1007);
			}
		}else{
			new HttpRequest(context, HttpMethod.POST, "https://apis.facecloud.example/v1/user/get_emotion", "face", file,
					new HttpRequest.SuccessCallback() {

						@Override
						public void onSuccess(String result) {
							try {
								JSONObject json = new JSONObject(result);

								if (json.optInt("status") == SDKConfig.RESULT_STATUS_SUCCESS && !json.optString("data").equals("")) {
									// Each success overwrites the cached expiry with the server's
									// value, which the check above reads on the next call.
									Cache.saveIntCached(context, "access_token_expired", json.optInt("access_token_expired"));
									Cache.saveCached(context, "resource_id", json.optJSONObject("data").optString("resource_id"));
									if (successCallback != null) {
										successCallback.onSuccess(json.optJSONObject("data"));
									} else {
										if (failCallback != null) {
											failCallback.onFail(SDKConfig.OTHER_ERROR);
										}
									}
								} else {
									switch (json.optInt("error_code")) {

									// The message text tells which token was rejected. An invalid
									// access token also drops the cached token and expiry and
									// gives ACCESSTOKENERROR; an invalid app token gives
									// APPTOKENERROR.
									case SDKConfig.INVALID_PARAMETER:// accessToken错误
										if (failCallback != null) {
											if (json.optString("message").equals(
													"invalid \"access_token\"")) {
												Cache.deleCached(context,
														"access_token",
														"access_token_expired");
												failCallback
														.onFail(SDKConfig.ACCESSTOKENERROR);
											} else if (json.optString("message").equals(
													"invalid \"app_token\"")) {

												failCallback
														.onFail(SDKConfig.APPTOKENERROR);
											}

										}
										break;
									case SDKConfig.APPTOKEN_EXPIRED:// 网络请求失败
										if (failCallback != null) {
											failCallback.onFail(SDKConfig.APPTOKEN_EXPIRED);
										}
										break;
									// The expired token and its expiry are handed to
									// Cache.deleCached before the failure is reported.
									case SDKConfig.ACCESSTOKEN_EXPIRED://accessTokenExpired
										Cache.deleCached(context,
												"access_token",
												"access_token_expired");
										if (failCallback != null) {
											failCallback.onFail(SDKConfig.ACCESSTOKEN_EXPIRED);
										}
										break;
										
									case 1016:
										if (failCallback != null) {
											failCallback.onFail(1016);
										}
										break;	
										
									// Freeze and thaw codes pass through unchanged. Any unlisted
									// code becomes OTHER_ERROR, as does a transport failure below.
									case SDKConfig.ONFREEZEACCOUNT:
										if (failCallback != null) {
											failCallback.onFail(SDKConfig.ONFREEZEACCOUNT);
										}
										break;	
									case SDKConfig.ONTHAWACCOUNT:
										if (failCallback != null) {
											failCallback.onFail(SDKConfig.ONTHAWACCOUNT);
										}
										break;	

									default:
										if (failCallback != null) {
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
						failCallback.onFail(SDKConfig.OTHER_ERROR);	}

				}
			}, "app_token", app_token,"access_token",access_token);
		}
		
	}
	
	public interface SuccessCallback {
		public void onSuccess(JSONObject json) throws JSONException;
	}

	public interface FailCallback {
		public void onFail(int errorCode);
	}
}
