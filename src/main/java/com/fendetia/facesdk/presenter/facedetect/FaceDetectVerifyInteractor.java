/*
 * Runs face verification of the view's captured file with the UserInfo app token and the cached
 * access token. The response becomes view changes, analytics events and result codes. A positive
 * verify flag shows success and sets VERIFY_SUCCESS after 800 ms. A negative one counts a failure
 * and then either ends with VERIFY_FAIL or restarts detection. Request errors are switched on
 * error_code into retry dialogs, a lock guide, missing-face prompts or final results. Retries call
 * verify again on the same instance, so failCount keeps growing across attempts.
 */
package com.fendetia.facesdk.presenter.facedetect;

import android.app.Activity;
import android.view.View;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;
import com.fendetia.facesdk.net.MsdkVerify;

import org.json.JSONObject;

public class FaceDetectVerifyInteractor extends BaseFaceDetectInteractor {

    /**
     * Counts negative verify results and both missing-face errors; it is never reset here, so it
     * covers every attempt made through this instance.
     */
    int failCount;

    public FaceDetectVerifyInteractor(FaceDetectMvpView view, Activity activity, ExperientialAnalytics analytics) {
        super(view, activity, analytics);
    }

    public void verify() {
        // Loading is shown again on every attempt, including those started from a retry dialog or
        // a restarted detection.
        view.showLoading("");
        new MsdkVerify(activity, view.getFile(), UserInfo.getInstance().mAppToken, Cache.getCached(activity, "access_token"), new MsdkVerify.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // A success response that arrives after the activity has started finishing is
                // ignored.
                if (!activity.isFinishing()) {
                    if (result.optBoolean("verify")) {//成功
                        mEAnalytics.addEvent("190");
                        view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_verifysuccess")),
                                view.getLoadingView().mResAlertSuccessImg);
                        // The 800 ms delay keeps the success message on screen before the result
                        // code is set.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setResultCode(SDKConfig.VERIFY_SUCCESS);
                            }
                        }, 800);
                    } else {//失败
                        failCount++;
                        view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_verifyfail")),
                                view.getLoadingView().mResAlertFailImg);
                        view.hideLoading(true);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Verification ends only when failCount exceeds the view's allowed
                                // count. With getmVerifyCount() returning 2, the first and second
                                // failures restart detection and the third sets VERIFY_FAIL.
                                // Missing-face errors also raise failCount and so shorten this
                                // allowance.
                                if (failCount > view.getmVerifyCount()) {
                                    view.setResultCode(SDKConfig.VERIFY_FAIL);
                                } else {
                                    // Hides the result container and asks the view to run face
                                    // detection again for another attempt.
                                    view.getViewContain().setVisibility(View.GONE);
                                    view.viewFaceDetection();
                                }
                            }
                        }, 800);
                    }
                }
            }
        }, new MsdkVerify.FailCallback() {
            @Override
            public void onFail(JSONObject result) {
                switch (result.optInt("error_code")) {
                    case SDKConfig.APPTOKEN_EXPIRED://网络错误
                        mEAnalytics.addEvent("406");
                        view.hideLoading(false);
                        if(!activity.isFinishing()){
                            showMessageDialog(new CallBack() {
                                @Override
                                public void onOK() {
                                    view.showLoading("");
                                    // Retry requests a new app token and stores it in UserInfo so
                                    // the next verify sends it. Passing this CallBack to
                                    // retryAgain means a failed refresh reopens this same dialog
                                    // with the same retry logic.
                                    SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                                            verify();
                                        }
                                    }, retryAgain(this));
                                }

                                // Nothing extra on back; showMessageDialog has already set
                                // NETWORKFAIL on the view.
                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                        break;
                    case 1016:
                        mEAnalytics.addEvent("409");
                        // Sets result 117 directly, without hiding loading or showing a dialog.
                        view.setResultCode(117);
                        break;
                    case SDKConfig.ONFREEZEACCOUNT://账号被锁定
                        mEAnalytics.addEvent("402");
                        view.hideLoading(false);
                        // The lock guide receives the phone value read from Cache.
                        view.showGuideLock(Cache.getCached(activity, "phone"));
                        break;
                    case SDKConfig.MISSING_USERFACE:
                        // Raises failCount but does not compare it with the limit. The dialog's OK
                        // re-enables the login view's widgets and restarts detection.
                        failCount++;
                        view.hideLoading(false);
                        AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_missingface"),
                                MResource.getStringId(activity, "superid_tips_bundlemissingfaceoperate"), new AlertDialogUtil.OnClickOKListener() {
                                    @Override
                                    public void onClickOK() {
                                        mEAnalytics.addEvent("306");
                                        view.getViewContain().setVisibility(View.GONE);
                                        view.getLoginView().wigetEnable();
                                        view.viewFaceDetection();
                                    }
                                });
                        break;
                    case SDKConfig.ONTHAWACCOUNT:
                        mEAnalytics.addEvent("403");
                        AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_auditing"),
                                MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                    @Override
                                    public void onClickOK() {
                                        mEAnalytics.addEvent("305");
                                        // The ONTHAW_ACCOUNT result is set only after the user
                                        // confirms the dialog.
                                        view.setResultCode(SDKConfig.ONTHAW_ACCOUNT);
                                    }
                                });
                        break;
                    // Handled the same way as MISSING_USERFACE, including the failCount increment
                    // and the same dialog text.
                    case SDKConfig.MISSING_ACTIVEFACE:
                        failCount++;
                        view.hideLoading(false);
                        AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_missingface"),
                                MResource.getStringId(activity, "superid_tips_bundlemissingfaceoperate"), new AlertDialogUtil.OnClickOKListener() {
                                    @Override
                                    public void onClickOK() {
                                        mEAnalytics.addEvent("306");
                                        view.getViewContain().setVisibility(View.GONE);
                                        view.getLoginView().wigetEnable();
                                        view.viewFaceDetection();
                                    }
                                });
                        break;
                    default://其他错误情况
                        mEAnalytics.addEvent("410");
                        if(!activity.isFinishing()){
                            view.hideLoading(false);
                            showMessageDialog(new CallBack() {
                                @Override
                                public void onOK() {
                                    mEAnalytics.addEvent("303");
                                    view.showLoading("");
                                    // Retries with the same tokens; unlike the expired-token
                                    // branch, no new app token is requested first.
                                    verify();
                                }

                                @Override
                                public void onCancel() {
                                    mEAnalytics.addEvent("304");
                                }
                            });
                        }
                        break;
                }
            }
        });
    }
}
