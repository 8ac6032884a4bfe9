/*
 * Coordinates a face detection screen. initTitle picks the flow, sets the title, fetches an app
 * token when none is held, and then shows a guide or starts detection. Each detected face reaches
 * faceCallBack, which waits 500 ms and routes on actionState to login, bundle, verify, sign-up or
 * rebind work. That work is delegated to SuperIDAccountManager and FaceDetectVerifyInteractor.
 * actionState is set by initTitle, update, the manager's actionChange callback and faceCallBack
 * itself. One Handler runs the delayed tasks and the fake-id countdown. Network failures show a
 * retry/back dialog, and back reports NETWORKFAIL to the view.
 */
package com.fendetia.facesdk.presenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.AlertDialogUtil;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;
import com.fendetia.facesdk.net.MsdkGetAuthCode;
import com.fendetia.facesdk.presenter.facedetect.FaceDetectVerifyInteractor;
import com.fendetia.facesdk.presenter.facedetect.SuperIDAccountManager;

public class FaceDetectPresenter implements SuperIDAccountManager.ActionChangeCallBack{
    /**
     * Built from the application context and passed to both collaborators, so all three add events
     * through the same object.
     */
    public ExperientialAnalytics mEAnalytics;
    private Activity activity;
    /**
     * Selects the faceCallBack branch; a value with no matching case is ignored there.
     */
    private int actionState;
    private FaceDetectMvpView mvpView;
    SuperIDAccountManager accountManager;
    /**
     * Read only by faceCallBack and null until saveInfo has been called.
     */
    private String savedPhone,savedToken;
    FaceDetectVerifyInteractor verifyInteractor;
    /**
     * Seconds left on the fake-id timer; mHandler lowers it by one per message until it reaches 0.
     */
    int fakeIdCountdown = 3;


    /**
     * Registers itself with the account manager so the manager can switch actionState through
     * actionChange during its own flows.
     */
    public FaceDetectPresenter(FaceDetectMvpView mvpView, Activity activity){
        this.mvpView = mvpView;
        this.activity = activity;

        mEAnalytics = ExperientialAnalytics.getAnalyticsInstance(activity.getApplicationContext());
        accountManager = new SuperIDAccountManager(mvpView,activity,mEAnalytics);
        accountManager.setActionChangeCallBack(this);
        verifyInteractor = new FaceDetectVerifyInteractor(mvpView,activity,mEAnalytics);
    }

    /**
     * Sets the flow directly, with no title, analytics or token step, unlike initTitle.
     */
    public void update(int action){
        actionState = action;
    }

    public void saveInfo(String phone,String token){
        savedPhone = phone;
        // case 10 passes both values to signUp.
        savedToken = token;
    }

    /**
     * Stops the fake-id countdown by dropping the pending what-0 messages before they fire.
     */
    public void removeMessage(){
        mHandler.removeMessages(0);
    }

    /**
     * Runs 500 ms after detection and skips all work if the activity is finishing by then. Login
     * and LETV signup try several sources in order: the host app's phone, a phone typed earlier,
     * the cached phone, and then the stored token file. The last two are skipped in business mode.
     * When none is present, the login view opens after 800 ms with the cached phone filled in.
     */
    public void faceCallBack(){
        /**
         * 人脸检测成功，进行各种判断
         */
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                switch (actionState) {
                    case SDKConfig.INTENT_ACTION_LOGIN:
                        if (!mvpView.isPhoneNull()) {
                            isUserAuth(UserInfo.getInstance().mAppPhone,null);
                        }else {
                            //如果未进行登入体验或者缓存无法获取accesstoken)需要人工输入
                            if (!accountManager.getmSEdTempPhone().equals("")) {
                                // The typed phone is used once and then cleared, so a later
                                // detection falls through to the cache.
                                isUserAuth(accountManager.getmSEdTempPhone(),null);
                                accountManager.setmSEdTempPhone("");
                            } else if (!Cache.getCached(activity, "phone").equals("")
                                    && !mvpView.getIsBusiness().equals("true")) {
                                isUserAuth(Cache.getCached(activity, "phone"),null);
                            } else if (!SuperIDUtils.readSth(SDKConfig.STORAGE_FILENAME).equals("")
                                    && !mvpView.getIsBusiness().equals("true")) {
                                // Only the stored token is passed; with no phone known, the phone
                                // argument is null.
                                isUserAuth(null,SuperIDUtils.readSth(SDKConfig.STORAGE_FILENAME));
                            } else {
                                mvpView.hideLoading(false);
                                // The delayed task checks isFinishing again because the activity
                                // can close during the 800 ms.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run () {
                                        if (!activity.isFinishing()) {
                                            mvpView.getLoginView().edphoneSetText(Cache.getCached(activity, "phone"));
                                            mvpView.showLoginView();
                                        }
                                    }
                                }, 800);
                            }
                        }
                        break;
                    case SDKConfig.INTENT_ACTION_BUNDLE:
                        if (!mvpView.isPhoneNull()) {
                            isUserAuth(UserInfo.getInstance().mAppPhone,null);
                        }else {
                            //如果未进行登入体验或者缓存无法获取accesstoken)需要人工输入
                            mvpView.hideLoading(false);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run () {
                                    if (!activity.isFinishing()) {
                                        mvpView.getLoginView().edphoneSetText(Cache.getCached(activity,"phone"));
                                        // After the user types a phone, the next detection runs
                                        // the login branch instead of bundle.
                                        actionState = SDKConfig.INTENT_ACTION_LOGIN;
                                        mvpView.showLoginView();
                                    }
                                }
                            }, 800);
                        }
                        break;
                    case SDKConfig.INTENT_ACTION_VERIFY:
                        // Verify needs a cached access token; without one the view gets
                        // USERNOTLOGIN and nothing is sent.
                        if (!Cache.getCached(activity, "access_token").equals("")) {
                            verify();
                        }else {
                            mvpView.setResultCode(SDKConfig.USERNOTLOGIN);
                        }
                        break;
                    case SDKConfig.INTENT_ACTION_THAWACCOUNT:
                        thawAccount(mvpView.getUnfreezePhone());
                        break;
                    case SDKConfig.INTENT_ACTION_BUNDLERESCAN:
                        // Rescan signs up with the phone the account manager holds and the current
                        // app token.
                        signUp(accountManager.getPhoneString(), UserInfo.getInstance().mAppToken);
                        break;
                    case SDKConfig.INTENT_ACTION_REBUNDLEACCOUNT:
                        requestRebundleAccount();
                        break;
                    case SDKConfig.INTENT_ACTION_FAKEID:
                        fastSignUp(UserInfo.getInstance().mAppPhone);
                        break;
                    case SDKConfig.INTENT_ACTION_HACK_DETECT:
                        signUp(savedPhone,savedToken);
                        break;
                    case SDKConfig.INTENT_ACTION_ONEKEY_SIGNUP:
                        // One-key signup uses the host app's phone and name, which initTitle
                        // checked as non-empty before choosing this flow.
                        oneKeySignup(UserInfo.getInstance().mAppPhone, UserInfo.getInstance().mName);
                        break;
                    case SDKConfig.INTENT_ACTION_LETV_SIGNUP:
                        if (!mvpView.isPhoneNull()) {
                            isUserAuth(UserInfo.getInstance().mAppPhone,null);
                        }else {
                                if (!accountManager.getmSEdTempPhone().equals("")) {
                                    isUserAuth(accountManager.getmSEdTempPhone(),null);
                                    accountManager.setmSEdTempPhone("");
                                } else if (!Cache.getCached(activity, "phone").equals("")
                                        && !mvpView.getIsBusiness().equals("true")) {
                                    isUserAuth(Cache.getCached(activity, "phone"),null);
                                } else if (!SuperIDUtils.readSth(SDKConfig.STORAGE_FILENAME).equals("")
                                        && !mvpView.getIsBusiness().equals("true")) {
                                    isUserAuth(null,SuperIDUtils.readSth(SDKConfig.STORAGE_FILENAME));
                                } else {
                                mvpView.hideLoading(false);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run () {
                                        if (!activity.isFinishing()) {
                                            mvpView.getLoginView().edphoneSetText(Cache.getCached(activity, "phone"));
                                            mvpView.showLoginView();
                                        }
                                    }
                                }, 800);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }, 500);
    }

    /**
     * Shared by the countdown and all delayed tasks. Because it is created while the presenter is
     * constructed, it binds to that thread's Looper. With fakeIdCountdown at 3, the messages show
     * 2, 1 and 0, one second apart, and then stop.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    if (fakeIdCountdown > 0) {
                        fakeIdCountdown--;
                        mvpView.showFakeIdTimer(fakeIdCountdown);
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage also see the message, and the base
            // Handler does nothing with it.
            return false;
        }
    });

    /**
     * Records the flow, logs its analytics event and sets the title. For login, if the app has the
     * onekeySignup right and both the app phone and name are set, the flow becomes one-key signup
     * while the title stays login. Fake id also shows 3 and starts the countdown. An unknown
     * action logs an error and finishes the view before the token step. Otherwise the method
     * fetches an app token when none is held, or goes straight to initStart.
     */
    public void initTitle(int action){
        actionState = action;
        if (actionState == SDKConfig.INTENT_ACTION_LOGIN) {
            mEAnalytics.addEvent("193");
            mvpView.setTitleText(MResource.getStringId(activity, "superid_title_login"));
            if (SuperIDUtils.appActionRight(activity,"onekeySignup")) {
                if (!TextUtils.isEmpty(UserInfo.getInstance().mAppPhone) && !TextUtils.isEmpty(UserInfo.getInstance().mName)) {
                    actionState = SDKConfig.INTENT_ACTION_ONEKEY_SIGNUP;
                }
            }
        } else if (actionState == SDKConfig.INTENT_ACTION_BUNDLE) {
            mEAnalytics.addEvent("192");
            mvpView.setTitleText(MResource.getStringId(activity, "superid_title_bundle"));
        } else if (actionState == SDKConfig.INTENT_ACTION_VERIFY) {
            mEAnalytics.addEvent("191");
            mvpView.setTitleText(MResource.getStringId(activity, "superid_title_verify"));
        } else if (actionState == SDKConfig.INTENT_ACTION_LETV_SIGNUP) {
            mEAnalytics.addEvent("193");
            mvpView.setTitleText(MResource.getStringId(activity, "superid_title_login"));
        }else if (actionState == SDKConfig.INTENT_ACTION_FAKEID) {
            mvpView.setTitleText(MResource.getStringId(activity, "superid_title_fakeid"));
            mvpView.showFakeIdTimer(3);
            mHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            DebugMode.error(activity.getResources().getString(MResource.getStringId(activity, "superid_tips_actionnull")));
            mvpView.finish();
            return;
        }
        if (UserInfo.getInstance().mAppToken.equals("")){
            requestAppToken();
        } else{
            initStart();
        }
    }

    /**
     * 初始化tooken
     */
    public void requestAppToken() {
        // On success the indicator is hidden and initStart runs after 800 ms. On failure the retry
        // dialog is shown, and retry calls this method again.
        mvpView.showLoading(activity.getResources().getString(MResource.getStringId(activity, "superid_tips_init")));
        SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
            @Override
            public void onSuccess(String result) {
                mvpView.hideLoading(false);
                // The callback's string is ignored; the fresh token is read back from the
                // app_token cache entry.
                UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initStart();
                    }
                }, 800);
            }
        }, new SuperID.FailCallback() {
            @Override
            public void onFail() {
                mEAnalytics.addEvent("410");
                mvpView.hideLoading(false);
                showNetErrorDialog(new CallBack() {
                    @Override
                    public void onOK() {
                        requestAppToken();
                    }

                    @Override
                    public void onCancel() {
                        // Besides this event, showNetErrorDialog has already set NETWORKFAIL on
                        // the view.
                        mEAnalytics.addEvent("304");
                    }
                });
            }
        });
    }

    /**
     * 初始化内容
     */
    public void initStart(){
        // Fake id has its own guide. Otherwise detection starts directly only when the cached
        // isfirststep is "no"; any other value shows the start guide and stores "yes".
        if (actionState == SDKConfig.INTENT_ACTION_FAKEID) {
            mvpView.showGuideFakeId();
        } else if (Cache.getCached(activity, "isfirststep").equals("no")) {
            mvpView.viewFaceDetection();
        } else {
            mvpView.showGuideStart();
            Cache.saveCached(activity, "isfirststep", "yes");
        }
    }
    public void fastSignUp(final String phone){
        accountManager.fastSignUp(phone);
    }

    /**
     * Updates the register view's SMS button before the request, then asks the server to send a
     * code to the phone with the current app token. On success the returned code length is not
     * used, and the view moves to code entry.
     */
    public void getAuthCode(final String phone) {
        mvpView.getRegisterView().requestCode();
        mvpView.getRegisterView().setSMSBtnStarTime();
        new MsdkGetAuthCode(activity, UserInfo.getInstance().mAppToken, phone, new MsdkGetAuthCode.SuccessCallback() {
            @Override
            public void onSuccess(int authCodeLength) {
                mvpView.getRegisterView().setSMSNetStarTime();
                mEAnalytics.addEvent("106");
                mvpView.identifyCode();
            }
        }, new MsdkGetAuthCode.FailCallback() {
            @Override
            public void onFail(int code) {
                if (activity.isFinishing()) {
                    return;
                }
                switch (code) {
                    // On 1006, a new app token is fetched and the code request is repeated. If
                    // that fetch fails, the network error dialog offers the code request again.
                    case SDKConfig.APPTOKEN_EXPIRED:
                        mEAnalytics.addEvent("406");
                        SuperID.requestApptoken(activity, new SuperID.SuccessCallback() {
                            @Override
                            public void onSuccess(String result) {
                                UserInfo.getInstance().mAppToken = Cache.getCached(activity, "app_token");
                                getAuthCode(phone);
                            }
                        }, new SuperID.FailCallback() {
                            @Override
                            public void onFail() {
                                showNetErrorDialog(new CallBack() {
                                    @Override
                                    public void onOK() {
                                        getAuthCode(phone);
                                    }
                                    @Override
                                    public void onCancel() {
                                    }
                                });
                            }
                        });
                        break;
                    // Over the limit, a single-button dialog is shown, and its OK reports
                    // PHONECODEOVERLIMIT to the view.
                    case SDKConfig.CODE_OVERLIMIT:
                        AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_codeoverlimit"), MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                            @Override
                            public void onClickOK() {
                                mEAnalytics.addEvent("311");
                                mvpView.setResultCode(SDKConfig.PHONECODEOVERLIMIT);
                            }
                        });
                        break;
                    // A frozen account hides loading and shows the lock guide for that phone,
                    // without changing the result.
                    case SDKConfig.ONFREEZEACCOUNT:
                        mEAnalytics.addEvent("402");
                        mvpView.hideLoading(false);
                        mvpView.showGuideLock(phone);
                        break;
                    // Error 1016 reports result 117, the same code AuthPresenter finishes with for
                    // this error.
                    case 1016:
                        mEAnalytics.addEvent("409");
                        mvpView.setResultCode(117);
                        break;
                    // An account whose unfreeze is under review only gets an informational dialog;
                    // the flow stays open.
                    case SDKConfig.ONTHAWACCOUNT:
                        mEAnalytics.addEvent("403");
                        AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_auditing"), MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                            @Override
                            public void onClickOK() {
                                mEAnalytics.addEvent("305");
                            }
                        });
                        break;
                    default:
                        mEAnalytics.addEvent("410");
                            // Any other failure offers a retry of this request; back leaves
                            // NETWORKFAIL as the view's result.
                            showNetErrorDialog(new CallBack() {
                                @Override
                                public void onOK() {
                                    mEAnalytics.addEvent("303");
                                    getAuthCode(phone);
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
     * 请求重新绑定开始
     */
    public void requestRebundleAccount(){
        // Runs the rebind flow through the account manager; faceCallBack calls it for the rebind
        // action.
        accountManager.reBindAccount();
    }

    public void thawAccount(String phone){
        accountManager.thawAccount(phone);
    }

    public void login(String account){
        accountManager.login(account);
    }

    public void signUp(String phone,String token){
        accountManager.signUp(phone,token);
    }

    public void oneKeySignup(String phone,String name){
        accountManager.oneKeySignup(phone,name);

    }

    /**
     * Exactly one of phone or acctoken is normally non-null; faceCallBack passes a phone, or only
     * the token read from the storage file.
     */
    public void isUserAuth(String phone,String acctoken){
       accountManager.isUserAuth(phone,acctoken);
    }

    /**
     * Verification runs entirely in the interactor; faceCallBack calls this only when an access
     * token is cached.
     */
    public void verify(){
        verifyInteractor.verify();
    }

    public void setmFaceRebundleTime(int rebundleTime){
        accountManager.setmFaceRebundleTime(rebundleTime);
    }
    public boolean ismIsJumpToAuth() {
        return accountManager.ismIsJumpToAuth();
    }

    /**
     * The new state takes effect at the next faceCallBack, not immediately.
     */
    @Override
    public void actionChange(int action) {
        actionState = action;
    }

    /**
     * Retry and back hooks for showNetErrorDialog.
     */
    public interface CallBack{
        void onOK();
        void onCancel();
    }
    /**
     * Nothing is shown while the activity is finishing, so neither hook runs then. Back sets
     * NETWORKFAIL on the view before onCancel, so every caller's back path reports that result.
     */
    private void showNetErrorDialog(final CallBack callBack){
        if (!activity.isFinishing()) {
            AlertDialogUtil.showMessageDialog(activity, MResource.getStringId(activity, "superid_tips_neterror"), MResource.getStringId(activity, "superid_action_retry"), MResource.getStringId(activity, "superid_action_back"), new AlertDialogUtil.OnClickOKListener() {
                @Override
                public void onClickOK() {
                    callBack.onOK();
                }
            }, new AlertDialogUtil.OnClickCancelListener() {
                @Override
                public void onClickCancel() {
                    mvpView.setResultCode(SDKConfig.NETWORKFAIL);
                    callBack.onCancel();
                }
            });
        }
    }
}
