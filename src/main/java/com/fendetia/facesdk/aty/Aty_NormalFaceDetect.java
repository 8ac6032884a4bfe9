/*
 * Concrete face-capture screen for the common emotion action. It reads the cached app token and
 * the requested action, sets the title, starts detection, and after a face is captured hands the
 * upload to NormalFaceDetectPresenter. The presenter reads the token, file and loading view back
 * through the NormalFaceDetectView methods implemented here.
 */
package com.fendetia.facesdk.aty;

import android.os.Bundle;
import android.view.View;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.mvpview.NormalFaceDetectView;
import com.fendetia.facesdk.presenter.NormalFaceDetectPresenter;
import com.fendetia.facesdk.view.LoadingView;

import java.io.File;

/**
 * 普通的人脸动作识别页面
 */
public class Aty_NormalFaceDetect extends BaseFaceDetectActivity implements NormalFaceDetectView {

    protected String mAppToken;
    private int intentAction;

    NormalFaceDetectPresenter presenter;

    @Override
    protected int getContentLayoutId() {
        return MResource.getLayoutId(this, "superid_activity_facedete");
    }

    @Override
    protected void initView() {
        initFaceDetect();
        // setTitleByAction depends on intentAction, which initData sets.
        setTitleByAction();

        presenter = new NormalFaceDetectPresenter(this, this);
        presenter.setIsLand(landscape);
    }

    @Override
    protected void initData() {

        mAppToken = Cache.getCached(mContext, SDKConfig.KEY_APPTOKEN);

        Bundle budler = getIntent().getExtras();
        // The intent must carry extras, because getExtras returns null when there are none and
        // this call would throw; a missing action reads as 0.
        intentAction = budler.getInt(SDKConfig.INTENT_ACTION, 0);
        // An empty cached app token logs an error and ends the activity.
        if (mAppToken.equals("")) {
            DebugMode.error(mContext.getResources().getString(
                    MResource.getIdByName(mContext, "string",
                            "superid_tips_apptokennull")));
            finish();
        }
    }

    @Override
    protected void initActions() {
        faceDetection();
    }

    /**
     * Only INTENT_ACTION_COMMONGETEMOTION is handled. Any other action logs an error and finishes
     * the activity.
     */
    private void setTitleByAction() {

        switch (intentAction) {
            case SDKConfig.INTENT_ACTION_COMMONGETEMOTION:
                mTvBarTitle.setText(MResource.getIdByName(getApplication(),
                        "string", "superid_title_faceinfo"));
                break;

            default:
                DebugMode.error(mContext.getResources().getString(
                        MResource.getIdByName(mContext, "string",
                                "superid_tips_actionnull")));
                finish();
                break;
        }

    }

    /**
     * After the base handling, the loading overlay appears and the request is scheduled 500 ms
     * later. getCommonEmotion then waits another 800 ms, so about 1.3 s pass before the presenter
     * is called. Both steps check isFinishing first.
     */
    @Override
    protected void mFaceCallback() {
        super.mFaceCallback();
        mViewContain.setVisibility(View.VISIBLE);
        mLoadingView.showLoading("");

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    switch (intentAction) {
                        case SDKConfig.INTENT_ACTION_COMMONGETEMOTION:
                            getCommonEmotion();
                            break;

                        default:
                            break;
                    }
                }
            }
        }, 500);

    }

    @Override
    protected boolean isDeleteFile() {
        return true;
    }

    protected void getCommonEmotion() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    presenter.getCommonEmotion();
                }
            }
        }, 800);
    }

    /**
     * Stops the view and its detection directly before finishing, rather than leaving that to
     * onPause.
     */
    public void btnBack(View view) {
        mFaceRegistView.onStop();
        mFaceRegistView.stopFaceDetect();
        finish();
    }

    @Override
    public void showLoadingNext(String msg, int time) {
        mLoadingView.showLoadingNext(msg, time);
    }

    @Override
    public LoadingView getLoadingView() {
        return mLoadingView;
    }

    /**
     * These getters and setAppToken expose this activity's token, file and loading view through
     * NormalFaceDetectView.
     */
    @Override
    public String getAppToken() {
        return mAppToken;
    }

    @Override
    public File getFile() {
        return mFile;
    }

    @Override
    public void setAppToken(String appToken) {
        mAppToken = appToken;
    }
}
