package com.fendetia.facesdk.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.viewmodel.SmsContent;

/**
 * Register form of the scan screen: the phone (shown, or typed with its country code), the SMS
 * code with its request button and countdown, and the register button, which a code (and a
 * valid typed number) enables. Its children sit in superid_activity_facedete.
 */
public class PopRegistView extends PhoneForm {

    /**
     * The phone the form was shown with; btnRecode falls back to it.
     */
    public String mTvREdPhonetexting;

    private TextView tvPhone;
    private EditText edCode;
    private Button btnCode;
    private boolean sIsPhoneNull;
    private SmsContent smsContent;

    public PopRegistView(Context context, AttributeSet attrs) {
        super(context, attrs, SDKConfig.TYPE_ACTION_REGISTER);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvCountry = (TextView) findViewById(MResource.getId(getContext(), "r_country"));
        tvPhone = (TextView) findViewById(MResource.getId(getContext(), "r_tvphone"));
        edPhone = (EditText) findViewById(MResource.getId(getContext(), "r_edphone"));
        edCode = (EditText) findViewById(MResource.getId(getContext(), "r_edcode"));
        btnClear = findViewById(MResource.getId(getContext(), "r_btnclear"));
        btnSend = findViewById(MResource.getId(getContext(), "r_btnreg"));
        btnCode = (Button) findViewById(MResource.getId(getContext(), "r_btncode"));
        edPhone.addTextChangedListener(this);
        edCode.addTextChangedListener(this);
        edCode.setOnEditorActionListener(this);
    }

    /**
     * True when the app gave no phone; the typed one is then checked before registering.
     */
    public void setsIsPhoneNull(boolean sIsPhoneNull) {
        this.sIsPhoneNull = sIsPhoneNull;
    }

    /**
     * Empties the code and lets SmsContent fill it from the code SMS.
     */
    public void initIdentifyCode(Activity activity) {
        edCode.setText("");
        edCode.setError(null);
        if (smsContent == null) {
            smsContent = new SmsContent(activity, new Handler(), edCode);
            activity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
        }
    }

    public void hasPhoneShow(String phone) {
        String[] parts = SuperIDUtils.resolveStringPhone(phone);
        tvPhone.setText("+" + parts[0] + " " + parts[1]);
        tvPhone.setVisibility(View.VISIBLE);
        tvCountry.setVisibility(View.GONE);
        edPhone.setVisibility(View.GONE);
        btnClear.setVisibility(View.GONE);
        refresh();
    }

    public void noPhoneShow() {
        String[] country = defaultCountry(getContext());
        countryCodeSetText(country[0], country[1]);
        tvPhone.setVisibility(View.GONE);
        tvCountry.setVisibility(View.VISIBLE);
        edPhone.setVisibility(View.VISIBLE);
        refresh();
    }

    /**
     * Shown the phone whose face is to be scanned again.
     */
    public void missUserFace(String phone) {
        mTvREdPhonetexting = phone;
        hasPhoneShow(phone);
    }

    public void requestCode() {
        btnCode.setEnabled(false);
        btnCode.setText(MResource.getStringId(getContext(), "superid_scan_code_sending"));
        edCode.requestFocus();
    }

    public void setSMSBtnStarTime() {
        if (smsContent != null) smsContent.setSMSBtnStarTime();
    }

    public void setSMSNetStarTime() {
        if (smsContent != null) smsContent.setSMSNetStarTime();
    }

    public void identifyCodeSetUnable() {
        btnCode.setEnabled(false);
    }

    public void timeMoreThan0(int seconds) {
        btnCode.setText(getContext().getString(MResource.getStringId(getContext(), "superid_scan_code_wait"), seconds));
    }

    public void timeLessThan0() {
        btnCode.setEnabled(true);
        btnCode.setText(MResource.getStringId(getContext(), "superid_scan_code_again"));
    }

    public void phoneCodeError() {
        edCode.setText("");
        edCode.setError(getContext().getString(MResource.getStringId(getContext(), "superid_tips_codeerror")));
    }

    public boolean rbedphoneVisible() {
        return edPhone.getVisibility() == View.VISIBLE;
    }

    public boolean rcountrycodeVisible() {
        return tvCountry.getVisibility() == View.VISIBLE;
    }

    public String subPhone() {
        return formatPhone();
    }

    public String edCode() {
        return edCode.getText().toString().trim();
    }

    /**
     * The form goes away after the register tap; its keyboard with it.
     */
    public void btnRegShow() {
        SuperIDUtils.showKeyBoard(false, edCode, getContext());
    }

    public void hideRbedKeyBoard() {
        SuperIDUtils.showKeyBoard(false, edPhone, getContext());
    }

    public void countryCodeSetText(String name, String code) {
        setCountryCode(name, code);
    }

    @Override
    boolean valid() {
        return edCode.length() > 0 && (!rbedphoneVisible() || !sIsPhoneNull || typedPhoneValid());
    }
}
