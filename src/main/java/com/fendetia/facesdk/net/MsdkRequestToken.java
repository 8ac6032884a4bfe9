/*
 * Sends a request_token call with a face image. The multipart POST carries the image as the "face"
 * part, plus the app token, auth code, phone, format, position and three rights-based flags. The
 * reply goes whole to the success callback on a success status, otherwise to the fail callback.
 * Nothing is cached here.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * /v1/app/request_token
 * 
 */
public class MsdkRequestToken {

  /**
   * context is not final because the callbacks never use it; it serves only the rights lookups and
   * HttpRequest.
   */
  public MsdkRequestToken(Context context, File faceFile, String app_token, String auth_code,
      String phone, String format, String position, final SuccessCallback successCallback,
      final FailCallback failCallback) {
    String url = "https://apis.superid.me/v1/app/request_token";

    boolean needHackDetect = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_HACK_DETECT);
    boolean needDetails = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_DETAILS);
    boolean needTemp = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_TEMP);

    new HttpRequest(context, Request.HttpMethod.POST, url, "face", faceFile, new HttpRequest.SuccessCallback() {
      @Override
      public void onSuccess(String data) {
        try {
          JSONObject jdata = new JSONObject(data);
          if (jdata.optInt("status") == SDKConfig.RESULT_STATUS_SUCCESS) {
            if (successCallback != null) {
              successCallback.onSuccess(jdata);
            }
          } else {
            if (failCallback != null) {
              failCallback.onFail(jdata);
            }
          }
        } catch (JSONException e) {
          // A parse failure is only printed; neither callback fires.
          e.printStackTrace();
        }
      }
    }, new HttpRequest.FailCallback() {
      @Override
      public void onFail() {
        try {
          // Transport failures reach the caller as this fixed object with error_code 1000.
          JSONObject jdata = new JSONObject("{error_code: 1000}");
          if (failCallback != null) {
            failCallback.onFail(jdata);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, "app_token", app_token, "auth_code", auth_code, "phone", phone, "format", format,
        "position", position, "need_hack_detect", needHackDetect + "", "need_details", needDetails
            + "", "need_temp", needTemp + "");
  }

  public interface SuccessCallback {
    public void onSuccess(JSONObject jdata) throws JSONException;
  }

  public interface FailCallback {
    public void onFail(JSONObject jdata);
  }
}
