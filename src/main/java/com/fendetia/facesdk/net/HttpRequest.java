/*
 * Sends one HTTP request through the framework's request queue and turns the reply into callbacks.
 * The constructors do all the work. POST builds a multipart body from name/value pairs and
 * optional files, GET builds a query string, and both route completion to handleResponse.
 * handleResponse treats error code -1 as a transport failure, caches a few fields from the JSON
 * reply as a side effect, and passes the reply text to the success callback. The Msdk classes wrap
 * this with endpoint-specific parameters.
 */
package com.fendetia.facesdk.net;

import android.content.Context;
import android.net.Uri;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;
import com.fendetia.facesdk.net.framework.core.RequestQueue;
import com.fendetia.facesdk.net.framework.core.SimpleNet;
import com.fendetia.facesdk.net.framework.entity.MultipartEntity;
import com.fendetia.facesdk.net.framework.requests.MultipartRequest;
import com.fendetia.facesdk.net.framework.requests.StringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

  RequestQueue requestQueue = SimpleNet.newRequestQueue();

  /**
   * Single-file form: wraps file in a map under paramName, or passes null when file is null so no
   * file part is added.
   */
  public HttpRequest(Context context, Request.HttpMethod method, String url, String paramName, File file,
      SuccessCallback successCallback, FailCallback failCallback, String... params) {
    Map<String, File> paramFile = null;
    if (file != null) {
      paramFile = new HashMap<String, File>();
      paramFile.put(paramName, file);
    }
    // The request is built and queued by the constructor of this second instance, on that
    // instance's own queue.
    new HttpRequest(context, method, url, paramFile, successCallback, failCallback, params);
  }

  /**
   * params is a flat list of alternating names and values, e.g. "phone", "123", "position", "x".
   * Its length must be even, because each loop reads params[i + 1].
   */
  public HttpRequest(final Context context, Request.HttpMethod method, String url,
      Map<String, File> paramFile, final SuccessCallback successCallback,
      final FailCallback failCallback, String... params) {

    if (method == Request.HttpMethod.POST) {
      MultipartRequest multipartRequest =
          new MultipartRequest(url, new Request.RequestListener() {
            @Override
            public void onComplete(int errorCode, Object data, String msg) {
              handleResponse(context, errorCode, (String) data, successCallback, failCallback);
            }
          });

      multipartRequest.addHeader("header-name", "value");
      MultipartEntity multiPartEntity = multipartRequest.getMultiPartEntity();

      // Null or empty values are left out of the POST body entirely, so the server sees those
      // fields as absent.
      for (int i = 0; i < params.length; i += 2) {
        if (params[i + 1] != null && !params[i + 1].equals(""))
          multiPartEntity.addStringPart(params[i], params[i + 1]);
      }

      if (paramFile != null && paramFile.size() > 0)
        multiPartEntity.addFilePart(paramFile);

      requestQueue.addRequest(multipartRequest);

    } else if (method == Request.HttpMethod.GET) {

      StringBuffer paramBuffer = new StringBuffer();
      for (int i = 0; i < params.length; i += 2) {
        // GET drops only null values and sends empty ones. Values are URL-encoded, and a trailing
        // '&' is kept, e.g. "a=1&b=2&". With no pairs the URL just ends in "?".
        if (params[i + 1] != null) {
          paramBuffer.append(params[i]).append("=").append(Uri.encode(params[i + 1])).append("&");
        }
      }

      // The query is joined to url with "?", so url is expected to carry no query of its own.
      StringRequest stringRequest = new StringRequest(method, url + "?" + paramBuffer.toString(),
          new Request.RequestListener() {
            @Override
            public void onComplete(int errorCode, Object data, String msg) {
              handleResponse(context, errorCode, (String) data, successCallback, failCallback);
            }
          });

      requestQueue.addRequest(stringRequest);
    }
  }

  private void handleResponse(Context context, int errorCode, String data,
      SuccessCallback successCallback, FailCallback failCallback) {
    // -1 marks a transport failure from the framework; any other code is handled as a reply.
    if (errorCode != -1) {
      // All parsing and caching below happens only when a success callback is given.
      if (successCallback != null) {
        DebugMode.info("SuperID Response:" + data);
        try {
          JSONObject jdata = new JSONObject(data);
          String app_action = jdata.optString("app_action");
          // optString and optInt return "" and 0 for missing keys, so the checks below skip
          // caching when a field is absent.
          int app_token_expired = jdata.optInt("app_token_expired");

          if (!app_action.equals(""))
            Cache.saveCached(context, "app_action", app_action);

          if (app_token_expired != 0)
            Cache.saveIntCached(context, "expired", app_token_expired);

          if (jdata.optInt("error_code") != 0) {
            DebugMode.error("netErrorCode:" + jdata.optInt("error_code") + " message:"
                + jdata.optString("message"));
          }

          // This error code clears the cached access token and phone.
          if (jdata.optInt("error_code") == SDKConfig.ONTHAWACCOUNT) {
            Cache.deleCached(context, "access_token", "phone");
          }

        } catch (JSONException e) {
          // Only the JSONObject constructor throws here, so no caching has happened yet. The
          // unparsable reply is replaced by a fixed JSON error carrying error_code 1000.
          data = "{error_code: 1000,message:\"502 Bad Gateway\"}";
        }
        // The success callback also receives replies whose error_code is non-zero; callers judge
        // success from the body.
        successCallback.onSuccess(data);
      }
    } else {
      if (failCallback != null) {
        failCallback.onFail();
      }
    }
  }

  public interface SuccessCallback {
    public void onSuccess(String data);
  }

  public interface FailCallback {
    public void onFail();
  }
}
