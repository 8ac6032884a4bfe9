/*
 * Three callbacks: two take an enabled flag, one an action id and view.
 */
package com.fendetia.facesdk.common;

import android.view.View;

public interface BtnEnableListener {
    void onClickableListener(boolean enabled);
    void setEnable(boolean enable);
    void onClickActionDone(int actionId, View view);
}
