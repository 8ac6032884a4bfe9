/*
 * Sends the captured face to a remote attributes request and hands the JSON answer back to the
 * calling activity. getCommonEmotion reads face.bin from the temp path, saves a cropped avatar
 * chosen by orientation, and then starts one of two requests depending on whether an access token
 * is cached. Both requests finish the activity on success with the JSON result as an extra. Their
 * error callbacks turn error codes into activity result codes, dialogs or a delayed finish. An
 * expired app token leads to showNetErrorDialog, whose retry refreshes the token and runs
 * getCommonEmotion again. setIsLand must be called before getCommonEmotion, because isLand is
 * false until then.
 */
package com.fendetia.facesdk.presenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.mvpview.NormalFaceDetectView;
import com.fendetia.facesdk.net.MsdkAppGetAttributes;
import com.fendetia.facesdk.net.MsdkGetAttributes;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalFaceDetectPresenter {
    private NormalFaceDetectView view;
    private Activity activity;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the delayed
     * finish in the frozen-account branch runs there.
     */
    Handler mHandler = new Handler();

    /**
     * Chooses the landscape or portrait avatar crop in getCommonEmotion.
     */
    boolean isLand;

    public NormalFaceDetectPresenter(Activity activity, NormalFaceDetectView view) {
        this.activity = activity;
        this.view = view;
    }

    public void setIsLand(boolean isLand) {
        this.isLand = isLand;
    }

    public void getCommonEmotion() {
        Bitmap faceBitmap = SuperIDUtils.getBitmapByPath(activity, SDKConfig.TEMP_PATH+ "/face.bin");
        if (isLand) {
            SuperIDUtils.saveBitmap(SuperIDUtils.clipLandFaceAvatar(activity, faceBitmap), "faceavatar", 80);
        } else {
            SuperIDUtils.saveBitmap(SuperIDUtils.clipFaceAvatar(activity, faceBitmap), "faceavatar", 80);
        }

        // faceBitmap is recycled once the avatar is saved, so it must not be used after this
        // point; a retry reads face.bin again from disk.
        faceBitmap.recycle();
        // A non-empty cached access token selects the request that sends it; otherwise the app
        // token, device id and cached position are sent instead.
        if (!Cache.getCached(activity, "access_token").equals("")) {
            getAttributesByAccessToken();
        } else {
            getAttributesByAppToken();
        }
    }

    private void getAttributesByAccessToken() {
        new MsdkGetAttributes(activity, view.getAppToken(), Cache.getCached(activity, "access_token"),
                view.getFile(), "none", null, new MsdkGetAttributes.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // On success the message is shown, and the JSON result is passed back as a string
                // extra named facedata with result code GETEMOTIONRESULT before finishing.
                view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_getsuccess")),
                        view.getLoadingView().mResAlertSuccessImg);
                Intent intent = new Intent();
                intent.putExtra("facedata", result + "");
                activity.setResult(SDKConfig.GETEMOTIONRESULT, intent);
                activity.finish();
            }
        }, new MsdkGetAttributes.FailCallback() {
            @Override
            public void onFail(int errorCode) {
                // An expired app token offers a retry dialog. Code 1016 finishes with result 117.
                // A frozen account finishes after a message, and an account under thaw review
                // waits for the user's OK. Any other code becomes the activity result itself.
                switch (errorCode) {
                    case SDKConfig.APPTOKEN_EXPIRED:
                        showNetErrorDialog();
                        break;
                    case 1016:
                        activity.setResult(117);
                        activity.finish();
                        break;
                    case SDKConfig.ONFREEZEACCOUNT:
                        view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_accounthasbeenfrozen")),
                                view.getLoadingView().mResAlertFailImg);
                        // The 500 ms delay keeps the frozen-account message visible before the
                        // activity finishes with ONFREEZE_ACCOUNT.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.setResult(SDKConfig.ONFREEZE_ACCOUNT);
                                activity.finish();
                            }
                        }, 500);
                        break;
                    case SDKConfig.ONTHAWACCOUNT:
                        // If the activity is already finishing, no dialog is shown and no result
                        // is set in this branch.
                        if(!activity.isFinishing()) {
                            AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_auditing"),
                                    MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                        @Override public void onClickOK() {
                                            activity.setResult(SDKConfig.ONTHAW_ACCOUNT);
                                            activity.finish();
                                        }
                                    });
                        }
                        break;
                    default:
                        // The server's error code is passed through unchanged, e.g. an unlisted
                        // code 2000 finishes the activity with resultCode 2000.
                        activity.setResult(errorCode);
                        activity.finish();
                        break;
                }
            }
        });
    }

    private void getAttributesByAppToken() {
        new MsdkAppGetAttributes(activity, Cache.getCached(activity, "app_token"),
                Cache.getCached(activity, "device_id"), view.getFile(), "none",
                Cache.getCached(activity, SDKConfig.KEY_POSITION), new MsdkAppGetAttributes.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_getsuccess")),
                        view.getLoadingView().mResAlertSuccessImg);
                Intent intent = new Intent();
                intent.putExtra("facedata", result + "");
                activity.setResult(SDKConfig.GETEMOTIONRESULT, intent);
                activity.finish();
            }
        }, new MsdkAppGetAttributes.FailCallback() {
            @Override
            public void onFail(int errorCode) {
                // Handles fewer codes than the access-token path: the frozen and thaw-review codes
                // fall to the default and finish with the raw code as result.
                switch (errorCode) {
                    case SDKConfig.APPTOKEN_EXPIRED:
                        showNetErrorDialog();
                        break;
                    case 1016:
                        activity.setResult(117);
                        activity.finish();
                        break;
                    default:
                        activity.setResult(errorCode);
                        activity.finish();
                        break;
                }
            }
        });
    }

    /**
     * Retry fetches a new app token and restarts from getCommonEmotion, which re-reads and
     * re-crops face.bin; if the token fetch fails, this dialog shows again. Back finishes with
     * result 106.
     */
    private void showNetErrorDialog() {
        if(!activity.isFinishing()) {
            AlertDialogUtil.showMessageDialog(activity, MResource.getStringId(activity, "superid_tips_neterror"),
                    MResource.getStringId(activity, "superid_action_retry"), MResource.getStringId(activity, "superid_action_back"),
                    new AlertDialogUtil.OnClickOKListener() {
                        @Override public void onClickOK() {
                            SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    // The refreshed app token is copied into the view before
                                    // restarting, because getAttributesByAccessToken reads the app
                                    // token from the view rather than from Cache.
                                    view.setAppToken(Cache.getCached(activity, "app_token"));
                                    getCommonEmotion();
                                }
                            }, new SuperID.FailCallback() {
                                @Override public void onFail() {
                                    showNetErrorDialog();
                                }
                            });
                        }
                    }, new AlertDialogUtil.OnClickCancelListener() {
                        @Override public void onClickCancel() {
                            activity.setResult(SDKConfig.NETWORKFAIL);
                            activity.finish();
                        }
                    });
        }
    }
}
