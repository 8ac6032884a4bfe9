package com.fendetia.facesdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendetia.facesdk.common.BtnEnableListener;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.viewmodel.GetCountryData;

/**
 * What the scan screen's login and register forms share: the country code and typed phone with
 * its clear button, and the form's button, which refresh enables (telling the listener) when
 * the form is valid and the keyboard's Done taps.
 */
abstract class PhoneForm extends LinearLayout implements TextWatcher, TextView.OnEditorActionListener {

    TextView tvCountry;
    EditText edPhone;
    View btnClear, btnSend;
    String countryCode = "+86";
    BtnEnableListener listener;
    /** The form's number in onClickActionDone: 0 login, 1 register. */
    private final int form;

    PhoneForm(Context context, AttributeSet attrs, int form) {
        super(context, attrs);
        this.form = form;
    }

    /**
     * {name, dialling code} of the SIM's country, China when the SIM gives none. Codes come
     * without "+", as Aty_CountryPage returns them.
     */
    static String[] defaultCountry(Context context) {
        String[] country = GetCountryData.getCountryByMCC(context, SuperIDUtils.getMCC(context));
        if (country != null) return new String[]{country[1], country[3]};
        return new String[]{context.getString(MResource.getStringId(context, "superid_scan_china")), "86"};
    }

    public void setListener(BtnEnableListener listener) {
        this.listener = listener;
    }

    public void edphoneSetText(String phone) {
        edPhone.setText(phone);
    }

    public void setCountryCode(String name, String code) {
        countryCode = "+" + code;
        tvCountry.setText(name + " " + countryCode);
        refresh();
    }

    /**
     * The typed number with the country code, as the server knows it.
     */
    public String formatPhone() {
        return SuperIDUtils.subStringPhone(countryCode, edPhone.getText().toString().trim());
    }

    boolean typedPhoneValid() {
        return SuperIDUtils.isMobileNO(edPhone.getText().toString().trim(), !"+86".equals(countryCode));
    }

    abstract boolean valid();

    void refresh() {
        boolean valid = valid();
        if (edPhone.getVisibility() == View.VISIBLE) btnClear.setVisibility(edPhone.length() > 0 ? View.VISIBLE : View.GONE);
        btnSend.setEnabled(valid);
        if (listener != null) listener.onClickableListener(valid);
    }

    @Override
    public void afterTextChanged(Editable s) {
        refresh();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && btnSend.isEnabled() && listener != null) {
            listener.onClickActionDone(form, v);
            return true;
        }
        return false;
    }
}
