/*
 * Performs a fast sign-up call. It sends a multipart POST carrying the caller's files and account
 * fields, plus the device ID, the business flag and a hack-detection flag from the app's rights.
 * The reply's status decides whether the caller gets the data object or the whole reply as a
 * failure. A transport failure becomes a synthetic object with error_code 1000.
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
 * 一步快速注册
 * 
 */
public class MsdkFastSignup {

  public MsdkFastSignup(final Context context, Map<String, File> paramFile, String app_token,
      String phone, String position, String app_uid, String info,
      final SuccessCallback successCallback, final FailCallback failCallback) {

    String url = "https://apis.superid.me/v1/user/fast_signup";

    // The flag is sent as the text "true" or "false", since it is concatenated with an empty
    // string.
    boolean needHackDetect = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_HACK_DETECT);
    new HttpRequest(context, Request.HttpMethod.POST, url, paramFile, new HttpRequest.SuccessCallback() {
      @Override
      public void onSuccess(String data) {
        try {
          JSONObject jdata = new JSONObject(data);
          if (jdata.optInt("status") == SDKConfig.RESULT_STATUS_SUCCESS) {
            if (successCallback != null) {
              // Only the data sub-object is passed on, and it is null if the reply has none. A
              // JSONException thrown by the caller's onSuccess is caught below and only printed.
              successCallback.onSuccess(jdata.optJSONObject("data"));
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
          // Transport failures are reported with this fixed object so the fail callback still
          // receives JSON.
          JSONObject error_data = new JSONObject("{error_code: 1000}");
          if (failCallback != null) {
            failCallback.onFail(error_data);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, "app_token", app_token, "phone", phone, "device_id",
        SuperIDUtils.getSidDeviceID(context), "position", position, "app_uid", app_uid, "info",
        info, "is_business", SuperID.getInstance().getIsbusiness(),
        "need_hack_detect", needHackDetect + "");
  }

  public interface SuccessCallback {
    public void onSuccess(JSONObject jdata) throws JSONException;
  }

  public interface FailCallback {
    public void onFail(JSONObject jdata);
  }
}
