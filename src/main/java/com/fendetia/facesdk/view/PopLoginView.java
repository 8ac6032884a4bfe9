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
 * Login form of the scan screen: country code, phone entry with its clear button and the login
 * button, which a valid number enables. Its children sit in superid_activity_facedete.
 */
public class PopLoginView extends LinearLayout implements TextWatcher, TextView.OnEditorActionListener {

    private TextView tvCountry;
    private EditText edPhone;
    private View btnClear, btnLogin;
    private String countryCode = "+86";
    private BtnEnableListener listener;

    public PopLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvCountry = (TextView) findViewById(MResource.getId(getContext(), "l_country"));
        edPhone = (EditText) findViewById(MResource.getId(getContext(), "l_edphone"));
        btnClear = findViewById(MResource.getId(getContext(), "l_btnclear"));
        btnLogin = findViewById(MResource.getId(getContext(), "l_btnlogin"));
        edPhone.addTextChangedListener(this);
        edPhone.setOnEditorActionListener(this);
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

    public void countryCode() {
        String[] country = defaultCountry(getContext());
        setCountryCode(country[0], country[1]);
    }

    public void setCountryCode(String name, String code) {
        countryCode = "+" + code;
        tvCountry.setText(name + " " + countryCode);
        refresh();
    }

    public void initShow() {
        wigetEnable();
        edPhone.requestFocus();
    }

    public void showKeyBoard() {
        SuperIDUtils.showKeyBoard(true, edPhone, getContext());
    }

    public void hideKeyBoard() {
        SuperIDUtils.showKeyBoard(false, edPhone, getContext());
    }

    public void edphoneSetText(String phone) {
        edPhone.setText(phone);
    }

    /**
     * The typed number with the country code, as the server knows it.
     */
    public String formatPhone() {
        return SuperIDUtils.subStringPhone(countryCode, edPhone.getText().toString().trim());
    }

    public void wigetEnable() {
        edPhone.setEnabled(true);
        refresh();
    }

    public void wigetUnable() {
        edPhone.setEnabled(false);
        btnLogin.setEnabled(false);
        if (listener != null) listener.setEnable(false);
    }

    private boolean isValid() {
        return SuperIDUtils.isMobileNO(edPhone.getText().toString().trim(), !"+86".equals(countryCode));
    }

    private void refresh() {
        boolean valid = isValid() && edPhone.isEnabled();
        btnClear.setVisibility(edPhone.length() > 0 ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(valid);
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
        if (actionId == EditorInfo.IME_ACTION_DONE && btnLogin.isEnabled() && listener != null) {
            listener.onClickActionDone(0, v);
            return true;
        }
        return false;
    }
}
