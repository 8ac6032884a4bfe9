/*
 * Performs one-key sign-up. It sends a multipart POST with the caller's files and the name, email,
 * phone, position, app uid and info fields, plus the business flag and three rights-based flags.
 * It caches nothing. The whole reply goes to the success callback when the status matches success,
 * or to the fail callback otherwise. Transport failures are reported as a synthetic object
 * carrying error_code 1000.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键注册
 *
 */
public class MsdkOneKeySignup {

  public MsdkOneKeySignup(final Context context, Map<String, File> paramFile, String app_token,
      String name, String email, String phone, String position, String app_uid, String info,
      final SuccessCallback successCallback, final FailCallback failCallback) {

    String url = "https://apis.superid.me/v1/user/sdk_onekey_signup";

    boolean needHackDetect = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_HACK_DETECT);
    boolean needDetails = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_DETAILS);
    boolean needTemp = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_TEMP);

    // Fields with null or empty values, such as an omitted email, are dropped from the multipart
    // body by HttpRequest.
    new HttpRequest(context, Request.HttpMethod.POST, url, paramFile, new HttpRequest.SuccessCallback() {
      @Override
      public void onSuccess(String data) {
        try {
          JSONObject jdata = new JSONObject(data);
          if (jdata.optInt("status") == SDKConfig.RESULT_STATUS_SUCCESS) {
            if (successCallback != null) {
              // The onSuccess signature allows JSONException; one thrown there lands in the catch
              // below and is only printed.
              successCallback.onSuccess(jdata);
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
          JSONObject error_data = new JSONObject("{error_code: 1000}");
          if (failCallback != null) {
            failCallback.onFail(error_data);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, "app_token", app_token, "name", name, "email", email, "phone", phone, "position", position,
        "app_uid", app_uid, "info", info, "is_business", SuperID.getInstance().getIsbusiness(), "need_hack_detect",
        needHackDetect + "", "need_details", needDetails + "", "need_temp", needTemp + "");
  }

  public interface SuccessCallback {
    public void onSuccess(JSONObject jdata) throws JSONException;
  }

  public interface FailCallback {
    public void onFail(JSONObject jdata);
  }
}
