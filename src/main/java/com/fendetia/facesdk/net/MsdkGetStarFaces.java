package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.net.framework.base.Request.HttpMethod;

import java.io.File;

/**
 * Uses the same local expiry check as MsdkGetEmotion. Once the request is sent, neither callback
 * is ever called.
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
		// Both sides are epoch seconds, and the expiry defaults to 0 when absent.
		if (Cache.getIntCached(context, "access_token_expired",0)<time) {
			if (failCallback != null) {
				failCallback.onFail(1007);
			}
		}else{
			new HttpRequest(context, HttpMethod.POST, "https://apis.facecloud.example/v1//user/get_star_faces", "face", file,
					new HttpRequest.SuccessCallback() {
						
						@Override
						public void onSuccess(String result) {
							
							
						}
					}, new HttpRequest.FailCallback() {
						
						@Override
						public void onFail() {
							
							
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
