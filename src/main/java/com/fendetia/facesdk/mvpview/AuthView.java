/*
 * Contract a screen implements so a presenter can show and hide loading.
 */
package com.fendetia.facesdk.mvpview;

public interface AuthView {

    void showLoading(String content);

    void hideLoading(boolean isSuccessForProgress);
    
}
