/*
 * Runs the SDK's face-scan screen. It copies phone, uid, action and related extras from the
 * launching intent into the shared UserInfo singleton and into this activity's fields. It then
 * acts as the view of a FaceDetectPresenter, which calls back into the show methods to reveal
 * guide layouts (start, error, lock, rebind, fake face), a login popup and a register popup. The
 * button handlers hide a guide, wait, and then restart faceDetection() or pass input to the
 * presenter. currentAction is shared state: handlers that change it pass it to presenter.update
 * before the next scan, and every result path ends with setResult and finish.
 */
package com.fendetia.facesdk.aty;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.BtnEnableListener;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SAnimation;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.common.SuperIdFace;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.FaceDetectMvpView;
import com.fendetia.facesdk.presenter.FaceDetectPresenter;
import com.fendetia.facesdk.view.FaceDetectView;
import com.fendetia.facesdk.view.LoadingView;
import com.fendetia.facesdk.view.PopLoginView;
import com.fendetia.facesdk.view.PopRegistView;
import com.fendetia.facesdk.view.FaceRegistView.NightModeChangeListener;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 刷脸类
 *
 */
public class Aty_FaceDetect extends BaseFaceDetectActivity implements BtnEnableListener,FaceDetectMvpView
{

  /**
   * These guide layouts are shown by the show methods, which also make mViewContain visible, and
   * hidden by the private hide methods; both directions use a 500 ms animation.
   */
  private RelativeLayout guideStartLayout, guideErrorLayout, guideErrorThreeLayout,
      guideLockLayout, guideRebundleLayout, guideFakeIdLayout;
  /**
   * Each holds the formatted phone number shown on the error, rebind or lock guide.
   */
  private TextView guideErrorPhoneText, guideRebindPhoneText, guideLockPhoneText;
  private PopLoginView loginView;
  private PopRegistView registView;
  /**
   * Starts at 120, but identifyCode resets it to 60 before each countdown, so the register view
   * counts down from 60 to 0.
   */
  private int countdownSeconds = 60 * 2;
  /**
   * Phone passed to showRegistView; btnRReg and btnRecode fall back to it when the phone input is
   * not in use.
   */
  private String registPhone;
  /**
   * One timer serves every auth-code countdown; onDestroy cancels it and sets it to null.
   */
  private Timer timer = new Timer();
  private TimerTask timerTask;
  private int verifyCount;
  /**
   * Mode of the scan, an SDKConfig.INTENT_ACTION value read from the intent; the rebind, unfreeze
   * and fake-face flows replace it and pass the new value to presenter.update.
   */
  private int currentAction;
  /**
   * Set by btnGrChange when the user picks another account from the error guide.
   */
  private boolean isChangeMode;
  /**
   * Phone saved by showGuideLock and read by the presenter through getUnfreezePhone.
   */
  private String unfreezePhone;
  private String isBusiness = "";
  private String guideState;
  private Button guideStartButton, fakeIdStartButton, saveButton;
  /**
   * When true, btnRecode requests the code for registPhone instead of reading the register view.
   */
  private boolean useSavedPhone = false;
  private FaceDetectPresenter presenter;
  /**
   * True when the intent carried no phone or an empty one; it is passed to the register view and
   * exposed through isPhoneNull.
   */
  public boolean sIsPhoneNull;
  /**
   * Sampled once in initData; the save button is only shown and toggled when this is true.
   */
  boolean isLandscape;
  @Override
  protected int getContentLayoutId()
  {
    return MResource.getLayoutId(this, "superid_activity_facedete");
  }

  @Override
  protected void initData()
  {
    mAddData = true;
    isBusiness = SuperID.getInstance().getIsbusiness();
    UserInfo.getInstance().mAppToken = Cache.getCached(mContext, SDKConfig.KEY_APPTOKEN);
    // getExtras() is dereferenced on each of these lines, so the intent must carry extras or this
    // throws NullPointerException.
    UserInfo.getInstance().mAppPhone = getIntent().getExtras().getString(SDKConfig.INTENT_PHONE, null);
    UserInfo.getInstance().mAppUid = getIntent().getExtras().getString(SDKConfig.INTENT_APPUID, null);
    currentAction = getIntent().getExtras().getInt(SDKConfig.INTENT_ACTION, 0);
    UserInfo.getInstance().mUserInfo = getIntent().getExtras().getString(SDKConfig.INTENT_USERINFO, "");
    UserInfo.getInstance().mName = getIntent().getExtras().getString(SDKConfig.INTENT_APPNAME, "");
    // Count passed by the caller, 0 when absent; the presenter reads it through getmVerifyCount.
    verifyCount = getIntent().getExtras().getInt(SDKConfig.INTENT_COUNT, 0);
    sIsPhoneNull = TextUtils.isEmpty(UserInfo.getInstance().mAppPhone);
    isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
  }

  @Override
  protected void initActions()
  {
    // saveButton is assigned in initView, so initView has to run before initActions or this throws
    // NullPointerException.
    saveButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        btnSave(v);
      }
    });
    mFaceRegistView.setNightModeChangeListener(new NightModeChangeListener()
    {
      @Override
      public void onChange(boolean isDarkMode)
      {

        // The flag makes the switch happen only on a change of state, so repeated dark reports
        // call onNightMode once until a light report turns it off.
        if (isDarkMode && !mIsOnNightMode)
        {
          onNightMode();
          mIsOnNightMode = true;
        }
        else if (!isDarkMode && mIsOnNightMode)
        {
          offNightMode(true);
          mIsOnNightMode = false;
        }
      }
    });
  }

  @Override
  protected void initView()
  {
    initFaceDetect();
    // The activity is passed as both context and view, so presenter callbacks arrive in the
    // FaceDetectMvpView methods below.
    presenter = new FaceDetectPresenter(this, this);
    // 错误向导界面
    guideErrorPhoneText = (TextView) findViewById("gr_tv1");
    // 解锁向导界面
    guideLockPhoneText = (TextView) findViewById("gl_tv1");
    // 重新绑定向导界面
    guideRebindPhoneText = (TextView) findViewById("grb_tv1");
    // 登陆页面
    loginView = (PopLoginView) findViewById("pop_loginview");
    // 注册页面
    registView = (PopRegistView) findViewById("pop_registview");
    // 开始向导页
    guideStartLayout = (RelativeLayout) findViewById("rl_guidestart");
    // 错一次向导页
    guideErrorLayout = (RelativeLayout) findViewById("rl_guideerror");
    // 错三次向导页
    guideErrorThreeLayout = (RelativeLayout) findViewById("rl_guideerthree");
    // 被锁定向导页
    guideLockLayout = (RelativeLayout) findViewById("rl_guidelock");
    // 重新绑定向导页
    guideRebundleLayout = (RelativeLayout) findViewById("rl_guiderebundle");
    // 假脸向导页
    guideFakeIdLayout = (RelativeLayout) findViewById("rl_guidefakeid");
    // 保存按钮
    saveButton = (Button) findViewById("btn_save");
    saveButton.setText(MResource.getStringId(this, "superid_action_sure"));
    // 刷脸向导页面的按钮
    fakeIdStartButton = (Button) findViewById("btn_gfakeidstart");
    guideStartButton = (Button) findViewById("btn_gstart");
    // The title is chosen from currentAction, which initData read from the intent extras.
    presenter.initTitle(currentAction);
    registView.setsIsPhoneNull(sIsPhoneNull);
    registView.setListener(this);
    loginView.setListener(this);
    // Detected faces only produce a debug log of their count here.
    mFaceRegistView.setFaceDetectResultListener(new FaceDetectView.FaceDetectResultListener() 
    {
      @Override
      public void onResult(List<SuperIdFace> superIdFaces) 
      {     
          DebugMode.debug("============>>"+superIdFaces.size());
      }
    });
  }

  @Override
  public void showLoading(String text)
  {
    mLoadingView.showLoading(text);
  }

  @Override
  public void hideLoading(boolean isSuccess)
  {
    mLoadingView.hideLoading(this, isSuccess);
  }

  @Override
  public void showLoadingNext(String text, int time)
  {
    mLoadingView.showLoadingNext(text, time);
  }

  @Override
  public void showRegistView(String phone)
  {
    // The code input is reset first. With a known phone, the form is prefilled and an auth code is
    // requested at once; a null phone shows the empty form for typing.
    registView.initIdentifyCode(this);
    if (phone != null)
    {
      registPhone = phone;
      registView.hasPhoneShow(phone);
      presenter.getAuthCode(phone);
    }
    else
    {
      registView.noPhoneShow();
    }
    // Stored even when null; btnRecode falls back to this value when the country code field is
    // hidden.
    registView.mTvREdPhonetexting = phone;
    registView.setVisibility(View.VISIBLE);
    // In landscape, the separate save button submits the form; btnRReg and btnLLogin hide it
    // again.
    if (isLandscape)
    {
      saveButton.setVisibility(View.VISIBLE);
    }
    registView.startAnimation(SAnimation.animShow(mContext, 500));
  }

  @Override
  public void setTitleText(int textRes)
  {
    mTvBarTitle.setText(textRes);
  }

  @Override
  public void showGuideStart()
  {
    mViewContain.setVisibility(View.VISIBLE);
    guideStartLayout.setVisibility(View.VISIBLE);
    guideStartLayout.setAnimation(SAnimation.animShow(mContext, 500));
  }

  @Override
  public void showGuideFakeId()
  {
    mViewContain.setVisibility(View.VISIBLE);
    guideFakeIdLayout.setVisibility(View.VISIBLE);
    guideFakeIdLayout.setAnimation(SAnimation.animShow(mContext, 500));
  }

  @Override
  public void showGuideError(String ph)
  {
    // Shows a plus sign followed by elements 0 and 1 of the array returned by resolveStringPhone,
    // joined with no separator.
    guideErrorPhoneText
        .setText("+" + SuperIDUtils.resolveStringPhone(ph)[0] + SuperIDUtils.resolveStringPhone(ph)[1]);
    mViewContain.setVisibility(View.VISIBLE);
    guideErrorLayout.setVisibility(View.VISIBLE);
    guideErrorLayout.setAnimation(SAnimation.animShow(mContext, 500));
    // The root stays clickable while this guide is up; hideGuideError sets it back to false.
    mRlroot.setClickable(true);
    guideState = "GuideError";
  }

  @Override
  public void showGuideRebind(String ph)
  {
    guideRebindPhoneText
        .setText("+" + SuperIDUtils.resolveStringPhone(ph)[0] + SuperIDUtils.resolveStringPhone(ph)[1]);
    mViewContain.setVisibility(View.VISIBLE);
    guideRebundleLayout.setVisibility(View.VISIBLE);
    guideRebundleLayout.setAnimation(SAnimation.animShow(mContext, 500));
  }

  @Override
  public void showGuideLock(String ph)
  {
    guideLockPhoneText
        .setText("+" + SuperIDUtils.resolveStringPhone(ph)[0] + SuperIDUtils.resolveStringPhone(ph)[1]);
    // Kept so the presenter can read this number after the user picks unfreeze on the lock guide.
    unfreezePhone = ph;
    mViewContain.setVisibility(View.VISIBLE);
    guideLockLayout.setVisibility(View.VISIBLE);
    guideLockLayout.setAnimation(SAnimation.animShow(mContext, 500));
  }

  @Override
  public void showLoginView()
  {
    // The country code and form are reset before the popup is revealed and the keyboard is raised.
    loginView.countryCode();
    loginView.initShow();
    loginView.setVisibility(View.VISIBLE);
    if (isLandscape)
    {
      saveButton.setVisibility(View.VISIBLE);
    }
    loginView.startAnimation(SAnimation.animShow(mContext, 500));
    loginView.showKeyBoard();
  }

  @Override
  public void setResultCode(int resultCode)
  {
    // Each result path finishes the activity right after setting the code.
    setResult(resultCode);
    finish();
  }

  @Override
  public void setResultData(int resultCode, Intent data)
  {
    setResult(resultCode, data);
    finish();
  }

  @Override
  public void viewFaceDetection()
  {
    faceDetection();
  }

  @Override
  public PopLoginView getLoginView()
  {
    return loginView;
  }

  @Override
  public LoadingView getLoadingView()
  {
    return mLoadingView;
  }

  @Override
  public File getFile()
  {
    return mFile;
  }

  @Override
  public boolean isPhoneNull()
  {
    return sIsPhoneNull;
  }

  @Override
  public PopRegistView getRegisterView()
  {
    return registView;
  }

  @Override
  public void showRegisterView()
  {
    // Unlike showRegistView, this reveals the register popup as it stands, without resetting the
    // code field or requesting a code.
    registView.setAnimation(SAnimation.animShow(this, 500));
    registView.setVisibility(View.VISIBLE);
    if (isLandscape)
    {
      saveButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public View getViewContain()
  {
    return mViewContain;
  }

  @Override
  public String getIsBusiness()
  {
    return isBusiness;
  }

  /**
   * 验证码倒计时
   */
  @Override
  public void identifyCode()
  {
    // The get-code control is disabled first; the view's timeLessThan0 is called once the count
    // reaches zero.
    registView.identifyCodeSetUnable();
    // An earlier countdown still ticking is stopped, so only one task counts down.
    if (timerTask != null) timerTask.cancel();
    timerTask = new TimerTask()
    {
      @Override
      public void run()
      {
        // A TimerTask runs on the timer's thread, so the view updates are posted to the UI thread.
        Aty_FaceDetect.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // Trace: the first tick shows 60, then 59, 58 and so on each second; on the tick where
            // the count is 0, about 60 seconds in, the view is reset and the task cancelled,
            // leaving the count at -1.
            if (countdownSeconds <= 0)
            {
              registView.timeLessThan0();
              timerTask.cancel();
            }
            else
            {
              registView.timeMoreThan0(countdownSeconds);
            }
            countdownSeconds--;
          }
        });
      }
    };
    countdownSeconds = 60;
    // A zero delay makes the first tick immediate, and later ticks follow every 1000 ms.
    timer.schedule(timerTask, 0, 1000);
  }

  @Override
  public int getmVerifyCount()
  {
    return verifyCount;
  }

  @Override
  public String getUnfreezePhone()
  {
    return unfreezePhone;
  }

  @Override
  public void showFakeIdTimer(int time)
  {
    // The label is the start-scan string with the remaining seconds appended in parentheses.
    fakeIdStartButton
        .setText(getResources().getString(MResource.getStringId(this, "superid_action_startscan"))
            + "(" + time + ")");
    // At zero the button is disabled and the guide hidden. The scan starts 800 ms later, after the
    // 500 ms hide animation has ended.
    if (time == 0)
    {
      fakeIdStartButton.setEnabled(false);
      fakeIdStartButton.setClickable(false);
      hideGuideFakeId();
      mHandler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          mViewContain.setVisibility(View.GONE);
          faceDetection();
        }
      }, 800);
    }
  }

  @Override
  public void reFaceDetectView(String phone, String token)
  {
    // The presenter must get the new action before the phone and token are saved and the scan
    // restarts.
    currentAction = SDKConfig.INTENT_ACTION_HACK_DETECT;
    presenter.update(currentAction);
    presenter.saveInfo(phone, token);
    faceDetection();
  }

  @Override
  public void reDetect()
  {
    // Passing false ends the loading view as a failure before the scan is retried 800 ms later.
    hideLoading(false);
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        mViewContain.setVisibility(View.GONE);
        faceDetection();
      }
    }, 800);
  }

  @Override
  public int getCurrentAction()
  {
    return currentAction;
  }

  @Override
  protected void hidePopView()
  {
    // Logs event 201, the same code btnGrRescan logs, and hides the error guide before the base
    // class hides its pop view.
    mEAnalytics.addEvent("201");
    hideGuideError();
    super.hidePopView();
  }

  @Override
  protected boolean isDeleteFile()
  {
    // Returns false only for the sign-up action constant compared here, telling the base class to
    // keep the file for that action; every other action gets true.
    return !(currentAction == SDKConfig.INTENT_ACTION_LETV_SIGNUP);
  }

  /**
   * Reverses showGuideError, including making the root non-clickable again.
   */
  private void hideGuideError()
  {
    guideErrorLayout.setAnimation(SAnimation.animHide(mContext, 500));
    guideErrorLayout.setVisibility(View.GONE);
    mRlroot.setClickable(false);
  }

  private void hideGuideLock()
  {
    guideLockLayout.setAnimation(SAnimation.animHide(mContext, 500));
    guideLockLayout.setVisibility(View.GONE);
  }

  private void hideGuideFakeId()
  {
    guideFakeIdLayout.setAnimation(SAnimation.animHide(mContext, 500));
    guideFakeIdLayout.setVisibility(View.GONE);
  }

  private void hideGuideErrorThree()
  {
    guideErrorThreeLayout.setAnimation(SAnimation.animHide(mContext, 500));
    guideErrorThreeLayout.setVisibility(View.GONE);
  }

  private void hideGuideRebundle()
  {
    guideRebundleLayout.setAnimation(SAnimation.animHide(mContext, 500));
    guideRebundleLayout.setVisibility(View.GONE);
  }

  private void hideGuideStart()
  {
    guideStartLayout.setAnimation(SAnimation.animHide(mContext, 500));
    guideStartLayout.setVisibility(View.GONE);
  }

  @Override
  protected void mFaceCallback()
  {
    super.mFaceCallback();
    // After the base callback, the container and a loading view with empty text are shown while
    // the presenter handles the result.
    mViewContain.setVisibility(View.VISIBLE);
    mLoadingView.showLoading("");
    presenter.faceCallBack();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // A country pick is recognized when the result code equals the request code passed to
    // Aty_CountryPage. data is read only in that case, and any other result leaves the popup
    // unchanged.
    if (requestCode == SDKConfig.REQUESTCODE_LCOUNTRYSELE)
    {
      switch (resultCode)
      {
        case SDKConfig.REQUESTCODE_LCOUNTRYSELE:
          String countryName = data.getStringExtra("countryname");
          String countryCode = data.getStringExtra("countrycode");
          loginView.setCountryCode(countryName, countryCode);
          break;
        default:
          break;
      }
    }
    else if (requestCode == SDKConfig.REQUESTCODE_RCOUNTRYSELE)
    {
      switch (resultCode)
      {
        case SDKConfig.REQUESTCODE_RCOUNTRYSELE:
          String countryName = data.getStringExtra("countryname");
          String countryCode = data.getStringExtra("countrycode");
          registView.countryCodeSetText(countryName, countryCode);
          break;
        default:
          break;
      }
    }
    else
    {
      // Any other request code is treated as a sub-flow result and mapped to this activity's own
      // result, which finishes it; unknown codes are ignored.
      switch (resultCode)
      {
        case SDKConfig.NETWORKFAIL:
          setResultCode(SDKConfig.NETWORKFAIL);
          break;
        case SDKConfig.AUTH_SUCCESS:
          {
            // The success result is rebuilt from cached values: uid, phone, server_request_token,
            // and the cached "info" entry under the key superiddata.
            Intent pdata = new Intent();
            pdata.putExtra("uid",
                Cache.getCached(mContext, "uid"));
            pdata.putExtra("phone",
                Cache.getCached(mContext, "phone"));
            pdata.putExtra("server_request_token",
                Cache.getCached(this, "server_request_token"));
            pdata.putExtra("superiddata",
                Cache.getCached(this, "info"));
            setResultData(SDKConfig.LOGINSUCCESS,
                pdata);
          }
          break;
        case SDKConfig.AUTH_BACK:
          // AUTH_BACK is reported to the caller as LOGINBACK.
          setResultCode(SDKConfig.LOGINBACK);
          break;
        default:
          break;
      }
    }
  }

  public void btnRReg(View v)
  {
    mEAnalytics.addEvent("006");
    String phone;
    // The phone comes from the input field when it is visible, otherwise from the phone passed to
    // showRegistView.
    if (registView.rbedphoneVisible())
    {
      phone = registView.subPhone();
    }
    else
    {
      phone = registPhone;
    }
    registView.setAnimation(SAnimation.animHide(mContext, 500));
    registView.setVisibility(View.GONE);
    saveButton.setVisibility(View.GONE);
    // The code is read before btnRegShow runs. Sign-up then waits 500 ms, the length of the hide
    // animation, and is skipped if the activity is finishing.
    final String authCode = registView.edCode();
    registView.btnRegShow();
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        if (!isFinishing())
        {
          presenter.signUp(phone, authCode);
        }
      }
    }, 500);
  }

  public void btnAgree(View v)
  {
    mEAnalytics.addEvent("007");
    startActivity(new Intent(mContext, Aty_AgreeItem.class));
    loginView.hideKeyBoard();
  }

  public void btnLEdClear(View v)
  {
    loginView.edphoneSetText("");
    mEAnalytics.addLoginPhoneClear(1);
  }

  public void btnRbEdClear(View v)
  {
    registView.edphoneSetText("");
    mEAnalytics.addRegistPhoneClear(1);
  }

  /**
   * 返回
   */
  public void btnBack(View v)
  {
    mEAnalytics.addEvent("000");
    // Face detection is stopped and the keyboard hidden before finishing, and the caller receives
    // LOGINBACK.
    mFaceRegistView.onStop();
    mFaceRegistView.stopFaceDetect();
    loginView.hideKeyBoard();
    setResult(SDKConfig.LOGINBACK);
    finish();
  }

  public void btnRecode(View v)
  {
    mEAnalytics.addEvent("005");
    String _phone;
    // Order of sources: the saved phone when useSavedPhone is set, then the typed number when the
    // country code field is visible, else the phone stored by showRegistView.
    if (useSavedPhone)
    {
      _phone = registPhone;
    }
    else
    {
      if (registView.rcountrycodeVisible())
      {
        _phone = registView.subPhone();
      }
      else
      {
        _phone = registView.mTvREdPhonetexting;
      }
    }
    presenter.getAuthCode(_phone);
  }

  /**
   * 伪造用户进入按钮
   *
   * @param v
   */
  public void btnGuideFakeid(View v)
  {
    hideGuideFakeId();
    // Pending presenter messages are removed before the scan is restarted by hand after 800 ms.
    presenter.removeMessage();
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        mViewContain.setVisibility(View.GONE);
        faceDetection();
      }
    }, 800);
  }

  /**
   * 更换账号按钮
   *
   * @param v
   */
  public void btnGrChange(View v)
  {
    mEAnalytics.addEvent("202");
    hideGuideError();
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        // The rebind counter is reset to 0 and change mode is set before the empty login popup
        // appears.
        presenter.setmFaceRebundleTime(0);
        isChangeMode = true;
        showLoginView();
        loginView.edphoneSetText("");
      }
    }, 800);
  }

  /**
   * 重试按钮
   *
   * @param v
   */
  public void btnGrRescan(View v)
  {
    mEAnalytics.addEvent("201");
    hideGuideError();
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        mViewContain.setVisibility(View.GONE);
        faceDetection();
      }
    }, 800);
  }

  /**
   * 刷脸失败退出按钮
   *
   * @param v
   */
  public void btnGrbExit(View v)
  {
    mEAnalytics.addEvent("212");
    setResult(SDKConfig.LOGINFAIL);
    finish();
  }

  /**
   * 刷脸失败重新绑定按钮
   *
   * @param v
   */
  public void btnGrbRebundle(View v)
  {
    mEAnalytics.addEvent("211");
    // The action changes, and the presenter learns of it, before the next scan starts, so that
    // scan runs as a rebind.
    currentAction = SDKConfig.INTENT_ACTION_REBUNDLEACCOUNT;
    presenter.update(currentAction);
    hideGuideRebundle();
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        mViewContain.setVisibility(View.GONE);
        faceDetection();
      }
    }, 800);
  }

  /**
   * 刷脸失败解冻按钮
   *
   * @param v
   */
  public void btnGlUnfreeze(View v)
  {
    mEAnalytics.addEvent("214");
    hideGuideLock();
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        mViewContain.setVisibility(View.GONE);
        // Here the action change happens inside the delayed task, together with the unfreeze
        // title, just before the scan.
        currentAction = SDKConfig.INTENT_ACTION_THAWACCOUNT;
        presenter.update(currentAction);
        mTvBarTitle.setText(MResource.getIdByName(mContext, "string",
            "superid_title_unfreeze"));
        faceDetection();
      }
    }, 800);
  }

  /**
   * 刷脸失败退出
   *
   * @param v
   */
  public void btnGlExit(View v)
  {
    mEAnalytics.addEvent("213");
    setResult(SDKConfig.LOGINFAIL);
    finish();
  }

  /**
   * 选择国家按钮
   *
   * @param view
   */
  public void btnLSelectCountry(View view)
  {
    mEAnalytics.addEvent("004");
    registView.hideRbedKeyBoard();
    Intent intent = new Intent(mContext, Aty_CountryPage.class);
    // The request code goes both into the extra and to startActivityForResult; onActivityResult
    // uses it to send the chosen country to the login popup rather than the register popup.
    intent.putExtra("requestcode", SDKConfig.REQUESTCODE_LCOUNTRYSELE);
    startActivityForResult(intent, SDKConfig.REQUESTCODE_LCOUNTRYSELE);
  }

  /**
   * 开始向导进入按钮
   *
   * @param v
   */
  public void btnGuideStart(View v)
  {
    mEAnalytics.addEvent("200");
    // Disabled so that repeated taps during the 800 ms delay cannot schedule more scans.
    guideStartButton.setEnabled(false);
    hideGuideStart();
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        mViewContain.setVisibility(View.GONE);
        faceDetection();
        // Marks the first-run guide as done in the cache once the scan has started.
        Cache.saveCached(mContext, "isfirststep", "no");
      }
    }, 800);
  }

  public void btnRSelectCountry(View view)
  {
    mEAnalytics.addEvent("004");
    registView.hideRbedKeyBoard();
    Intent intent = new Intent(mContext, Aty_CountryPage.class);
    intent.putExtra("requestcode", SDKConfig.REQUESTCODE_RCOUNTRYSELE);
    startActivityForResult(intent, SDKConfig.REQUESTCODE_RCOUNTRYSELE);
  }

  public void btnLLogin(View v)
  {
    mEAnalytics.addEvent("003");
    // The phone is read before the popup is disabled and hidden.
    final String phone = loginView.formatPhone();
    loginView.wigetUnable();
    loginView.hideKeyBoard();
    loginView.setAnimation(SAnimation.animHide(mContext, 500));
    loginView.setVisibility(View.GONE);
    saveButton.setVisibility(View.GONE);
    if (!isChangeMode)
    {
      // After 500 ms, the length of the hide animation, a loading view is shown and the presenter
      // checks the phone, unless the activity is finishing.
      mHandler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          if (!isFinishing())
          {
            mLoadingView.showLoading("");
            presenter.isUserAuth(phone, null);
          }
        }
      }, 500);
    }
    else
    {
      mHandler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          if (!isFinishing())
          {
            mLoadingView.showLoading("");
            presenter.isUserAuth(phone, null);
          }
        }
      }, 500);
    }

  }

  @Override
  public void onBackPressed()
  {
    mEAnalytics.addEvent("000");
    super.onBackPressed();
  }

  @Override
  protected void onDestroy()
  {
    // Analytics are uploaded only when the presenter reports no jump to the auth flow.
    if (!presenter.ismIsJumpToAuth())
    {
      mEAnalytics.uploadAnalytics();
    }
    // Clears the shared UserInfo singleton that initData filled.
    UserInfo.getInstance().clean();
    if (timer != null)
    {
      // Cancelling drops any countdown still scheduled, so no tick reaches the register view after
      // destroy.
      timer.cancel();
      timer = null;
    }
    super.onDestroy();
  }

  public void btnSave(View view)
  {
    // The login popup is checked first; when neither popup is visible, the tap does nothing.
    if (loginView.getVisibility() == View.VISIBLE)
    {
      btnLLogin(view);
    }
    else if (registView.getVisibility() == View.VISIBLE)
    {
      btnRReg(view);
    }
  }

  @Override
  public void onPause()
  {
    // Clearing the flag while the error guide or register popup is up means the next dark report
    // calls onNightMode again after resume.
    if (guideErrorLayout.getVisibility() == View.VISIBLE
        || registView.getVisibility() == View.VISIBLE)
    {
      mIsOnNightMode = false;
    }
    super.onPause();
  }

  @Override
  public void onClickableListener(boolean enabled)
  {
    // Only landscape uses the save button, so portrait ignores this call; the text color follows
    // the enabled state.
    if (isLandscape)
    {
      saveButton.setClickable(enabled);
      saveButton.setEnabled(enabled);
      if (enabled)
      {
        saveButton.setTextColor(getResources()
            .getColor(MResource.getIdByName(mContext, "color", "s_color_font_hightlight")));
      }
      else
      {
        saveButton.setTextColor(getResources()
            .getColor(
                MResource.getIdByName(mContext, "color", "s_color_font_white_disable")));
      }
    }
  }

  @Override
  public void setEnable(boolean enable)
  {
    // Unlike onClickableListener, this changes only the enabled state, not clickability or color.
    if (isLandscape)
    {
      saveButton.setEnabled(enable);
    }
  }

  @Override
  public void onClickActionDone(int index, View view)
  {
    // The keyboard done action on a popup runs the same handler as that popup's button; other
    // indexes are ignored.
    if (index == SDKConfig.TYPE_ACTION_LOGIN)
    {
      btnLLogin(view);
    }
    else if (index == SDKConfig.TYPE_ACTION_REGISTER)
    {
      btnRReg(view);
    }
  }
}
