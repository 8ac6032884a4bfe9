/*
 * Asks the server to update the app uid tied to an access token, guarded by the locally cached
 * access-token expiry. If that expiry, in seconds since the epoch, is already past, it fails at
 * once with 1007 and sends nothing. Otherwise it POSTs the app token, access token and uid with no
 * file and saves the new expiry on success. Server error codes are mapped onto SDK codes for the
 * fail callback, and cached token data is cleared when the token is reported invalid or expired.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求更新Uid访问凭证有效期
 * 
 */
public class MsdkUpdateAppUid {

  public MsdkUpdateAppUid(final Context context, String app_token, String access_token,
      String uid, final SuccessCallback successCallback, final FailCallback failCallback) {
    // Defaults to 0 when nothing is cached, which is always below the current time, so a missing
    // expiry fails with 1007.
    final int sto = Cache.getIntCached(context, "access_token_expired", 0);
    long sto2 = System.currentTimeMillis();
    // Milliseconds become seconds to match the cached value. For example, an expiry of 1700
    // against 1650000 ms (1650 s) is not less, so the request goes out.
    sto2 = sto2 / 1000;
    if (sto < sto2) {
      if (failCallback != null) {
        failCallback.onFail(1007);
      }
    } else {
      String url = "https://apis.superid.me/v1/app/uid";
      new HttpRequest(context, Request.HttpMethod.POST, url, null, null, new HttpRequest.SuccessCallback() {
        @Override
        public void onSuccess(String data) {
          try {
            JSONObject jdata = new JSONObject(data);
            final int status = jdata.optInt("status");
            if (status == SDKConfig.RESULT_STATUS_SUCCESS) {
              // The refreshed expiry replaces the cached one; 0 is written if the reply lacks it.
              Cache.saveIntCached(context, "access_token_expired",
                  jdata.optInt("access_token_expired"));

              if (successCallback != null) {
                successCallback.onSuccess(status);
              }
            } else {
              switch (jdata.optInt("error_code")) {
              case SDKConfig.INVALID_PARAMETER:
                if (failCallback != null) {
                  String msg = jdata.optString("message");
                  // Only these two exact messages produce a callback; any other invalid-parameter
                  // message ends with no callback at all.
                  if (msg.equals("invalid \"access_token\"")) {
                    Cache.deleCached(context, "access_token", "access_token_expired");
                    failCallback.onFail(SDKConfig.ACCESSTOKENERROR);
                  } else if (msg.equals("invalid \"app_token\"")) {
                    failCallback.onFail(SDKConfig.APPTOKENERROR);
                  }
                }
                break;
              case SDKConfig.APPTOKEN_EXPIRED:
                if (failCallback != null) {
                  failCallback.onFail(SDKConfig.APPTOKEN_EXPIRED);
                }
                break;
              case SDKConfig.ACCESSTOKEN_EXPIRED: // token过期
                if (failCallback != null) {
                  // As in the invalid access_token case, the cache is cleared only when a fail
                  // callback exists.
                  Cache.deleCached(context, "access_token", "access_token_expired");
                  failCallback.onFail(SDKConfig.ACCESSTOKEN_EXPIRED);
                }
                break;
              case SDKConfig.APPUID_EXIST:
                if (failCallback != null) {
                  failCallback.onFail(SDKConfig.APPUID_EXIST);
                }
                break;
              // Server code 1016 is passed on to the caller as 117.
              case 1016:
                if (failCallback != null) {
                  failCallback.onFail(117);
                }
                break;
              default:
                if (failCallback != null) {
                  failCallback.onFail(SDKConfig.OTHER_ERROR);
                }
                break;
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }, new HttpRequest.FailCallback() {
        @Override
        public void onFail() {
          if (failCallback != null) {
            // Transport failures carry no server code, so they map to OTHER_ERROR.
            failCallback.onFail(SDKConfig.OTHER_ERROR);
          }
        }
      }, "app_token", app_token, "access_token", access_token, "uid", uid);
    }
  }

  public interface SuccessCallback {
    public void onSuccess(int status);
  }

  public interface FailCallback {
    public void onFail(int errorCode);
  }
}
