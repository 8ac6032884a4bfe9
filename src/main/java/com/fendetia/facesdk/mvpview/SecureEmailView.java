/*
 * Secure email screen contract: set and unset states, loading, send success, address text, and one
 * section's visibility.
 */
package com.fendetia.facesdk.mvpview;

public interface SecureEmailView {
    void showHasSetView(String content);

    void showNotSetView();

    void showLoading(String content);

    void hideLoading(boolean isSuccessForProgress);

    void sendSecureEmailSuccess(String content);

    void setSecureEMailText(String content);

    void setLlSercureVisibility(int visable);
}
