/*
 * Minimal face detection screen contract: timed loading text, the captured file, and get and set
 * access to an app token.
 */
package com.fendetia.facesdk.mvpview;

import com.fendetia.facesdk.view.LoadingView;

import java.io.File;

public interface NormalFaceDetectView {
    void showLoadingNext(String content, int millisecond);

    LoadingView getLoadingView();

    String getAppToken();

    File getFile();

    void setAppToken(String content);
}
