/*
 * Phone form for signing in, built on PhoneForm with the login action type. onFinishInflate binds
 * the country label, phone field, clear button and login button by their resource names, and
 * registers the form as the phone field's text watcher and editor-action listener. The other
 * methods only work after that, because the fields are null until then. wigetEnable and
 * wigetUnable switch the form on and off. valid() accepts a typed number only while the field is
 * enabled, so a form switched off by wigetUnable never counts as valid.
 */
package com.fendetia.facesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;

/**
 * Login form of the scan screen: country code, phone entry with its clear button and the login
 * button, which a valid number enables. Its children sit in superid_activity_facedete.
 */
public class PopLoginView extends PhoneForm {

    public PopLoginView(Context context, AttributeSet attrs) {
        super(context, attrs, SDKConfig.TYPE_ACTION_LOGIN);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The ids are found by name through MResource with the "l_" prefix, so these lookups
        // depend on those names staying in the layout.
        tvCountry = (TextView) findViewById(MResource.getId(getContext(), "l_country"));
        edPhone = (EditText) findViewById(MResource.getId(getContext(), "l_edphone"));
        btnClear = findViewById(MResource.getId(getContext(), "l_btnclear"));
        btnSend = findViewById(MResource.getId(getContext(), "l_btnlogin"));
        edPhone.addTextChangedListener(this);
        edPhone.setOnEditorActionListener(this);
    }

    public void countryCode() {
        // defaultCountry gives the name first and the code second, in the order setCountryCode
        // takes them.
        String[] country = defaultCountry(getContext());
        setCountryCode(country[0], country[1]);
    }

    public void initShow() {
        // The field is enabled and refreshed before it gets focus.
        wigetEnable();
        edPhone.requestFocus();
    }

    public void showKeyBoard() {
        SuperIDUtils.showKeyBoard(true, edPhone, getContext());
    }

    public void hideKeyBoard() {
        SuperIDUtils.showKeyBoard(false, edPhone, getContext());
    }

    public void wigetEnable() {
        edPhone.setEnabled(true);
        refresh();
    }

    public void wigetUnable() {
        edPhone.setEnabled(false);
        btnSend.setEnabled(false);
        // listener may be null, so the form can be switched off before anyone listens.
        if (listener != null) listener.setEnable(false);
    }

    @Override
    boolean valid() {
        // Even a valid typed number fails here once wigetUnable has disabled the field.
        return typedPhoneValid() && edPhone.isEnabled();
    }
}
