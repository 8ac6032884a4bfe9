/*
 * Screen for setting or viewing the account's security email. With the "type" extra equal to
 * "notsetemail" the entry form shows at once. Otherwise the layout is hidden behind a loading view
 * while SecureEMailPresenter checks for an existing email and replies through the SecureEmailView
 * methods. Input is validated as the user types to enable the send button. btnSaveMail either
 * sends the verification email or, once it has been sent, closes the screen. The visibility of
 * notReceiveTextView acts as the state flag: visible means an email was sent.
 */
package com.fendetia.facesdk.aty;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.mvpview.SecureEmailView;
import com.fendetia.facesdk.presenter.SecureEMailPresenter;
import com.fendetia.facesdk.view.LoadingView;

public class Aty_SecureEmail extends BaseActivity implements SecureEmailView{

    private LoadingView mLoadingView;
    private EditText emailEditText;
    private TextView tipsTextView,emailTextView,notReceiveTextView;
    private Button clearEmailButton;
    private TextView mTvBarTitle;
    private Button saveMailButton,closeButton;
    private String requestToken;
    private LinearLayout secureLayout;
    /**
     * Only the value "notsetemail" is checked; any other value, including empty, triggers the
     * server check.
     */
    private String type;

    SecureEMailPresenter secureEmailPresenter;

    @Override
    protected int getContentLayoutId() {
        return MResource.getLayoutId(this, "superid_activity_secureemail");
    }

    @Override
    protected void initView() {
        mLoadingView = (LoadingView) findViewById("wiget_loading");
        secureLayout = (LinearLayout)findViewById("ll_sercure");
        tipsTextView = (TextView)findViewById("tips_sercure");
        emailTextView= (TextView)findViewById("tv_secureemail");
        notReceiveTextView= (TextView)findViewById("tv_notreceivemail");
        emailEditText = (EditText) findViewById("ed_secureemail");
        clearEmailButton = (Button) findViewById("edit_emailclear");
        saveMailButton = (Button)findViewById("btn_savemail");
        closeButton = (Button)findViewById("btn_save");
        mTvBarTitle = (TextView)findViewById("bar_title");
        
        // The bar's close button stays hidden, so the screen is left through the back button or
        // through btnSaveMail after sending.
        closeButton.setVisibility(View.GONE);
        closeButton.setText(MResource.getStringId(this,"superid_aciton_close"));
        mTvBarTitle.setText(MResource.getStringId(this,"superid_title_secureemail"));
        
        secureEmailPresenter = new SecureEMailPresenter(this,this);

    }
    

    @Override
    protected void initData() {
    	Bundle bundle = getIntent().getExtras();
    	// Requires intent extras, since getExtras can return null. A missing type defaults to
    	// empty, which leads to the server check.
    	type = bundle.getString("type", "");
        requestToken = Cache.getCached(mContext,SDKConfig.KEY_REQUESTTOKEN);
    }

    @Override
    protected void initActions() {

    	if (type.equals("notsetemail")){
    		showNotSetView();
    	}else{
    		secureLayout.setVisibility(View.GONE);
	        mLoadingView.showLoading("");
	        secureEmailPresenter.checkSecureEmail(requestToken);
    	}
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows whenever there is text. The send button and its
                // background are enabled only for non-empty text that SuperIDUtils.isEmail
                // accepts.
                if (s.length() == 0) {
                    clearEmailButton.setVisibility(View.GONE);
                } else {
                    clearEmailButton.setVisibility(View.VISIBLE);
                }
                if (s.length() > 0 && SuperIDUtils.isEmail(s.toString())) {
                    saveMailButton.setClickable(true);
                    saveMailButton.setEnabled(true);
                    saveMailButton.setBackgroundDrawable(getResources().getDrawable(MResource.getIdByName(mContext, "drawable", "superid_button_faceselector")));
                } else {
                    saveMailButton.setClickable(false);
                    saveMailButton.setEnabled(false);
                    saveMailButton.setBackgroundDrawable(getResources().getDrawable(MResource.getIdByName(mContext, "drawable", "superid_common_confirm_btn_normal_unclickable")));
                }
            }
        });

    }

	@Override
	public void showHasSetView(String email) {
		emailEditText.setVisibility(View.GONE);
		clearEmailButton.setVisibility(View.GONE);
		notReceiveTextView.setVisibility(View.GONE);
		saveMailButton.setVisibility(View.GONE);

		emailTextView.setVisibility(View.VISIBLE);
		emailTextView.setText(email);

		tipsTextView
				.setText(MResource.getIdByName(getApplication(),
						"string", "superid_tips_secureemailtextc"));
	}

	@Override
	public void showNotSetView() {
		emailTextView.setVisibility(View.GONE);
		notReceiveTextView.setVisibility(View.GONE);

		tipsTextView
				.setText(MResource.getIdByName(getApplication(),
						"string", "superid_tips_secureemailtexta"));
	}

	@Override
	public void showLoading(String msg) {
		mLoadingView.showLoading(msg);
	}

	@Override
	public void hideLoading(boolean isSuccessForProgress) {
		mLoadingView.hideLoading(this, isSuccessForProgress);
	}

	@Override
	public void sendSecureEmailSuccess(String email) {
		mLoadingView.hideLoading(this, false);
        saveMailButton.setEnabled(true);
        emailEditText.setVisibility(View.GONE);
        clearEmailButton.setVisibility(View.GONE);
        emailTextView.setVisibility(View.VISIBLE);
        emailTextView.setText(email);
        tipsTextView.setText(MResource.getStringId(getApplication(), "superid_tips_secureemailtextb"));
        saveMailButton.setText(MResource.getStringId(getApplication(), "superid_aciton_closeview"));
        notReceiveTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setSecureEMailText(String text) {
		emailEditText.setText(text);
	}

	@Override
	public void setLlSercureVisibility(int visibility) {
		secureLayout.setVisibility(visibility);
	}




    /**
     * 发送验证邮件
     */
	public void btnSaveMail(View v)
    {
        // Disabled before any request so a second tap cannot send twice. It is re-enabled on
        // invalid input or by sendSecureEmailSuccess.
        saveMailButton.setEnabled(false);
        // A visible not-received link means the email was already sent, so the button now acts as
        // close.
        if (notReceiveTextView.getVisibility() == View.VISIBLE){
            mEAnalytics.addEvent("014");
            finish();
        }else {
            // The resubmit label, set by btnNotReceivEmail, separates a resend (event 016) from a
            // first send (event 013).
            if(saveMailButton.getText().equals(getText(MResource.getIdByName(getApplication(), "string", "superid_aciton_resubmit")))){
                mEAnalytics.addEvent("016");
            }
            else{
                mEAnalytics.addEvent("013");
            }
            String emailText = emailEditText.getText().toString();
            // On invalid input the button is re-enabled and a toast is shown, and no request is
            // sent.
            if (SuperIDUtils.isEmail(emailText))
            {
                mLoadingView.showLoading("");
                secureEmailPresenter.sendSecureEmail(emailText,requestToken);
            }
            else
            {
                saveMailButton.setEnabled(true);
                Toast.makeText(this, MResource.getIdByName(getApplication(), "string", "superid_tips_secureemailfail"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 清楚邮箱地址
     */
    public void btnEmailEdClear(View v)
    {
        emailEditText.setText("");
    }

    /**
     * Returns to the entry form with the resubmit label. showNotSetView hides notReceiveTextView,
     * so the next btnSaveMail click sends again instead of closing.
     */
    public void btnNotReceivEmail(View v)
    {
        mEAnalytics.addEvent("015");
        showNotSetView();
        emailEditText.setVisibility(View.VISIBLE);
        saveMailButton.setText(MResource.getIdByName(getApplication(), "string", "superid_aciton_resubmit"));
    }

    /**
     * Logs the same close event (014) as the sent-state path in btnSaveMail, then finishes.
     */
    public void btnSave(View view)
    {
        mEAnalytics.addEvent("014");
        finish();
    }

    /**
     * Logs the back event 000 and finishes.
     */
    public void btnBack(View view)
    {
        mEAnalytics.addEvent("000");
        finish();
    }

}
