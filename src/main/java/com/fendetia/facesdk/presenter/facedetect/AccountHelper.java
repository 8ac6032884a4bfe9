/*
 * Declares the account operations an implementer provides: login, three sign-up forms, thaw and
 * rebinding.
 */
package com.fendetia.facesdk.presenter.facedetect;

public interface AccountHelper {

    void login(String account);

    void signUp(String account, String token);

    void fastSignUp(String account);

    void thawAccount(String account);

    void reBindAccount();

    void oneKeySignup(String account, String name);
}
