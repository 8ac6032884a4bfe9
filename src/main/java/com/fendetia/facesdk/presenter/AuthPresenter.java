/*
 * Drives the final authorization step: it requests an access token for a phone number and face
 * file, stores the returned credentials in the cache, and then either sends extra app info or
 * finishes the activity with a success result. accessToken is the entry point, and updateAppInfo
 * follows it only when a non-empty json string was passed. On failure the activity either finishes
 * with a result code or shows a retry/back dialog. Retry runs the same request again with the same
 * arguments, and back finishes with NETWORKFAIL. Analytics events are added along the way.
 */
package com.fendetia.facesdk.presenter;

import android.app.Activity;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.AuthView;
import com.fendetia.facesdk.net.MsdkAccessToken;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthPresenter {

    private Activity activity;
    private AuthView authView;
    /**
     * Obtained once per presenter from the activity; events are identified by string codes.
     */
    private ExperientialAnalytics mEAnalytics;

    public AuthPresenter(AuthView view, Activity activity){
        this.authView = view;
        this.activity = activity;
        mEAnalytics = ExperientialAnalytics.getAnalyticsInstance(activity);
    }


    /**
     * Shows a loading indicator, then starts the token request with the cached app token and the
     * current user's app uid. json must not be null, because the success path calls
     * json.equals(""); an empty string means no app info update follows.
     */
    public void accessToken(final String phone, final File faceFile,final String json, final String authType){
        mEAnalytics.addEvent("107");
        authView.showLoading("");
        new MsdkAccessToken(activity, Cache.getCached(activity, "app_token"), authType, UserInfo.getInstance().mAppUid, phone, faceFile, new MsdkAccessToken.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                mEAnalytics.addEvent("198");
                // Stores every credential in one call; the phone comes from the nested info
                // object, the name from the current UserInfo, and info itself is saved as a
                // string.
                Cache.saveCached(activity, "uid", result.optString("app_uid"), "open_id", result.optString("open_id"), "access_token", result.optString("access_token"), "phone", result.optJSONObject("info").optString("phone"), "server_request_token", result.optString("server_request_token"),"name",UserInfo.getInstance().mName, "info", result.optString("info"));
                // Expiry is stored separately as an int; optInt gives 0 when the server omits it.
                Cache.saveIntCached(activity, "access_token_expired", result.optInt("expired"));
                // Outside business mode the access token is also written to the storage file;
                // FaceDetectPresenter reads that file back as a fallback token when no phone is
                // available.
                if (!SuperID.getInstance().getIsbusiness().equals("true")) {
                    SuperIDUtils.writeSth(SDKConfig.STORAGE_FILENAME, result.optString("access_token"));
                }
                // With app info to send, finishing is left to updateAppInfo, which sets the
                // success result itself.
                if (!json.equals("")) {
                    updateAppInfo(json);
                } else {
                    activity.setResult(SDKConfig.AUTH_SUCCESS);
                    activity.finish();
                }
            }
        }, new MsdkAccessToken.FailCallback() {
            @Override
            public void onFail(int errorCode) {
                // A failure that arrives after the activity started finishing changes neither the
                // UI nor the result.
                if (activity.isFinishing()) {
                    return;
                }
                authView.hideLoading(false);
                // Error 1016 and an expired request token both end with result 117; every other
                // code offers a retry.
                switch (errorCode){
                    case 1016:
                        activity.setResult(117);
                        activity.finish();
                        break;
                    case SDKConfig.REQUESTTOKEN_EXPIRED:
                        activity.setResult(117);
                        activity.finish();
                        break;
                    default:
                        mEAnalytics.addEvent("410");
                        if (!activity.isFinishing()) {
                            AlertDialogUtil.showMessageDialog(activity, MResource.getStringId(activity, "superid_tips_neterror"), MResource.getStringId(activity, "superid_action_retry"), MResource.getStringId(activity, "superid_action_back"), new AlertDialogUtil.OnClickOKListener() {
                                @Override
                                public void onClickOK() {
                                    mEAnalytics.addEvent("303");
                                    // Retry re-runs the whole request, so event 107 and the
                                    // loading indicator repeat as well.
                                    accessToken(phone, faceFile, json, authType);
                                }
                            }, new AlertDialogUtil.OnClickCancelListener() {
                                @Override
                                public void onClickCancel() {
                                    mEAnalytics.addEvent("304");
                                    // Going back ends the flow with the network failure result
                                    // instead of success.
                                    activity.setResult(SDKConfig.NETWORKFAIL);
                                    activity.finish();
                                }
                            });
                        }
                        break;
                }
            }
        });
    }




    /**
     * Sends the app info json through SuperID and finishes with the success result once the server
     * accepts it. On failure it shows the same retry/back dialog as the token step: retry calls
     * this method again with the same json, and back finishes with NETWORKFAIL.
     */
    public void updateAppInfo(final String json) {
        mEAnalytics.addEvent("111");
        SuperID.updateAppInfo(activity, json,  new SuperID.IntSuccessCallback() {
            @Override
            public void onSuccess(int code) {
                activity.setResult(SDKConfig.AUTH_SUCCESS);
                activity.finish();
            }
        }, new SuperID.IntFailCallback() {
            @Override
            public void onFail(int errCode) {
                mEAnalytics.addEvent("410");
                if (!activity.isFinishing()) {
                    AlertDialogUtil.showMessageDialog(activity, MResource.getStringId(activity, "superid_tips_neterror"), MResource.getStringId(activity, "superid_action_retry"), MResource.getStringId(activity, "superid_action_back"), new AlertDialogUtil.OnClickOKListener() {
                        @Override
                        public void onClickOK() {
                            mEAnalytics.addEvent("303");
                            updateAppInfo(json);
                        }
                    }, new AlertDialogUtil.OnClickCancelListener() {
                        @Override
                        public void onClickCancel() {
                            mEAnalytics.addEvent("304");
                            activity.setResult(SDKConfig.NETWORKFAIL);
                            activity.finish();
                        }
                    });
                }
            }
        });
    }

}
