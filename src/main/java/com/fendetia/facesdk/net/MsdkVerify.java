package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证人脸是否为access_token的用户，结果在"verify"
 */
public class MsdkVerify {

  /**
   * Sends the request on construction. Status 200 goes to successCallback, any other answer (with its
   * error_code) to failCallback, a failed request as {"error_code": 1000}.
   */
  public MsdkVerify(Context context, File file, String app_token, String access_token,
      final SuccessCallback successCallback, final FailCallback failCallback) {
    new HttpRequest(context, Request.HttpMethod.POST, SDKConfig.ACTION_VERIFY, "face", file, new HttpRequest.SuccessCallback() {
      @Override
      public void onSuccess(String data) {
        try {
          JSONObject json = new JSONObject(data);
          if (json.optInt("status") == 200) {
            successCallback.onSuccess(json);
          } else {
            failCallback.onFail(json);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, new HttpRequest.FailCallback() {
      @Override
      public void onFail() {
        try {
          failCallback.onFail(new JSONObject("{error_code: 1000}"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, "app_token", app_token, "access_token", access_token);
  }

  public interface SuccessCallback {
    void onSuccess(JSONObject json);
  }

  public interface FailCallback {
    void onFail(JSONObject json);
  }
}
