package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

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
    Answer answer = new Answer() {
      @Override
      void ok(JSONObject json) {
        successCallback.onSuccess(json);
      }

      @Override
      void error(JSONObject json) {
        failCallback.onFail(json);
      }
    };
    new HttpRequest(context, Request.HttpMethod.POST, SDKConfig.ACTION_VERIFY, "face", file, answer, answer,
        "app_token", app_token, "access_token", access_token);
  }

  public interface SuccessCallback {
    void onSuccess(JSONObject json);
  }

  public interface FailCallback {
    void onFail(JSONObject json);
  }
}
