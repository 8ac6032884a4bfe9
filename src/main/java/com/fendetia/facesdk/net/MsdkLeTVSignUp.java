/*
 * Performs a sign-up with an SSO token. It sends a multipart POST with the caller's files, app
 * token, SSO token, position and business flag, plus the need_details and need_temp flags from the
 * app's rights. On a success status it hands the data object to the caller and then caches the
 * returned account fields and access-token expiry.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 乐视注册地址
 * 
 */
public class MsdkLeTVSignUp {

  public MsdkLeTVSignUp(final Context context, Map<String, File> paramFile, String app_token,
      String sso_token, String position, final SuccessCallback successCallback,
      final FailCallback failCallback) {

    String url = "https://apis.superid.me/v1/user/sdk_letv_signup";

    // Fixed to false here, whereas the other requests read this flag from the app's rights.
    boolean needHackDetect = false;
    boolean needDetails = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_DETAILS);
    boolean needTemp = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_TEMP);

    new HttpRequest(context, Request.HttpMethod.POST, url, paramFile, new HttpRequest.SuccessCallback() {
      @Override
      public void onSuccess(String data) {
        try {
          JSONObject jdata = new JSONObject(data);
          if (jdata.optInt("status") == SDKConfig.RESULT_STATUS_SUCCESS) {
            if (successCallback != null) {
              // The caller is notified before the cache writes below, and those writes run only
              // when a success callback was given. If onSuccess throws JSONException, the catch
              // skips them.
              successCallback.onSuccess(jdata.optJSONObject("data"));

              JSONObject jo = jdata.optJSONObject("data");
              Cache.saveCached(context, "access_token", jo.optString("access_token"), "uid",
                  jo.optString("app_uid"), "open_id", jo.optString("open_id"), "phone",
                  jo.optString("phone"), "resource_id", jo.optString("resource_id"), "info",
                  jo.optString("info"), "face", jo.optString("face"));
              // optInt gives 0 when the reply has no expiry, and 0 is then stored.
              int sto = jo.optInt("expired");
              Cache.saveIntCached(context, "access_token_expired", sto);

            }
          } else {
            if (failCallback != null) {
              failCallback.onFail(jdata);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, new HttpRequest.FailCallback() {
      @Override
      public void onFail() {
        try {
          // Transport failures reach the caller as this fixed object with error_code 1000.
          JSONObject error_data = new JSONObject("{error_code: 1000}");
          if (failCallback != null) {
            failCallback.onFail(error_data);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, "app_token", app_token, "sso_token", sso_token, "position", position, "is_business",
        SuperID.getInstance().getIsbusiness(), "need_hack_detect", needHackDetect + "",
        "need_details", needDetails + "", "need_temp", needTemp + "");
  }

  public interface SuccessCallback {
    public void onSuccess(JSONObject jdata) throws JSONException;
  }

  public interface FailCallback {
    public void onFail(JSONObject jdata);
  }

}
