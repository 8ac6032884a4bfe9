package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request.HttpMethod;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the same local expiry check and error codes as MsdkGetEmotion. Status 200 gives the
 * "sign_type" of the answer's "data".
 */
public class MsdkGetStarFaces {
	/**
	 * @param context
	 * @param app_token
	 * @param access_token 上传face的参数
	 * @param file
	 *             face文件
	 * @param successCallback
	 * @param failCallback
	 */
	public MsdkGetStarFaces(final Context context,final String app_token, final String access_token,final File file,
			final SuccessCallback successCallback, final FailCallback failCallback){
		//access_token是否过期判断
		
		long time=System.currentTimeMillis()/1000;
		// Same local check as the user emotion request: with a missing or past expiry in seconds,
		// the call fails with 1007 and nothing is sent.
		if (Cache.getIntCached(context, "access_token_expired",0)<time) {
			if (failCallback != null) {
				failCallback.onFail(1007);
			}
		}else{
			new HttpRequest(context, HttpMethod.POST, "https://apis.facecloud.example/v1/user/get_star_faces", "face", file,
					new HttpRequest.SuccessCallback() {
						
						@Override
						public void onSuccess(String result) {
							try {
								JSONObject json = new JSONObject(result);
								// Read before the status test; optInt and optString give 0 and ""
								// when these fields are absent.
								int code = json.optInt("error_code");
								String message = json.optString("message");
								if (json.optInt("status") == SDKConfig.RESULT_STATUS_SUCCESS && !json.optString("data").equals("")) {
									Cache.saveIntCached(context, "access_token_expired", json.optInt("access_token_expired"));
									if (successCallback != null) {
										// optInt gives 0 when data has no sign_type. Without a
										// success callback, nothing is reported.
										successCallback.onSuccess(json.optJSONObject("data").optInt("sign_type"));
									}
								} else if (code == SDKConfig.ACCESSTOKEN_EXPIRED || code == SDKConfig.INVALID_PARAMETER && message.equals("invalid \"access_token\"")) {
									Cache.deleCached(context, "access_token", "access_token_expired");
									if (failCallback != null) {
										failCallback.onFail(code == SDKConfig.ACCESSTOKEN_EXPIRED ? SDKConfig.ACCESSTOKEN_EXPIRED : SDKConfig.ACCESSTOKENERROR);
									}
								} else if (code == SDKConfig.INVALID_PARAMETER) {
									// Only the invalid app-token message produces a callback here,
									// as APPTOKENERROR.
									if (failCallback != null && message.equals("invalid \"app_token\"")) {
										failCallback.onFail(SDKConfig.APPTOKENERROR);
									}
								} else if (failCallback != null) {
									// Codes 1006 and 1016 to 1018 pass through and all others
									// become 1000. For example, 1017 stays 1017, while 1020 or a
									// missing code (0) gives 1000.
									failCallback.onFail(code == 1006 || code >= 1016 && code <= 1018 ? code : 1000);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new HttpRequest.FailCallback() {
						
						@Override
						public void onFail() {
							if (failCallback != null) {
								// A transport failure is reported as OTHER_ERROR, separately from
								// the 1000 used for unlisted server codes.
								failCallback.onFail(SDKConfig.OTHER_ERROR);
							}
						}
					}, "app_token",app_token, "access_token", access_token);
			
		}
		
	}
	public interface SuccessCallback {
		public void onSuccess(int signType);
	}

	public interface FailCallback {
		public void onFail(int errorCode);
	}
	
}
