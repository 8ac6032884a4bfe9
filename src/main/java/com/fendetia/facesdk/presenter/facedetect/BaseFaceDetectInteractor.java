/*
 * Holds the view, activity, analytics object and handler that face-detection interactors share,
 * and records at construction whether the screen is landscape. showMessageDialog shows a
 * network-error dialog. Its retry runs the caller's CallBack.onOK, and its back button sets
 * NETWORKFAIL on the view before calling onCancel. retryAgain builds the failure callback for a
 * retried app-token request. Repeated failures therefore bring back the same dialog with the same
 * CallBack until the user chooses back.
 */
package com.fendetia.facesdk.presenter.facedetect;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;

public abstract class BaseFaceDetectInteractor {
    FaceDetectMvpView view;
    Activity activity;
    public ExperientialAnalytics mEAnalytics;

    /**
     * Created on the constructing thread's looper, so delayed tasks posted by subclasses run on
     * that thread.
     */
    protected Handler mHandler = new Handler();

    /**
     * Read once from the activity's current configuration in the constructor and not updated
     * afterwards.
     */
    boolean isLand;

    public BaseFaceDetectInteractor(FaceDetectMvpView view, Activity activity, ExperientialAnalytics analytics) {
        this.view = view;
        this.activity = activity;
        this.mEAnalytics = analytics;
        isLand = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected void showMessageDialog(final CallBack callBack) {
        AlertDialogUtil.showMessageDialog(activity, MResource.getStringId(activity,"superid_tips_neterror"),
                MResource.getStringId(activity,"superid_action_retry"), MResource.getStringId(activity,"superid_action_back"),
                new AlertDialogUtil.OnClickOKListener() {
                    @Override public void onClickOK() {
                        callBack.onOK();
                    }
                }, new AlertDialogUtil.OnClickCancelListener() {
                    @Override
                    public void onClickCancel() {
                        // The result code is set before onCancel runs, so a CallBack's onCancel
                        // only needs to add extra work such as logging.
                        view.setResultCode(SDKConfig.NETWORKFAIL);
                        callBack.onCancel();
                    }
                });
    }

    /**
     * For the app-token request of a dialog's retry: a failed request hides the loading view and
     * shows the same dialog again, as a failed first request does.
     */
    protected SuperID.FailCallback retryAgain(final CallBack callBack) {
        return new SuperID.FailCallback() {
            @Override
            public void onFail() {
                view.hideLoading(false);
                if (!activity.isFinishing()) showMessageDialog(callBack);
            }
        };
    }

    /**
     * Lets each caller decide what the dialog's retry does and what else follows a back press.
     */
    public interface CallBack {
        void onOK();

        void onCancel();
    }
}
