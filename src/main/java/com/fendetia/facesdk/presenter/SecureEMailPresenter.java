package com.fendetia.facesdk.presenter;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.mvpview.SecureEmailView;
import com.fendetia.facesdk.net.HttpRequest;
import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks and sends the secure email with the request token. A failed request offers a retry
 * dialog; back finishes with result 106.
 */
public class SecureEMailPresenter {

    private SecureEmailView view;
    private Activity activity;

    public SecureEMailPresenter(SecureEmailView view, Activity activity) {
        this.view = view;
        this.activity = activity;
    }

    /**
     * A verified address shows the read-only state; an unverified one is put back in the form.
     */
    public void checkSecureEmail(final String requestToken) {
        post(SDKConfig.ACTION_CHECKSECUREEMAIL, new Runnable() {
            @Override
            public void run() {
                checkSecureEmail(requestToken);
            }
        }, new Answer() {
            @Override
            public void onAnswer(JSONObject data, boolean ok) {
                view.hideLoading(false);
                view.setLlSercureVisibility(View.VISIBLE);
                if (ok && data.optBoolean(SDKConfig.KEY_ISSET) && data.optBoolean(SDKConfig.KEY_ISVERIFIED)) {
                    view.showHasSetView(data.optString(SDKConfig.KEY_MAIL));
                } else {
                    view.showNotSetView();
                    if (ok && data.optBoolean(SDKConfig.KEY_ISSET))
                        view.setSecureEMailText(data.optString(SDKConfig.KEY_MAIL));
                }
            }
        }, SDKConfig.KEY_REQUESTTOKEN, requestToken);
    }

    public void sendSecureEmail(final String email, final String requestToken) {
        post(SDKConfig.ACTION_SENDSECUREEMAIL, new Runnable() {
            @Override
            public void run() {
                sendSecureEmail(email, requestToken);
            }
        }, new Answer() {
            @Override
            public void onAnswer(JSONObject data, boolean ok) {
                if (ok) {
                    view.sendSecureEmailSuccess(email);
                } else {
                    view.hideLoading(false);
                    Toast.makeText(activity, MResource.getStringId(activity, "superid_tips_secureemailfail"), Toast.LENGTH_SHORT).show();
                }
            }
        }, SDKConfig.KEY_REQUESTTOKEN, requestToken, SDKConfig.KEY_MAIL, email);
    }

    /**
     * Posts with the cached app token; a status other than 200 reaches the answer as not ok, a
     * failed transport the retry dialog.
     */
    private void post(String url, final Runnable retry, final Answer answer, String... params) {
        String[] all = new String[params.length + 2];
        all[0] = SDKConfig.KEY_APPTOKEN;
        all[1] = Cache.getCached(activity, SDKConfig.KEY_APPTOKEN);
        System.arraycopy(params, 0, all, 2, params.length);
        new HttpRequest(activity, Request.HttpMethod.POST, url, null, null, new HttpRequest.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    JSONObject jdata = new JSONObject(data);
                    JSONObject result = jdata.optJSONObject(SDKConfig.KEY_DATA);
                    answer.onAnswer(result == null ? new JSONObject() : result, jdata.optInt(SDKConfig.KEY_STATUS) == SDKConfig.RESULT_STATUS_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new HttpRequest.FailCallback() {
            @Override
            public void onFail() {
                if (activity.isFinishing()) {
                    return;
                }
                view.hideLoading(false);
                AlertDialogUtil.showMessageDialog(activity, MResource.getStringId(activity, "superid_tips_neterror"), MResource.getStringId(activity, "superid_action_retry"), MResource.getStringId(activity, "superid_action_back"), new AlertDialogUtil.OnClickOKListener() {
                    @Override
                    public void onClickOK() {
                        view.showLoading("");
                        retry.run();
                    }
                }, new AlertDialogUtil.OnClickCancelListener() {
                    @Override
                    public void onClickCancel() {
                        activity.setResult(SDKConfig.NETWORKFAIL);
                        activity.finish();
                    }
                });
            }
        }, all);
    }

    private interface Answer {
        void onAnswer(JSONObject data, boolean ok);
    }
}
