/*
 * Sends a POST that uploads a file under the "face" field along with several form fields, and
 * turns the reply into calls on the caller's two callbacks. The constructor first builds two
 * HttpRequest callbacks, then starts the request, so creating the object sends it. A reply body is
 * parsed as JSON and routed by its "status" to the success or fail callback. A failed request gets
 * a made-up error object instead.
 */
package com.fendetia.facesdk.net;

import android.content.Context;

import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.net.framework.base.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端重新绑定请求
 */
public class MsdkRebundle {

    /**
     * 发送重新绑定请求
     *
     * @param ctx             上下文
     * @param json_file       以"face"字段上传的文件
     * @param appToken        应用的app_token
     * @param auth_code       用户的auth_code
     * @param phone           手机号
     * @param format          format参数
     * @param position        position参数
     * @param successCallback 返回status为200时回调
     * @param failCallback    其他status或请求失败时回调，请求失败时为{"error_code": 1000}
     */
    public MsdkRebundle(final Context ctx, final File json_file, final String appToken, final String auth_code, final String phone,
                        final String format, final String position, final SuccessCallback successCallback, final FailCallback failCallback) {
        HttpRequest.SuccessCallback requestSuccess = new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    // optInt gives 0 when "status" is missing or not a number, so such replies go
                    // to the fail branch unless the success constant is 0.
                    int status = json.optInt("status");
                    if (status == SDKConfig.RESULT_STATUS_SUCCESS) {
                        if (successCallback != null)
                            successCallback.onSuccess(json);
                    } else {
                        if (failCallback != null)
                            failCallback.onFail(json);
                    }
                } catch (JSONException e) {
                    // If the body is not valid JSON, or successCallback throws JSONException, the
                    // trace is printed and no callback runs.
                    e.printStackTrace();
                }
            }
        };
        HttpRequest.FailCallback requestFail = new HttpRequest.FailCallback() {
            @Override
            public void onFail() {
                try {
                    // The org.json parser accepts the unquoted key, so this yields error_code
                    // 1000.
                    JSONObject json = new JSONObject("{error_code: 1000}");
                    if (failCallback != null)
                        failCallback.onFail(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The trailing arguments alternate field name and value.
        new HttpRequest(ctx, Request.HttpMethod.POST, "https://api.facevendor.example/v1/app/rebundle_request_token", "face", json_file,
                requestSuccess, requestFail,
                "app_token", appToken, "auth_code", auth_code, "phone",phone, "format", format, "position", position);
    }

    public interface SuccessCallback {
        /**
         * A JSONException thrown here is caught by the wrapper above, and failCallback is not
         * called.
         */
        void onSuccess(JSONObject json) throws JSONException;
    }

    public interface FailCallback {
        void onFail(JSONObject json);
    }

}
