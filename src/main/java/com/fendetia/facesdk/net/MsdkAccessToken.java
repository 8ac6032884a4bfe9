/*
 * Asks the service for an access token: the face file goes up as the "face" part along with the
 * app token, auth type, app user id and phone, and the shared Answer class routes the reply to one
 * of the two callbacks.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用人脸为app_uid申请access_token，结果在"data"
 */
public class MsdkAccessToken {

  /**
   * Sends the request on construction. Status 200 goes to successCallback, any other answer to
   * failCallback with its error_code, a failed request as 1000.
   */
  public MsdkAccessToken(Context context, String app_token, String authType, String app_uid, String phone, File face,
      final SuccessCallback successCallback, final FailCallback failCallback) {
    // Neither callback is checked for null, so both must be given.
    Answer answer = new Answer() {
      @Override
      void ok(JSONObject json) throws JSONException {
        // The argument is null when the answer has no "data" object; a JSONException thrown by the
        // callback is caught and printed by Answer.
        successCallback.onSuccess(json.optJSONObject("data"));
      }

      @Override
      void error(JSONObject json) {
        // An answer without error_code reports 0; a failed request arrives here with 1000.
        failCallback.onFail(json.optInt("error_code"));
      }
    };
    new HttpRequest(context, Request.HttpMethod.POST, SDKConfig.ACTION_SDKACCESSTOKEN, "face", face, answer, answer,
        "app_token", app_token, "auth_type", authType, "app_uid", app_uid, "phone", phone);
  }

  public interface SuccessCallback {
    void onSuccess(JSONObject data) throws JSONException;
  }

  public interface FailCallback {
    void onFail(int errorCode);
  }
}
