/*
 * Logs a user in with a face image. It sends a multipart POST with the image as the "face" part,
 * plus the phone, format, position, business flag and three rights-based flags. On a success
 * status it caches the access token, IDs, profile fields and expiry from the reply's data object,
 * then passes the whole reply to the caller. Other statuses go to the fail callback, and so do
 * transport failures, as a synthetic error_code 1000 object.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * /v1/user/sdk_login
 * 
 */
public class MsdkLogin {

  public MsdkLogin(final Context context, File file, String app_token, final String phone,
      String format, String position, final SuccessCallback successCallback,
      final FailCallback failCallback) {
    String url = "https://apis.superid.me/v1/user/sdk_login";
    boolean needHackDetect = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_HACK_DETECT);
    boolean needDetails = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_DETAILS);
    boolean needTemp = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_TEMP);

    new HttpRequest(context, Request.HttpMethod.POST, url, "face", file, new HttpRequest.SuccessCallback() {
      @Override
      public void onSuccess(String data) {
        try {
          JSONObject jdata = new JSONObject(data);
          if (jdata.optInt("status") == SDKConfig.RESULT_STATUS_SUCCESS) {
            JSONObject jo = jdata.optJSONObject("data");
            // The cached phone is the one the caller passed in, not a value from the reply.
            // Caching runs before the callback, whether or not a callback was given.
            Cache.saveCached(context, "access_token", jo.optString("access_token"), "uid",
                jo.optString("app_uid"), "open_id", jo.optString("open_id"), "phone", phone,
                "server_request_token", jo.optString("server_request_token"), "resource_id",
                jo.optString("resource_id"), "info", jo.optString("info"), "face",
                jo.optString("face"));
            int sto = jo.optInt("expired");
            // Stored under the key that MsdkUpdateAppUid compares against the current time in
            // seconds before sending its request.
            Cache.saveIntCached(context, "access_token_expired", sto);

            if (successCallback != null) {
              successCallback.onSuccess(jdata);
            }
          } else {
            if (failCallback != null) {
              failCallback.onFail(jdata);
            }
          }
        } catch (JSONException e) {
          // A malformed reply is only printed; neither callback fires.
          e.printStackTrace();
        }
      }
    }, new HttpRequest.FailCallback() {
      @Override
      public void onFail() {
        try {
          JSONObject jdata = new JSONObject("{error_code: 1000}");
          if (failCallback != null) {
            failCallback.onFail(jdata);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, "app_token", app_token, "phone", phone, "format", format, "position", position,
        "is_business", SuperID.getInstance().getIsbusiness(), "need_hack_detect",
        needHackDetect + "", "need_details", needDetails + "", "need_temp", needTemp + "");
  }

  public interface SuccessCallback {
    public void onSuccess(JSONObject jdata);
  }

  public interface FailCallback {
    public void onFail(JSONObject jdata);
  }
}
