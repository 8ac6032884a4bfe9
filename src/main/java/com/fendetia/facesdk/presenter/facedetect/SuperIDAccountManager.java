/*
 * Runs the face-based account flows: login, sign-up with a request token, fast sign-up, one-key
 * sign-up, account thaw, rebind requests and an authorization check that chooses among them. Each
 * public flow sends one Msdk network request built from the captured face file, the current app
 * token and the cached KEY_POSITION value. Its success callback fills the cache or UserInfo and
 * hands a result to the view. Its failure callback switches on the server's error_code to show a
 * prompt, restart face detection or offer a retry that calls the same method again. The calls
 * share state through fields: faceRebundleTime counts face failures and diverts to the rebind
 * guide, rebindPhone is what reBindAccount later submits, and tempPhone, lastPhone and phoneString
 * remember the number across rescans.
 */
package com.fendetia.facesdk.presenter.facedetect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.aty.Aty_Auth;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;
import com.fendetia.facesdk.net.MsdkAuthorized;
import com.fendetia.facesdk.net.MsdkFastSignup;
import com.fendetia.facesdk.net.MsdkHackDetect;
import com.fendetia.facesdk.net.MsdkLogin;
import com.fendetia.facesdk.net.MsdkOneKeySignup;
import com.fendetia.facesdk.net.MsdkRebundleAccount;
import com.fendetia.facesdk.net.MsdkRequestToken;
import com.fendetia.facesdk.net.MsdkThawAccount;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperIDAccountManager extends BaseFaceDetectInteractor implements AccountHelper {
    /**
     * Traced for login with the same phone: the first compare failure moves 0 to 1 and the second
     * moves 1 to 2. The third failure meets the check at the top of onFail, opens the rebind guide
     * and resets the counter to 0. The sign-up flows increment on every face failure, so they
     * reach the guide on the third failure as well.
     */
    int faceRebundleTime;// 人脸登录失败的次数
    /**
     * Set only on the rebind-guide branches of login, signUp and oneKeySignup. reBindAccount
     * submits this number, so until one of those branches has run it still holds the initial empty
     * string.
     */
    String rebindPhone = "";
    /**
     * Optional listener for action switches. setAction checks it for null, so leaving it unset
     * only drops the notifications.
     */
    ActionChangeCallBack actionChangeCallBack;
    /**
     * Phone of the previous login failure. On the next failure it is compared with the new phone
     * so that switching numbers resets faceRebundleTime instead of adding to it.
     */
    String lastPhone = "";
    /**
     * Phone stored by the failure and rescan handlers before detection restarts. The view reads it
     * through getmSEdTempPhone and can overwrite it through setmSEdTempPhone.
     */
    String tempPhone = "";
    /**
     * Becomes true when a signUp success launches Aty_Auth. Nothing in this class sets it back to
     * false, so it stays true for the rest of this object's life.
     */
    boolean jumpToAuth;
    /**
     * Written by isUserAuth (from the argument or from the cached "phonefromtoken") and by the
     * sign-up failure branches. retryHackDetect returns this value to the caller, and
     * showRegistOrLoginView tests it for emptiness.
     */
    String phoneString = "";//存储账号
    /**
     * Replaced with a new map on each prepareFaceImages call. It holds the keys "face" (the raw
     * capture) and "avatar" (the cropped JPEG) that fastSignUp and oneKeySignup upload.
     */
    Map<String, File> uploadFiles;// 注册时上传的人脸和头像文件
    /**
     * Hands the view, activity and analytics recorder to the base class. Every flow below works
     * through view, activity, mEAnalytics and mHandler from there.
     */
    public SuperIDAccountManager(final FaceDetectMvpView view, final Activity activity, ExperientialAnalytics mEAnalytics) {
        super(view, activity, mEAnalytics);
    }

    /**
     * Submits the captured face for the given phone, with the literal "none" as the fifth argument
     * and the cached position. On success it returns LOGINSUCCESS to the view. On failure it
     * either opens the rebind guide or handles one error code per case below.
     */
    @Override
    public void login(final String phone) {
        mEAnalytics.addEvent("110");
        new MsdkLogin(activity, view.getFile(), UserInfo.getInstance().mAppToken, phone, "none", Cache
                .getCached(activity, SDKConfig.KEY_POSITION), new MsdkLogin.SuccessCallback() {
            @Override
            public void onSuccess(final JSONObject object) {
                // The access token is written to STORAGE_FILENAME only when the view's business
                // flag is anything other than the string "true". The flag is compared with equals,
                // so getIsBusiness must not return null.
                if (!view.getIsBusiness().equals("true"))
                    SuperIDUtils.writeSth(SDKConfig.STORAGE_FILENAME, object.optJSONObject("data").optString("access_token"));
                mEAnalytics.addEvent("199");
                mEAnalytics.addResourceid(object.optJSONObject("data").optString("resource_id"));
                // Shows the success text and image before the face file is deleted and before the
                // result is handed over.
                view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_loginsuccess")), view.getLoadingView().mResAlertSuccessImg);
                // Removes the capture only after a successful login. Every failure path below
                // keeps the file, so a retry of login(phone) sends the same image again.
                if (view.getFile().exists())
                    view.getFile().delete();
                Intent intent = new Intent();
                // The openid extra comes from the cached "open_id" value, not from this response.
                // The other three extras come from the response's data object and from the phone
                // argument.
                intent.putExtra("openid", Cache.getCached(activity, "open_id"));
                intent.putExtra("superiddata", object.optJSONObject("data").optString("info"));
                intent.putExtra("phone", phone);
                intent.putExtra("server_request_token", object.optJSONObject("data").optString("server_request_token"));
                view.setResultData(SDKConfig.LOGINSUCCESS, intent);
            }
        }, new MsdkLogin.FailCallback() {
            @Override
            public void onFail(JSONObject object) {
                // The resource id is recorded only when the failure response has a data object.
                // Event "413" is grouped with it.
                if (object.optJSONObject("data") != null && object.optJSONObject("data").optString("resource_id") != null) {
                    mEAnalytics.addEvent("413");
                    mEAnalytics.addResourceid(object.optJSONObject("data").optString("resource_id"));
                }
                // optInt returns 0 when error_code is absent, and a 0 code falls through to the
                // default retry dialog.
                int failCode = object.optInt("error_code");
                // This check runs before the error switch, so at a count of 2 any failure except
                // HACK_DETECT_ERROR opens the rebind guide, even an expired token. A liveness
                // failure always goes to its own branch, which redetects without touching the
                // counter.
                if (faceRebundleTime == 2 && failCode != SDKConfig.HACK_DETECT_ERROR) {
                    mEAnalytics.addEvent("401");
                    rebindPhone = phone;
                    faceRebundleTime = 0;
                    view.hideLoading(false);
                    // The guide appears 500 ms after the loading view is hidden. The number is
                    // kept in rebindPhone so that reBindAccount can use it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.showGuideRebind(rebindPhone);
                        }
                    }, 500);
                } else {
                    switch (failCode) {
                        // The counter resets only when it is already above 0 and the phone differs
                        // from lastPhone. For example, with the count at 1 and lastPhone "A", a
                        // failure for "B" sets it to 0, while another failure for "A" makes it 2.
                        case SDKConfig.COMPAREFACE_FAIL:
                            mEAnalytics.addEvent("407");
                            if (faceRebundleTime > 0 && !lastPhone.equals(phone))
                                faceRebundleTime = 0;
                            else
                                faceRebundleTime++;
                            lastPhone = phone;
                            // When the view holds a phone, this path shows the rescan text and
                            // restarts detection after 500 ms. When it does not, the choice
                            // depends on need_change_user in the response's data object.
                            if (!view.isPhoneNull()) {
                                view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_rescan")), view.getLoadingView()
                                        .mResAlertFailImg);
                                view.hideLoading(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked inside the delayed task because the activity can
                                        // start finishing during the 500 ms wait, and the view
                                        // would then be updated after teardown.
                                        if (!activity.isFinishing()) {
                                            view.getViewContain().setVisibility(View.GONE);
                                            view.getLoginView().wigetEnable();
                                            view.viewFaceDetection();
                                        }
                                    }
                                }, 500);
                            } else {
                                // When need_change_user is false, detection restarts after 500 ms
                                // and the phone is stored in tempPhone. When it is true, the
                                // login-fail text is shown and showGuideError opens after 800 ms
                                // with the same phone.
                                if (!object.optJSONObject("data").optBoolean("need_change_user")) {
                                    view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_rescan")),
                                            view.getLoadingView().mResAlertFailImg);
                                    view.hideLoading(true);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.isFinishing()) {
                                                view.getViewContain().setVisibility(View.GONE);
                                                tempPhone = phone;
                                                view.getLoginView().wigetEnable();
                                                view.viewFaceDetection();
                                            }
                                        }
                                    }, 500);
                                } else {
                                    view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_loginfail")), view
                                            .getLoadingView().mResAlertFailImg);
                                    view.hideLoading(true);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.isFinishing()) {
                                                tempPhone = phone;
                                                view.getLoginView().wigetEnable();
                                                view.showGuideError(phone);
                                            }
                                        }
                                    }, 800);
                                }
                            }
                            break;
                        // After the user confirms, a new app token is requested. On success the
                        // token is reloaded from the cached "app_token" into UserInfo and
                        // login(phone) runs again with the same face file. retryAgain(this) builds
                        // the failure handler from this same dialog callback.
                        case SDKConfig.APPTOKEN_EXPIRED:
                            mEAnalytics.addEvent("406");
                            // 需要重新申请appToken
                            view.hideLoading(false);
                            if (!activity.isFinishing()) {
                                showMessageDialog(new CallBack() {
                                    @Override
                                    public void onOK() {
                                        // The loading view reappears before the token request
                                        // because hideLoading(false) removed it when this case
                                        // began.
                                        view.showLoading("");
                                        SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                                            @Override
                                            public void onSuccess(String val) {
                                                UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                                                login(phone);
                                            }
                                        }, retryAgain(this));
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                            }
                            break;
                        // The single-button dialog's OK switches the action to
                        // INTENT_ACTION_BUNDLE through the listener and then opens the
                        // registration view with the phone filled in.
                        case SDKConfig.USER_NOTAUTHORIZED:
                            mEAnalytics.addEvent("405");
                            // 没有权限，提示注册
                            view.hideLoading(false);
                            if (!activity.isFinishing()) {
                                AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_noauth"),
                                        MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                            @Override
                                            public void onClickOK() {
                                                setAction(SDKConfig.INTENT_ACTION_BUNDLE);
                                                view.showRegistView(phone);
                                            }
                                        });
                            }
                            break;
                        // Uses the same counter rule as a compare failure, so a missing face on
                        // the third attempt for one phone also leads to the rebind guide.
                        case SDKConfig.MISSING_USERFACE:
                            mEAnalytics.addEvent("404");
                            // 用户人脸没提交，alert提示
                            if (faceRebundleTime > 0 && !lastPhone.equals(phone))
                                faceRebundleTime = 0;
                            else
                                faceRebundleTime++;
                            lastPhone = phone;
                            tempPhone = phone;
                            view.hideLoading(false);
                            // The dialog's OK logs event "306", hides the container, re-enables
                            // the login widgets and restarts face detection.
                            AlertDialogUtil.showSigleButtonDialog(activity,
                                    MResource.getStringId(activity, "superid_tips_missingface"),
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
                        // Records event "409" and sets result code 117 on the view straight away,
                        // with no dialog and no loading change.
                        case 1016:
                            mEAnalytics.addEvent("409");
                            view.setResultCode(117);
                            break;
                        // A frozen account hides the loading view and opens the lock guide for the
                        // phone. The failure counter is left as it is.
                        case SDKConfig.ONFREEZEACCOUNT:

                            mEAnalytics.addEvent("402");
                            // 当前账号被冻结，提示从哪儿解冻
                            view.hideLoading(false);
                            view.showGuideLock(phone);
                            break;
                        // The OK button of this dialog ends the flow with the ONTHAW_ACCOUNT
                        // result code. No retry is offered.
                        case SDKConfig.ONTHAWACCOUNT:
                            mEAnalytics.addEvent("403");
                            AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_auditing"),
                                    MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                        @Override
                                        public void onClickOK() {
                                            mEAnalytics.addEvent("305");
                                            // 应用审核中，提示退回上一界面
                                            view.setResultCode(SDKConfig.ONTHAW_ACCOUNT);
                                        }
                                    });
                            break;
                        // Handled the same way as MISSING_USERFACE, including the same event code
                        // "404", the same counter update and the same rescan dialog.
                        case SDKConfig.MISSING_ACTIVEFACE:
                            mEAnalytics.addEvent("404");
                            if (faceRebundleTime > 0 && !lastPhone.equals(phone))
                                faceRebundleTime = 0;
                            else
                                faceRebundleTime++;
                            lastPhone = phone;
                            tempPhone = phone;
                            view.hideLoading(false);
                            AlertDialogUtil.showSigleButtonDialog(activity,
                                    MResource.getStringId(activity, "superid_tips_missingface"),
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
                        // A liveness failure leaves the counter unchanged, stores the phone in
                        // lastPhone and tempPhone, and calls view.reDetect after 500 ms instead of
                        // the plain restart used elsewhere.
                        case SDKConfig.HACK_DETECT_ERROR:
                            mEAnalytics.addEvent("414");
                            view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_need_hack_detect")),
                                    view.getLoadingView().mResAlertFailImg);
                            view.hideLoading(true);
                            lastPhone = phone;
                            tempPhone = phone;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        view.reDetect();
                                    }
                                }
                            }, 500);
                            break;
                        // Unknown codes, including a missing error_code read as 0, offer a retry
                        // dialog. OK logs "303" and calls login(phone) again, and Cancel only logs
                        // "304".
                        default:
                            mEAnalytics.addEvent("410");
                            // 未知错误，提示重试
                            if (!activity.isFinishing()) {
                                view.hideLoading(false);
                                showMessageDialog(new CallBack() {
                                    @Override
                                    public void onOK() {
                                        mEAnalytics.addEvent("303");
                                        view.showLoading("");
                                        login(phone);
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
            }
        });
    }

    /**
     * Requests a request token with the captured face, the given token, the phone, the literal
     * "none" and the cached position. On success it opens Aty_Auth with the account details. Its
     * failure handling mirrors login, with extra cases for a phone code error and a duplicate id.
     * isUserAuth calls it with the app token as the token argument.
     */
    @Override
    public void signUp(final String phone, final String token) {
        // An empty token returns before any loading view, analytics or network call, so the screen
        // stays as it was.
        if (token.isEmpty()) {
            return;
        }
        view.showLoading("");
        mEAnalytics.addEvent("108");
        new MsdkRequestToken(activity, view.getFile(), UserInfo.getInstance().mAppToken, token, phone, "none", Cache.getCached
                (activity, SDKConfig.KEY_POSITION), new MsdkRequestToken.SuccessCallback() {

            @Override
            public void onSuccess(JSONObject object) throws JSONException {
                // Only a response whose message is exactly "success" continues. Any other message
                // that still arrives through this callback does nothing.
                if (object.optString("message").equals("success")) {
                    jumpToAuth = true;
                    mEAnalytics.addEvent("194");
                    mEAnalytics.addResourceid(object.optJSONObject("data").optString("resource_id"));
                    view.showLoadingNext("", view.getLoadingView().mResAlertSuccessImg);
                    // Caches request_token and face from the data object as key/value pairs in a
                    // single saveCached call.
                    Cache.saveCached(activity, "request_token", object.optJSONObject("data").optString("request_token"), "face", object
                            .optJSONObject("data").optString("face"));
                    // Name and avatar come from the app-supplied mUserInfo JSON when it is
                    // non-empty, and from the server's info object otherwise. Malformed mUserInfo
                    // makes the JSONObject constructor throw, which onSuccess passes on.
                    if (!UserInfo.getInstance().mUserInfo.equals("")) {
                        fillUserInfo(new JSONObject(UserInfo.getInstance().mUserInfo));
                    } else {
                        saveNameAndAvatar(object.optJSONObject("data").optJSONObject("info"));
                    }
                    final Intent intent = new Intent(activity, Aty_Auth.class);
                    // If the name or the avatar is still empty, Aty_Auth opens in edit mode. When
                    // the "useFaceForAvatar" right is granted, face.bin is also cropped (landscape
                    // or portrait to match isLand) and saved at quality 80 under a file named
                    // after the phone.
                    if (UserInfo.getInstance().mName.equals("") || UserInfo.getInstance().mAvatar.equals("")) {
                        intent.putExtra("isjump2edit", true);
                        if (SuperIDUtils.appActionRight(activity, "useFaceForAvatar")) {
                            Bitmap tempbmp = SuperIDUtils.getBitmapByPath(activity, SDKConfig.TEMP_PATH + "/face.bin");
                            if (isLand)
                                SuperIDUtils.saveBitmap(SuperIDUtils.clipLandFaceAvatar(activity, tempbmp), phone, 80);
                            else
                                SuperIDUtils.saveBitmap(SuperIDUtils.clipFaceAvatar(activity, tempbmp), phone, 80);
                        }
                    } else
                        intent.putExtra("isjump2edit", false);

                    // need_setemail defaults to false when absent, so the secure-mail step is
                    // requested only when the server sends true.
                    if (object.optJSONObject("data").optBoolean("need_setemail"))
                        intent.putExtra("isjump2securemail", true);
                    else
                        intent.putExtra("isjump2securemail", false);
                    intent.putExtra("name", UserInfo.getInstance().mName);
                    intent.putExtra("avatar", UserInfo.getInstance().mAvatar);
                    intent.putExtra("phone", phone);
                    // The server info string goes in one extra, and the app's own user info and
                    // uid are added below only when present.
                    intent.putExtra("intent_seruserinfo", object.optJSONObject("data").optString("info"));
                    if (!UserInfo.getInstance().mUserInfo.equals(""))
                        intent.putExtra("intent_appuserinfo", UserInfo.getInstance().mUserInfo);
                    if (UserInfo.getInstance().mAppUid != null)
                        intent.putExtra("intent_appuid", UserInfo.getInstance().mAppUid);
                    intent.putExtra("intent_phonenum", phone);
                    // Request code 101 routes Aty_Auth's result back to the hosting activity. The
                    // face file is deleted right after the launch.
                    activity.startActivityForResult(intent, 101);
                    if (view.getFile().exists())
                        view.getFile().delete();
                }
            }

            // Fills only what is missing: the name is replaced when empty, the avatar when null
            // or empty.
            private void fillUserInfo(JSONObject appUserInfo) {
                // optString yields "" for a missing key, so an app JSON without a name leaves
                // mName empty. That empty name then sends Aty_Auth into edit mode.
                if (UserInfo.getInstance().mName.equals("")) {
                    UserInfo.getInstance().mName = appUserInfo.optString("name");
                }
                if (TextUtils.isEmpty(UserInfo.getInstance().mAvatar)) {
                    UserInfo.getInstance().mAvatar = appUserInfo.optString("avatar");
                }
            }

            // The name is always overwritten, even with "" when the key is absent. The avatar
            // changes only when the server sends a non-empty one; for example a URL containing the
            // checked host, ".../a.jpg", is stored as ".../a.jpg!avatar144".
            private void saveNameAndAvatar(JSONObject data) {
                UserInfo.getInstance().mName = data.optString("name");
                if (!data.optString("avatar").equals(""))
                    if (data.optString("avatar").contains("qiniucdn.com"))
                        UserInfo.getInstance().mAvatar = data.optString("avatar") + "!avatar144";
                    else
                        UserInfo.getInstance().mAvatar = data.optString("avatar");
            }
        }, new MsdkRequestToken.FailCallback() {

            @Override
            public void onFail(JSONObject object) {
                if (object.optJSONObject("data") != null && object.optJSONObject("data").optString("resource_id") != null)
                    mEAnalytics.addResourceid(object.optJSONObject("data").optString("resource_id"));
                int failCode = object.optInt("error_code");
                // Like login, the rebind gate runs before the switch. It also exempts
                // PHONECODE_ERROR, so a wrong phone code at a count of 2 still reaches its own
                // branch.
                if (faceRebundleTime == 2 && failCode != SDKConfig.PHONECODE_ERROR && failCode != SDKConfig.HACK_DETECT_ERROR) {
                    rebindPhone = phone;
                    faceRebundleTime = 0;
                    view.hideLoading(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.showGuideRebind(rebindPhone);
                        }
                    }, 500);
                } else {
                    switch (failCode) {
                        case SDKConfig.COMPAREFACE_FAIL:
                            // Unlike login, sign-up increments on every compare failure and never
                            // compares phones. For example, failures for "A" and then "B" leave
                            // the count at 2.
                            faceRebundleTime++;
                            // When need_change_user is false, the phone goes to phoneString and
                            // the shared rescan prompt runs. When it is true, the login-fail text
                            // is shown and the error guide opens after 800 ms.
                            if (!object.optJSONObject("data").optBoolean("need_change_user")) {
                                mEAnalytics.addEvent("407");
                                phoneString = phone;
                                showRescanPrompt();
                            } else {
                                view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_loginfail")), view
                                        .getLoadingView().mResAlertFailImg);
                                view.hideLoading(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!activity.isFinishing()) {
                                            tempPhone = phone;
                                            view.getLoginView().wigetEnable();
                                            view.showGuideError(phone);
                                        }
                                    }
                                }, 800);
                            }
                            break;
                        // The retry path matches login, except that no loading view is shown
                        // before the token request. On success signUp runs again with the same
                        // phone and token.
                        case SDKConfig.APPTOKEN_EXPIRED:
                            mEAnalytics.addEvent("406");
                            // 需要重新申请appToken
                            if (!activity.isFinishing()) {
                                view.hideLoading(false);
                                showMessageDialog(new CallBack() {
                                    @Override
                                    public void onOK() {
                                        SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                                            @Override
                                            public void onSuccess(String val) {
                                                UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                                                signUp(phone, token);
                                            }
                                        }, retryAgain(this));
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                            }
                            break;
                        // A phone code error never changes the counter. It marks the code as wrong
                        // on the register view and returns to that view after 800 ms, so the user
                        // can enter the code again.
                        case SDKConfig.PHONECODE_ERROR:
                            mEAnalytics.addEvent("408");
                            // 验证码错误
                            view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_codeerror")), view
                                    .getLoadingView().mResAlertFailImg);
                            view.hideLoading(true);
                            view.getRegisterView().phoneCodeError();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        view.showRegisterView();
                                    }
                                }
                            }, 800);
                            break;
                        // The dialog's OK tells the register view that the face is missing for
                        // this phone and switches the action to INTENT_ACTION_BUNDLERESCAN. It
                        // then restarts detection, so the next capture belongs to the rescan
                        // action.
                        case SDKConfig.MISSING_USERFACE:
                            mEAnalytics.addEvent("404");
                            // 用户人脸没提交，alert提示
                            faceRebundleTime++;
                            if (!activity.isFinishing()) {
                                view.hideLoading(false);
                                AlertDialogUtil.showSigleButtonDialog(activity,
                                        MResource.getStringId(activity, "superid_tips_missingface"),
                                        MResource.getStringId(activity, "superid_tips_bundlemissingfaceoperate"),
                                        new AlertDialogUtil.OnClickOKListener() {
                                            @Override
                                            public void onClickOK() {
                                                mEAnalytics.addEvent("306");
                                                view.getViewContain().setVisibility(View.GONE);
                                                view.getRegisterView().missUserFace(phone);
                                                setAction(SDKConfig.INTENT_ACTION_BUNDLERESCAN);
                                                view.viewFaceDetection();
                                            }
                                        });
                            }
                            break;
                        // A duplicate id ends the flow: the OK button logs "317" and sets
                        // SUPERIDUID_EXIST as the result code.
                        case SDKConfig.SUPERIDUID_EXIST:
                            mEAnalytics.addEvent("411");
                            // 企业用户id重复
                            if (!activity.isFinishing()) {
                                view.hideLoading(false);
                                AlertDialogUtil.showSigleButtonDialog(activity,
                                        MResource.getStringId(activity, "superid_tips_idexist"),
                                        MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                            @Override
                                            public void onClickOK() {
                                                mEAnalytics.addEvent("317");
                                                view.setResultCode(SDKConfig.SUPERIDUID_EXIST);
                                            }
                                        });
                            }
                            break;
                        // Same handling as in login: event "409" and result code 117, without a
                        // prompt.
                        case 1016:
                            mEAnalytics.addEvent("409");
                            view.setResultCode(117);
                            break;
                        case SDKConfig.ONFREEZEACCOUNT:
                            mEAnalytics.addEvent("402");
                            // 当前账号被冻结，提示从哪儿解冻
                            view.hideLoading(false);
                            view.showGuideLock(phone);
                            break;
                        case SDKConfig.ONTHAWACCOUNT:
                            mEAnalytics.addEvent("403");
                            AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_auditing"),
                                    MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                        @Override
                                        public void onClickOK() {
                                            mEAnalytics.addEvent("305");
                                            // 应用审核中，提示退回上一界面
                                            view.setResultCode(SDKConfig.ONTHAW_ACCOUNT);
                                        }
                                    });
                            break;
                        // Counts as a face failure and goes through the same rescan prompt as a
                        // compare failure, but without storing the phone in phoneString.
                        case SDKConfig.MISSING_ACTIVEFACE:
                            mEAnalytics.addEvent("404");
                            faceRebundleTime++;
                            showRescanPrompt();
                            break;
                        // After 500 ms the view gets both the phone and the token back through
                        // reFaceDetectView, so the new capture can be resubmitted with the same
                        // sign-up data.
                        case SDKConfig.HACK_DETECT_ERROR:
                            mEAnalytics.addEvent("414");
                            view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_need_hack_detect")),
                                    view.getLoadingView().mResAlertFailImg);
                            view.hideLoading(true);
                            phoneString = phone;
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        view.getViewContain().setVisibility(View.GONE);
                                        view.reFaceDetectView(phone, token);
                                    }
                                }
                            }, 500);
                            break;
                        // OK calls signUp(phone, token) again, which shows its own loading view.
                        // Cancel only logs "304".
                        default:
                            mEAnalytics.addEvent("410");
                            // 未知错误，提示重试
                            if (!activity.isFinishing()) {
                                view.hideLoading(false);
                                showMessageDialog(new CallBack() {
                                    @Override
                                    public void onOK() {
                                        mEAnalytics.addEvent("303");
                                        signUp(phone, token);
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
            }

            // Shared by two branches of this failure callback. The finishing check runs both
            // before posting and inside the delayed task, because the activity can finish during
            // the 500 ms wait. The task stores the phone in tempPhone and re-enables the login
            // widgets before detection restarts.
            private void showRescanPrompt() {
                if (!activity.isFinishing()) {
                    view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_tips_rescan")), view.getLoadingView()
                            .mResAlertFailImg);
                    view.hideLoading(true);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                view.getViewContain().setVisibility(View.GONE);
                                tempPhone = phone;
                                view.getLoginView().wigetEnable();
                                view.viewFaceDetection();
                            }
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * prepareFaceImages must run first, because the request reads uploadFiles. The success branch
     * reads app_uid, open_id, access_token, info and expired from the top level of the response,
     * unlike oneKeySignup, which reads them from a data object.
     */
    @Override
    public void fastSignUp(final String phone) {
        prepareFaceImages();
        new MsdkFastSignup(activity, uploadFiles, UserInfo.getInstance().mAppToken, phone, Cache.getCached(activity, SDKConfig.KEY_POSITION), UserInfo
                .getInstance().mAppUid, UserInfo.getInstance().mUserInfo, new MsdkFastSignup.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject object) throws JSONException {
                // Nothing is cached and no result is set when the activity is already finishing.
                if (!activity.isFinishing()) {
                    view.showLoadingNext("", view.getLoadingView().mResAlertSuccessImg);
                    Cache.saveCached(activity, "uid", object.optString("app_uid"), "open_id", object.optString("open_id"), "access_token",
                            object.optString("access_token"), "name", UserInfo.getInstance().mName, "info", object.optString("info"));
                    // The token lifetime is cached as an int under "access_token_expired", and
                    // FAKEID_SUCCESS is then reported to the view.
                    Cache.saveIntCached(activity, "access_token_expired", object.optInt("expired"));
                    view.setResultCode(SDKConfig.FAKEID_SUCCESS);
                }
            }
        }, new MsdkFastSignup.FailCallback() {
            @Override
            public void onFail(JSONObject data) {
                // Every failure ends the flow with FAKEID_FAIL. The server's error_code and
                // message are passed back as extras, and no retry is offered.
                view.showLoadingNext("", view.getLoadingView().mResAlertFailImg);
                Intent intent = new Intent();
                intent.putExtra("error_code", data.optInt("error_code"));
                intent.putExtra("message", data.optString("message"));
                view.setResultData(SDKConfig.FAKEID_FAIL, intent);
            }
        });
    }

    /**
     * Rebuilds the upload files, then submits them with the name, an optional email, the phone,
     * the cached position, the app uid and the app user info. Success caches the account and
     * finishes the activity. Failure reuses the counter-based rebind gate and the per-code
     * handling seen in signUp.
     */
    @Override
    public void oneKeySignup(final String phone, final String name) {
        prepareFaceImages();
        String email = null;
        // The email is taken from the app user info JSON and dropped unless isEmail accepts it.
        // Malformed JSON is logged and leaves the email null, so the sign-up continues without
        // one.
        try {
            email = new JSONObject(UserInfo.getInstance().mUserInfo).optString("email");
            if (!SuperIDUtils.isEmail(email))
                email = null;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        new MsdkOneKeySignup(activity, uploadFiles, UserInfo.getInstance().mAppToken, name, email, phone, Cache.getCached(activity,
                SDKConfig.KEY_POSITION), UserInfo.getInstance().mAppUid, UserInfo.getInstance().mUserInfo, new MsdkOneKeySignup.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                view.showLoadingNext("", view.getLoadingView().mResAlertSuccessImg);
                // All account fields are read from the response's data object. The cached phone is
                // UserInfo's mAppPhone, not the phone argument.
                JSONObject tempdata = data.optJSONObject("data");
                Cache.saveCached(activity, "uid", tempdata.optString("app_uid"), "open_id", tempdata.optString("open_id"), "access_token",
                        tempdata.optString("access_token"), "server_request_token", tempdata.optString("server_request_token"), "phone",
                        UserInfo.getInstance().mAppPhone, "name", UserInfo.getInstance().mName, "info", tempdata.optString("info"), "face",
                        tempdata.optString("face"));
                Cache.saveIntCached(activity, "access_token_expired", tempdata.optInt("expired"));
                // The business flag is read from the SuperID singleton here, while login reads it
                // from the view. Only a value other than "true" writes the token to storage.
                if (!SuperID.getInstance().getIsbusiness().equals("true"))
                    SuperIDUtils.writeSth(SDKConfig.STORAGE_FILENAME, tempdata.optString("access_token"));
                Intent intent = new Intent();
                intent.putExtra("openid", Cache.getCached(activity, "open_id"));
                intent.putExtra("superiddata", tempdata.optString("info"));
                intent.putExtra("phone", phone);
                intent.putExtra("server_request_token", tempdata.optString("server_request_token"));
                // The activity is finished right after the LOGINSUCCESS result is handed to the
                // view.
                view.setResultData(SDKConfig.LOGINSUCCESS, intent);
                activity.finish();
            }
        }, new MsdkOneKeySignup.FailCallback() {
            @Override
            public void onFail(JSONObject data) {
                int failCode = data.optInt("error_code");
                // The same gate as in signUp: at a count of 2, any failure except a phone code or
                // liveness error diverts to the rebind guide and resets the count.
                if (faceRebundleTime == 2 && failCode != SDKConfig.PHONECODE_ERROR && failCode != SDKConfig.HACK_DETECT_ERROR) {
                    rebindPhone = phone;
                    faceRebundleTime = 0;
                    view.hideLoading(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.showGuideRebind(rebindPhone);
                        }
                    }, 500);
                } else
                    switch (failCode) {
                        // Increments the counter, stores the phone in phoneString and restarts
                        // detection through the local rescan prompt.
                        case SDKConfig.COMPAREFACE_FAIL:
                            mEAnalytics.addEvent("407");
                            faceRebundleTime++;
                            phoneString = phone;
                            showRescanPrompt();
                            break;
                        case SDKConfig.APPTOKEN_EXPIRED:
                            mEAnalytics.addEvent("406");
                            // 需要重新申请appToken
                            if (!activity.isFinishing()) {
                                view.hideLoading(false);
                                showMessageDialog(new CallBack() {
                                    @Override
                                    public void onOK() {
                                        // On a new token, oneKeySignup runs again before the
                                        // loading view is shown. It calls prepareFaceImages again,
                                        // so the avatar is re-cropped from face.bin.
                                        SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                                            @Override
                                            public void onSuccess(String val) {
                                                UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                                                oneKeySignup(phone, name);
                                                view.showLoading("");
                                            }
                                        }, retryAgain(this));
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                            }
                            break;
                        // The dialog's OK only hides the container and restarts detection. It logs
                        // no event and does not re-enable the login widgets.
                        case SDKConfig.MISSING_USERFACE:
                            mEAnalytics.addEvent("404");
                            // 用户人脸没提交，alert提示
                            faceRebundleTime++;
                            if (!activity.isFinishing()) {
                                view.hideLoading(false);
                                AlertDialogUtil.showSigleButtonDialog(activity,
                                        MResource.getStringId(activity, "superid_tips_missingface"),
                                        MResource.getStringId(activity, "superid_tips_bundlemissingfaceoperate"),
                                        new AlertDialogUtil.OnClickOKListener() {
                                            @Override
                                            public void onClickOK() {
                                                view.getViewContain().setVisibility(View.GONE);
                                                view.viewFaceDetection();
                                            }
                                        });
                            }
                            break;
                        // Same dialog as in signUp, but its OK sets result code 117 instead of
                        // SUPERIDUID_EXIST.
                        case SDKConfig.SUPERIDUID_EXIST:
                            mEAnalytics.addEvent("411");
                            // 企业用户id重复
                            if (!activity.isFinishing()) {
                                view.hideLoading(false);
                                AlertDialogUtil.showSigleButtonDialog(activity,
                                        MResource.getStringId(activity, "superid_tips_idexist"),
                                        MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                            @Override
                                            public void onClickOK() {
                                                mEAnalytics.addEvent("317");
                                                view.setResultCode(117);
                                            }
                                        });
                            }
                            break;
                        case 1016:
                            mEAnalytics.addEvent("409");
                            view.setResultCode(117);
                            break;
                        case SDKConfig.ONFREEZEACCOUNT:
                            mEAnalytics.addEvent("402");
                            // 当前账号被冻结，提示从哪儿解冻
                            view.hideLoading(false);
                            view.showGuideLock(phone);
                            break;
                        case SDKConfig.ONTHAWACCOUNT:
                            mEAnalytics.addEvent("403");
                            AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_auditing"),
                                    MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                        @Override
                                        public void onClickOK() {
                                            mEAnalytics.addEvent("305");
                                            // 应用审核中，提示退回上一界面
                                            view.setResultCode(SDKConfig.ONTHAW_ACCOUNT);
                                        }
                                    });
                            break;
                        // A permission error falls back to an authorization query by phone.
                        // isUserAuth then routes to login, signUp or the register or login view
                        // according to the server's answer.
                        case SDKConfig.PERMISSION_DENIED:
                            isUserAuth(phone, null);
                            break;
                        case SDKConfig.MISSING_ACTIVEFACE:
                            mEAnalytics.addEvent("404");
                            faceRebundleTime++;
                            showRescanPrompt();
                            break;
                        // A liveness failure leaves the counter unchanged and restarts plain face
                        // detection after 500 ms.
                        case SDKConfig.HACK_DETECT_ERROR:
                            mEAnalytics.addEvent("414");
                            view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_need_hack_detect")),
                                    view.getLoadingView().mResAlertFailImg);
                            view.hideLoading(true);
                            phoneString = phone;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        view.getViewContain().setVisibility(View.GONE);
                                        view.viewFaceDetection();
                                    }
                                }
                            }, 500);
                            break;
                        // Unknown codes here log no analytics event. OK reruns oneKeySignup and
                        // then shows the loading view, and Cancel does nothing.
                        default:
                            // 未知错误，提示重试
                            if (!activity.isFinishing()) {
                                view.hideLoading(false);
                                showMessageDialog(new CallBack() {
                                    @Override
                                    public void onOK() {
                                        oneKeySignup(phone, name);
                                        view.showLoading("");
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                            }
                            break;
                    }
            }

            // Unlike signUp's prompt, this one neither stores tempPhone nor re-enables the login
            // widgets before detection restarts.
            private void showRescanPrompt() {
                if (!activity.isFinishing()) {
                    view.showLoadingNext(activity.getResources().getString(MResource.getStringId(activity, "superid_tips_rescan")), view
                            .getLoadingView().mResAlertFailImg);
                    view.hideLoading(true);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                view.getViewContain().setVisibility(View.GONE);
                                view.viewFaceDetection();
                            }
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Crops the captured face.bin according to isLand and saves it at quality 80 under the name
     * "faceImg". It then maps the raw capture and that crop into a new uploadFiles map. The source
     * bitmap is recycled once the crop has been saved.
     */
    private void prepareFaceImages() {
        Bitmap faceBitmap = SuperIDUtils.getBitmapByPath(activity, SDKConfig.TEMP_PATH + "/face.bin");
        if (isLand)
            SuperIDUtils.saveBitmap(SuperIDUtils.clipLandFaceAvatar(activity, faceBitmap), "faceImg", 80);
        else
            SuperIDUtils.saveBitmap(SuperIDUtils.clipFaceAvatar(activity, faceBitmap), "faceImg", 80);
        // Points at TEMP_PATH/faceImg.JPEG, the name given to saveBitmap plus the .JPEG extension.
        // The avatar upload depends on the saved file having that exact name.
        File avatar = new File(SDKConfig.TEMP_PATH + "/" + "faceImg.JPEG");
        // The source bitmap is recycled only after the crop has been saved, and it is not used
        // again in this method.
        faceBitmap.recycle();
        uploadFiles = new HashMap<String, File>();
        uploadFiles.put("face", view.getFile());
        uploadFiles.put("avatar", avatar);
    }

    /**
     * Submits the face for unfreezing the phone's account. On success it shows the submitted text
     * and sets THAWSUBMIT_SUCCESS after 300 ms. Failures get a token retry, a missing-face rescan,
     * a liveness redetect or a generic retry.
     */
    @Override
    public void thawAccount(final String phone) {
        new MsdkThawAccount(activity, view.getFile(), UserInfo.getInstance().mAppToken, phone, "none", Cache.getCached(activity, SDKConfig.KEY_POSITION), new
                MsdkThawAccount.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                mEAnalytics.addEvent("195");
                view.showLoadingNext(activity.getResources().getString(MResource.getStringId(activity, "superid_tips_unfreezesubmit")),
                        view.getLoadingView().mResAlertSuccessImg);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setResultCode(SDKConfig.THAWSUBMIT_SUCCESS);
                    }
                }, 300);
            }
        }, new MsdkThawAccount.FailCallback() {
            @Override
            public void onFail(JSONObject data) {
                // This flow has no failure counter and no rebind gate; every failure goes straight
                // to the switch on error_code.
                switch (data.optInt("error_code")) {
                    case SDKConfig.APPTOKEN_EXPIRED:
                        mEAnalytics.addEvent("406");
                        // 需要重新申请appToken
                        view.hideLoading(false);
                        if (!activity.isFinishing()) {
                            showMessageDialog(new CallBack() {
                                @Override
                                public void onOK() {
                                    view.showLoading("");
                                    SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                                        @Override
                                        public void onSuccess(String val) {
                                            UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                                            thawAccount(phone);
                                        }
                                    }, retryAgain(this));
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                        break;
                    case SDKConfig.MISSING_USERFACE:
                        mEAnalytics.addEvent("404");
                        // 用户人脸没提交，alert提示
                        view.hideLoading(false);
                        AlertDialogUtil.showSigleButtonDialog(activity,
                                MResource.getStringId(activity, "superid_tips_missingface"),
                                MResource.getStringId(activity, "superid_tips_bundlemissingfaceoperate"),
                                new AlertDialogUtil.OnClickOKListener() {
                                    @Override
                                    public void onClickOK() {
                                        mEAnalytics.addEvent("306");
                                        view.getViewContain().setVisibility(View.GONE);
                                        view.viewFaceDetection();
                                    }
                                });
                        break;
                    // Code 1016 is passed through unchanged as the result code here, where login
                    // and the sign-up flows set 117.
                    case 1016:
                        mEAnalytics.addEvent("409");
                        view.setResultCode(1016);
                        break;
                    // A liveness failure restarts plain face detection after 500 ms, with the same
                    // delay used by the other flows.
                    case SDKConfig.HACK_DETECT_ERROR:
                        mEAnalytics.addEvent("414");
                        view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_need_hack_detect")),
                                view.getLoadingView().mResAlertFailImg);
                        view.hideLoading(true);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    view.getViewContain().setVisibility(View.GONE);
                                    view.viewFaceDetection();
                                }
                            }
                        }, 500);
                        break;
                    // OK shows the loading view and calls thawAccount(phone) again. Cancel only
                    // logs "304".
                    default:
                        mEAnalytics.addEvent("410");
                        // 未知错误，提示重试
                        view.hideLoading(false);
                        if (!activity.isFinishing()) {
                            showMessageDialog(new CallBack() {
                                @Override
                                public void onOK() {
                                    mEAnalytics.addEvent("303");
                                    view.showLoading("");
                                    thawAccount(phone);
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

    /**
     * Takes no parameter: it submits the number saved in rebindPhone, which the rebind-guide
     * branches of login, signUp and oneKeySignup set. On success a dialog ends the flow with
     * REQUESTREBUNDLE_SUCCESS.
     */
    @Override
    public void reBindAccount() {
        view.showLoading("");
        new MsdkRebundleAccount(activity, view.getFile(), UserInfo.getInstance().mAppToken, rebindPhone, "none", Cache.getCached(activity,
                SDKConfig.KEY_POSITION), new MsdkRebundleAccount.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                mEAnalytics.addEvent("196");
                // On success the resource id is read from the top level of the response. The
                // failure callback reads it from the data object instead.
                mEAnalytics.addResourceid(object.optString("resource_id"));
                if (!activity.isFinishing()) {
                    view.hideLoading(false);
                    AlertDialogUtil.showSigleButtonDialog(activity,
                            MResource.getStringId(activity, "superid_tips_rebundleapplication"),
                            MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                @Override
                                public void onClickOK() {
                                    mEAnalytics.addEvent("307");
                                    view.setResultCode(SDKConfig.REQUESTREBUNDLE_SUCCESS);
                                }
                            });
                }
            }
        }, new MsdkRebundleAccount.FailCallback() {
            @Override
            public void onFail(JSONObject data) {
                if (data.optJSONObject("data") != null && data.optJSONObject("data").optString("resource_id") != null) {
                    mEAnalytics.addResourceid(data.optJSONObject("data").optString("resource_id"));
                }
                // The finishing check comes after the analytics call and guards the whole switch,
                // so none of the cases below rechecks it.
                if (activity.isFinishing()) {
                    return;
                }
                view.hideLoading(false);
                switch (data.optInt("error_code")) {
                    case SDKConfig.MISSING_USERFACE:
                        mEAnalytics.addEvent("404");
                        // 用户人脸没提交，alert提示
                        AlertDialogUtil.showSigleButtonDialog(activity,
                                MResource.getStringId(activity, "superid_tips_missingface"),
                                MResource.getStringId(activity, "superid_tips_bundlemissingfaceoperate"),
                                new AlertDialogUtil.OnClickOKListener() {
                                    @Override
                                    public void onClickOK() {
                                        mEAnalytics.addEvent("306");
                                        view.getViewContain().setVisibility(View.GONE);
                                        view.viewFaceDetection();
                                    }
                                });
                        break;
                    // When a rebind request already exists for this user, the dialog's OK ends the
                    // flow with REQUESTREBUNDLE_FAIL.
                    case SDKConfig.HASREQUESTREBUNDLE:
                        mEAnalytics.addEvent("412");
                        // 当前用户已经申请重新绑定
                        AlertDialogUtil.showSigleButtonDialog(activity,
                                MResource.getStringId(activity, "superid_tips_rebundling"),
                                MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                                    @Override
                                    public void onClickOK() {
                                        mEAnalytics.addEvent("308");
                                        view.setResultCode(SDKConfig.REQUESTREBUNDLE_FAIL);
                                    }
                                });
                        break;
                    // A liveness failure restarts face detection after 500 ms, and the finishing
                    // state is checked again inside the delayed task.
                    case SDKConfig.HACK_DETECT_ERROR:
                        mEAnalytics.addEvent("414");
                        view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_need_hack_detect")),
                                view.getLoadingView().mResAlertFailImg);
                        view.hideLoading(true);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    view.getViewContain().setVisibility(View.GONE);
                                    view.viewFaceDetection();
                                }
                            }
                        }, 500);
                        break;
                    // OK calls reBindAccount again, which shows its own loading view and reuses
                    // rebindPhone.
                    default:
                        mEAnalytics.addEvent("410");
                        // 未知错误，提示重试
                        showMessageDialog(new CallBack() {
                            @Override
                            public void onOK() {
                                mEAnalytics.addEvent("303");
                                reBindAccount();
                            }

                            @Override
                            public void onCancel() {
                                mEAnalytics.addEvent("304");
                            }
                        });
                        break;
                }

            }
        });
    }

    /**
     * 查询用户的授权状态，并按结果转入登录、注册或活体检测
     *
     * @param facePhoneNumber 手机号，按facesign查询时为null
     * @param facesign        为null时按手机号查询
     */
    public void isUserAuth(final String facePhoneNumber, final String facesign) {
        // The server answers with an action code. phoneString is resolved first, because each
        // route below reads it.
        new MsdkAuthorized(activity, UserInfo.getInstance().mAppToken, facePhoneNumber, facesign, new MsdkAuthorized.SuccessCallback() {
            @Override
            public void onSuccess(int action) {
                if (activity.isFinishing()) {
                    return;
                }
                // With no facesign, the phone argument is used. Otherwise the phone comes from the
                // cached "phonefromtoken" value, and analytics records that it came from a token.
                if (facesign == null) {
                    phoneString = facePhoneNumber;
                } else {
                    phoneString = Cache.getCached(activity, "phonefromtoken");
                    mEAnalytics.addIsPhoneFromToken(1);
                }
                switch (action) {
                    // An authorized user goes to login. An unauthorized one goes to signUp with
                    // the app token as the token. A user who does not exist goes to liveness
                    // detection under the LETV sign-up action, or to the register or login view
                    // otherwise. Any other action code does nothing, and the loading view stays
                    // up.
                    case SDKConfig.ISAUTHORIZED:
                        login(phoneString);
                        break;
                    case SDKConfig.NOAUTHORIZED:
                        signUp(phoneString, UserInfo.getInstance().mAppToken);
                        break;
                    case SDKConfig.USERNOTEXIST:
                        if (view.getCurrentAction() == SDKConfig.INTENT_ACTION_LETV_SIGNUP) {
                            retryHackDetect();
                        } else {
                            showRegistOrLoginView();
                        }
                        break;
                }
            }

            // After 800 ms a known phone opens the registration view with that number filled in.
            // An empty or null phone instead deletes the stored file at TEMP_PATH plus
            // STORAGE_FILENAME and the cached "phonefromtoken", then shows the login view.
            private void showRegistOrLoginView() {
                view.hideLoading(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (phoneString != null && !phoneString.equals("")) {
                            view.showRegistView(phoneString);
                        } else {
                            SuperIDUtils.delete(new File(SDKConfig.TEMP_PATH + SDKConfig.STORAGE_FILENAME));
                            Cache.deleCached(activity.getApplicationContext(), "phonefromtoken");
                            view.showLoginView();
                        }
                    }
                }, 800);
            }
        }, new MsdkAuthorized.FailCallback() {
            @Override
            public void onFail(int errorCode) {
                // The loading view is hidden before the finishing check, so it is removed even
                // when the rest of the handler is skipped.
                view.hideLoading(false);
                if (activity.isFinishing()) {
                    return;
                }
                if (facesign == null) {
                    phoneString = facePhoneNumber;
                } else {
                    phoneString = Cache.getCached(activity, "phonefromtoken");
                }
                switch (errorCode) {
                    // After a fresh token is cached, the query is repeated in its original mode:
                    // by facesign when one was given, otherwise by the phone now held in
                    // phoneString.
                    case SDKConfig.APPTOKEN_EXPIRED:
                        mEAnalytics.addEvent("406");
                        // 需要重新申请appToken
                        showMessageDialog(new CallBack() {
                            @Override
                            public void onOK() {
                                SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                                    @Override
                                    public void onSuccess(String val) {
                                        UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                                        if (facesign != null) {
                                            isUserAuth(null, facesign);
                                        } else {
                                            isUserAuth(phoneString, null);
                                        }
                                    }
                                }, retryAgain(this));
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        break;
                    // Same mapping as in the other flows: event "409" and result code 117.
                    case 1016:
                        mEAnalytics.addEvent("409");
                        view.setResultCode(117);
                        break;
                    // The retry repeats the query in its original mode, after showing the loading
                    // view and logging "303".
                    default:
                        mEAnalytics.addEvent("410");
                        // 未知错误，提示重试
                        if (!activity.isFinishing()) {
                            showMessageDialog(new CallBack() {
                                @Override
                                public void onOK() {
                                    mEAnalytics.addEvent("303");
                                    view.showLoading("");
                                    if (facesign != null) {
                                        isUserAuth(null, facesign);
                                    } else {
                                        isUserAuth(phoneString, null);
                                    }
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

    /**
     * Sends only the face file for a liveness check. On success under the LETV sign-up action it
     * returns LETV_FACE_CALLBACK with phoneString; for any other action it does nothing. A
     * liveness failure calls view.reDetect after 500 ms, and other errors offer a retry.
     */
    private void retryHackDetect() {
        new MsdkHackDetect(activity, view.getFile(), UserInfo.getInstance().mAppToken, new MsdkHackDetect.SuccessCallback() {
            @Override
            public void onSuccess() {
                switch (view.getCurrentAction()) {
                    case SDKConfig.INTENT_ACTION_LETV_SIGNUP:
                        Intent intent = new Intent();
                        intent.putExtra("phone", phoneString);
                        view.setResultData(SDKConfig.LETV_FACE_CALLBACK, intent);
                        break;
                }
            }
        }, new MsdkHackDetect.FailCallback() {
            @Override
            public void onFail(JSONObject data) {
                switch (data.optInt("error_code")) {
                    case SDKConfig.HACK_DETECT_ERROR:
                        mEAnalytics.addEvent("414");
                        view.showLoadingNext(activity.getString(MResource.getStringId(activity, "superid_need_hack_detect")),
                                view.getLoadingView().mResAlertFailImg);
                        view.hideLoading(true);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    view.reDetect();
                                }
                            }
                        }, 500);
                        break;
                    default:
                        mEAnalytics.addEvent("410");
                        if (!activity.isFinishing()) {
                            showMessageDialog(new CallBack() {

                                // The retry calls retryHackDetect directly, without showing a
                                // loading view or logging "303".
                                @Override
                                public void onOK() {
                                    retryHackDetect();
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

    /**
     * Forwards the new action to the listener only when one is registered.
     */
    private void setAction(int action) {
        if (actionChangeCallBack != null) {
            actionChangeCallBack.actionChange(action);
        }
    }

    public void setActionChangeCallBack(ActionChangeCallBack actionChangeCallBack) {
        this.actionChangeCallBack = actionChangeCallBack;
    }

    /**
     * Implemented by the owner of the flow. It receives INTENT_ACTION_BUNDLE after a
     * not-authorized login and INTENT_ACTION_BUNDLERESCAN after a missing face during sign-up.
     */
    public interface ActionChangeCallBack {
        void actionChange(int action);
    }

    /**
     * Returns the phone last stored by a failure or rescan handler, or "" if none has run yet.
     */
    public String getmSEdTempPhone() {
        return tempPhone;
    }

    /**
     * Lets the caller reset or preset the failure counter. A value of 2 sends the next failure
     * that passes the gate's exemptions to the rebind guide.
     */
    public void setmFaceRebundleTime(int mFaceRebundleTime) {
        this.faceRebundleTime = mFaceRebundleTime;
    }

    /**
     * True once a signUp success has launched Aty_Auth.
     */
    public boolean ismIsJumpToAuth() {
        return jumpToAuth;
    }

    public void setmSEdTempPhone(String tempPhone) {
        this.tempPhone = tempPhone;
    }

    public String getPhoneString() {
        return phoneString;
    }

    /**
     * isUserAuth overwrites this value on every answer it receives, and the sign-up failure
     * branches overwrite it too.
     */
    public void setPhoneString(String phoneString) {
        this.phoneString = phoneString;
    }
}
