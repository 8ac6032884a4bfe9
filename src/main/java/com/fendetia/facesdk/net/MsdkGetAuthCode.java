package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONObject;

/**
 * 向手机号发送短信验证码，成功时给出验证码的位数
 */
public class MsdkGetAuthCode {

  /**
   * Sends the request on construction. Status 200 goes to successCallback, any other answer to
   * failCallback with its error_code, a failed request as 1000.
   */
  public MsdkGetAuthCode(Context context, String app_token, String phone,
      final SuccessCallback successCallback, final FailCallback failCallback) {
    Answer answer = new Answer() {
      @Override
      void ok(JSONObject json) {
        successCallback.onSuccess(json.optInt("length"));
      }

      @Override
      void error(JSONObject json) {
        failCallback.onFail(json.optInt("error_code"));
      }
    };
    new HttpRequest(context, Request.HttpMethod.POST, SDKConfig.ACTION_GETAUTH, null, null, answer, answer,
        "app_token", app_token, "phone", phone);
  }

  public interface SuccessCallback {
    void onSuccess(int codeLength);
  }

  public interface FailCallback {
    void onFail(int errorCode);
  }
}
