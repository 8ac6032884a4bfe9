package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONObject;

/**
 * 查询手机号（或facesign，即保存的access_token）的用户对本应用的授权状态：SDKConfig.ISAUTHORIZED, NOAUTHORIZED, USERNOTEXIST
 */
public class MsdkAuthorized {

  /**
   * Sends the request on construction. Status 200 goes to successCallback, any other answer to
   * failCallback with its error_code, a failed request as 1000.
   */
  public MsdkAuthorized(final Context context, String app_token, String phone, final String facesign,
      final SuccessCallback successCallback, final FailCallback failCallback) {
    Answer answer = new Answer() {
      @Override
      void ok(JSONObject json) {
        // Asked by facesign, the phone comes from the token's user.
        if (facesign != null)
          Cache.saveCached(context, "phonefromtoken", json.optString("phone"));
        successCallback.onSuccess(json.optInt("action"));
      }

      @Override
      void error(JSONObject json) {
        failCallback.onFail(json.optInt("error_code"));
      }
    };
    new HttpRequest(context, Request.HttpMethod.POST, SDKConfig.ACTION_USERAUTHORIZED, null, null, answer, answer,
        "app_token", app_token, "phone", phone, "access_token", facesign);
  }

  public interface SuccessCallback {
    void onSuccess(int action);
  }

  public interface FailCallback {
    void onFail(int errorCode);
  }
}
