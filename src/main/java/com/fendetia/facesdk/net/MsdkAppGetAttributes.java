package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未登录时按应用和设备：上传人脸取得人脸属性，结果在"data"
 */
public class MsdkAppGetAttributes {

  /**
   * Sends no format and position.
   */
  public MsdkAppGetAttributes(Context context, String app_token, String device_id, File file,
      SuccessCallback successCallback, FailCallback failCallback) {
    this(context, app_token, device_id, file, null, null, successCallback, failCallback);
  }

  /**
   * Sends the request on construction. Status 200 goes to successCallback, any other answer to
   * failCallback with its error_code, a failed request as 1000.
   */
  public MsdkAppGetAttributes(Context context, String app_token, String device_id, File file, String format, String position,
      final SuccessCallback successCallback, final FailCallback failCallback) {
    new HttpRequest(context, Request.HttpMethod.POST, SDKConfig.ACTION_APPGETATTRIBUTES, "face", file, new HttpRequest.SuccessCallback() {
      @Override
      public void onSuccess(String data) {
        try {
          JSONObject json = new JSONObject(data);
          if (json.optInt("status") == 200) {
            successCallback.onSuccess(json.optJSONObject("data"));
          } else {
            failCallback.onFail(json.optInt("error_code"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, new HttpRequest.FailCallback() {
      @Override
      public void onFail() {
        failCallback.onFail(1000);
      }
    }, "app_token", app_token, "device_id", device_id, "format", format, "position", position);
  }

  public interface SuccessCallback {
    void onSuccess(JSONObject data) throws JSONException;
  }

  public interface FailCallback {
    void onFail(int errorCode);
  }
}
