package com.fendetia.facesdk.net;

import com.fendetia.facesdk.common.SDKConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's answer to a request: status 200 goes to ok, any other answer (with its
 * error_code) to error, a failed request to error as {"error_code": 1000}. An answer that is not
 * JSON, or a JSONException from ok, is only printed.
 */
abstract class Answer implements HttpRequest.SuccessCallback, HttpRequest.FailCallback {

  abstract void ok(JSONObject json) throws JSONException;

  abstract void error(JSONObject json);

  @Override
  public void onSuccess(String data) {
    try {
      JSONObject json = new JSONObject(data);
      if (json.optInt("status") == SDKConfig.RESULT_STATUS_SUCCESS) {
        ok(json);
      } else {
        error(json);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onFail() {
    try {
      error(new JSONObject("{error_code: 1000}"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
