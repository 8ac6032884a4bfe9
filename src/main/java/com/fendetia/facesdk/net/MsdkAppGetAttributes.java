/*
 * Asks for face attributes when no user is signed in: the image goes up as the "face" part,
 * identified by the app token and device id instead of an access token, and Answer routes the
 * reply to the callbacks.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未登录时按应用和设备：上传人脸取得人脸属性，结果在"data"
 */
public class MsdkAppGetAttributes {

  /**
   * Sends no format and position.
   */
  public MsdkAppGetAttributes(Context context, String app_token, String device_id, File file,
      SuccessCallback successCallback, FailCallback failCallback) {
    // Passes null for format and position, so how those keys are sent is left to HttpRequest.
    this(context, app_token, device_id, file, null, null, successCallback, failCallback);
  }

  /**
   * Sends the request on construction. Status 200 goes to successCallback, any other answer to
   * failCallback with its error_code, a failed request as 1000.
   */
  public MsdkAppGetAttributes(Context context, String app_token, String device_id, File file, String format, String position,
      final SuccessCallback successCallback, final FailCallback failCallback) {
    // Neither callback is checked for null, so both must be given.
    Answer answer = new Answer() {
      @Override
      void ok(JSONObject json) throws JSONException {
        // The argument is null when the answer has no "data" object; a JSONException from the
        // callback is caught and printed by Answer.
        successCallback.onSuccess(json.optJSONObject("data"));
      }

      @Override
      void error(JSONObject json) {
        // An answer without error_code reports 0; a failed request arrives here with 1000.
        failCallback.onFail(json.optInt("error_code"));
      }
    };
    // The same Answer object is passed as both the success and the failure callback of the
    // request.
    new HttpRequest(context, Request.HttpMethod.POST, SDKConfig.ACTION_APPGETATTRIBUTES, "face", file, answer, answer,
        "app_token", app_token, "device_id", device_id, "format", format, "position", position);
  }

  public interface SuccessCallback {
    void onSuccess(JSONObject data) throws JSONException;
  }

  public interface FailCallback {
    void onFail(int errorCode);
  }
}
