/*
 * Sends a one-to-many face comparison. The face image goes as the file part named "face", together
 * with the group and source app IDs and three flags taken from the app's rights. Unlike the
 * sign-up calls, success is judged by the reply's message being "success" rather than by its
 * status field. The whole reply is handed to the success callback.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一对N多用户照片匹配
 */
public class MsdkGroupCompare {

  public MsdkGroupCompare(final Context context, String app_token, String group_id,
      String source_app_id, File faceFile, final SuccessCallback successCallback,
      final FailCallback failCallback) {

    String url = "https://apis.superid.me/v1/group/compare";

    boolean needHackDetect = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_HACK_DETECT);
    boolean needDetails = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_DETAILS);
    boolean needTemp = SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_NEED_TEMP);

    new HttpRequest(context, Request.HttpMethod.POST, url, "face", faceFile, new HttpRequest.SuccessCallback() {
      @Override
      public void onSuccess(String data) {
        try {
          JSONObject jdata = new JSONObject(data);
          // optString yields "" for a missing message, so a reply without one goes to the fail
          // callback.
          if (jdata.optString("message").equals("success")) {
            if (successCallback != null) {
              successCallback.onSuccess(jdata);
            }
          } else {
            if (failCallback != null) {
              failCallback.onFail(jdata);
            }
          }

        } catch (JSONException e) {
          // A parse failure is only printed; neither callback fires.
          e.printStackTrace();
        }
      }
    }, new HttpRequest.FailCallback() {
      @Override
      public void onFail() {
        try {
          // A transport failure carries no body, so a fixed object with error_code 1000 stands in
          // for it.
          JSONObject jdata = new JSONObject("{error_code: 1000}");
          if (failCallback != null) {
            failCallback.onFail(jdata);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, "app_token", app_token, "group_id", group_id, "source_app_id", source_app_id,
        "need_hack_detect", needHackDetect + "", "need_details", needDetails + "", "need_temp",
        needTemp + "");
  }

  public interface SuccessCallback {
    public void onSuccess(JSONObject jdata);
  }

  public interface FailCallback {
    public void onFail(JSONObject jdata);
  }
}
