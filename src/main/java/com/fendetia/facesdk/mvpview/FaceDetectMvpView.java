/*
 * Contract the face detection screen implements so its presenter can drive it: loading prompts,
 * login, registration, guide and lock dialogs, title text, activity result and finish. It also
 * exposes the captured file and current state, such as the action, verify count, business flag and
 * unfreeze phone. Every implementing view must provide all of these methods.
 */
package com.fendetia.facesdk.mvpview;

import android.content.Intent;
import android.view.View;

import com.fendetia.facesdk.view.LoadingView;
import com.fendetia.facesdk.view.PopLoginView;
import com.fendetia.facesdk.view.PopRegistView;

import java.io.File;

public interface FaceDetectMvpView {
    void showLoading(String content);

    void hideLoading(boolean isSuccessForProgress);

    void showLoadingNext(String content, int millisecond);

    void showRegistView(String content);

    void setTitleText(int textRes);

    void showGuideStart();

    void showGuideFakeId();

    void showGuideError(String superIdResult);

    void showGuideRebind(String content);

    void showGuideLock(String content);

    void showLoginView();

    void finish();

    void setResultCode(int resultCode);

    void setResultData(int resultCode, Intent intent);

    void viewFaceDetection();

    PopLoginView getLoginView();

    LoadingView getLoadingView();

    File getFile();

    boolean isPhoneNull();

    PopRegistView getRegisterView();

    void showRegisterView();

    View getViewContain();
    String getIsBusiness();

    int getCurrentAction();
    void identifyCode();

    int getmVerifyCount();
    public String getUnfreezePhone();

    void showFakeIdTimer(int value);

    void reFaceDetectView(String phone, String token);

    void reDetect();
}
