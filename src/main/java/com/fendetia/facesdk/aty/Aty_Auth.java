/*
 * Shows the authorization screen for a just-registered account. initData reads the extras,
 * initView binds the views and creates the AuthPresenter, and initActions fills the views, picks
 * the avatar and may open the secure email screen at once. Authorize passes the phone, the saved
 * face file, the app user info and the cached request token to AuthPresenter, which reports
 * progress back through showLoading and hideLoading. Back, by button or system key, finishes with
 * SDKConfig.AUTH_BACK.
 */
package com.fendetia.facesdk.aty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.common.UserInfo;
import com.fendetia.facesdk.mvpview.AuthView;
import com.fendetia.facesdk.net.AsyncBitmapLoader;
import com.fendetia.facesdk.presenter.AuthPresenter;
import com.fendetia.facesdk.view.LoadingView;

import java.io.File;

/**
 * Authorization page opened after sign-up (request code 101). It shows the account from the
 * extras; authorize ends with 109 through AuthPresenter, back with 110. With isjump2edit the name
 * can be entered first, with isjump2securemail the secure email form opens over it.
 */
public class Aty_Auth extends BaseActivity implements AuthView {

    private LoadingView mLoadingView;
    private ImageView avatarImageView;
    private TextView nameTextView, phoneTextView;
    private EditText nameEditText;
    private boolean isJump2Edit, isJump2SecureMail;
    private String name, avatar, phone, appUserInfo;
    private AuthPresenter authPresenter;

    @Override
    protected int getContentLayoutId() {
        return MResource.getLayoutId(this, "superid_activity_auth");
    }

    @Override
    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        // getExtras is read without a null check, so this screen has to be started with extras;
        // missing keys read as false or "".
        isJump2Edit = bundle.getBoolean("isjump2edit");
        isJump2SecureMail = bundle.getBoolean("isjump2securemail");
        name = bundle.getString("name", "");
        avatar = bundle.getString("avatar", "");
        phone = bundle.getString("phone", "");
        // The app's user info goes to updateAppInfo after the token; none skips that step.
        appUserInfo = bundle.getString(SDKConfig.INTENT_APPUSERINFO, "");
    }

    @Override
    protected void initView() {
        mLoadingView = (LoadingView) findViewById("wiget_loading");
        avatarImageView = (ImageView) findViewById("iv_avatar");
        nameTextView = (TextView) findViewById("tv_name");
        nameEditText = (EditText) findViewById("ed_name");
        phoneTextView = (TextView) findViewById("tv_phone");
        ((TextView) findViewById("bar_title")).setText(MResource.getStringId(this, "superid_title_auth"));
        authPresenter = new AuthPresenter(this, this);
    }

    @Override
    protected void initActions() {
        String[] phones = SuperIDUtils.resolveStringPhone(phone);
        // phones[0] is shown after a plus sign and phones[1] after a space.
        phoneTextView.setText("+" + phones[0] + " " + phones[1]);
        nameTextView.setText(name);
        nameEditText.setText(name);
        // Exactly one of the label and the editable field is visible, and both start out with the
        // same name.
        nameTextView.setVisibility(isJump2Edit ? View.GONE : View.VISIBLE);
        nameEditText.setVisibility(isJump2Edit ? View.VISIBLE : View.GONE);
        // The face clipped at sign-up is saved under the phone; otherwise the avatar URL is loaded.
        File face = faceFile();
        if (face != null) {
            avatarImageView.setImageBitmap(BitmapFactory.decodeFile(face.getPath()));
        } else if (!avatar.equals("")) {
            new AsyncBitmapLoader().loadBitmap(this, "avatar", avatarImageView, avatar, new AsyncBitmapLoader.ImageCallBack() {
                @Override
                public void imageLoad(ImageView imageView, Bitmap bitmap) {
                    // A failed load leaves the image view as it was.
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap);
                }
            });
        }
        if (isJump2SecureMail) {
            // The email screen opens on top and this one stays in the back stack, so finishing it
            // comes back here.
            Intent intent = new Intent(this, Aty_SecureEmail.class);
            intent.putExtra("type", "notsetemail");
            startActivity(intent);
        }
    }

    private File faceFile() {
        // The file is looked up again on each call, so btnAuth also finds a face saved after the
        // screen opened; null if there is none.
        File face = new File(SDKConfig.TEMP_PATH, phone + ".JPEG");
        return face.exists() ? face : null;
    }

    @Override
    public void showLoading(String content) {
        mLoadingView.showLoading(content);
    }

    @Override
    public void hideLoading(boolean isSuccessForProgress) {
        mLoadingView.hideLoading(this, isSuccessForProgress);
    }

    /**
     * 授权：换取access token，成功后以109返回
     */
    public void btnAuth(View v) {
        if (isJump2Edit) {
            // The typed, trimmed name goes into the shared UserInfo only in edit mode, and before
            // the request is made.
            UserInfo.getInstance().mName = nameEditText.getText().toString().trim();
        }
        // The request token is read from the cache at the moment of the tap.
        authPresenter.accessToken(phone, faceFile(), appUserInfo, Cache.getCached(this, SDKConfig.KEY_REQUESTTOKEN));
    }

    public void btnBack(View v) {
        setResult(SDKConfig.AUTH_BACK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back also returns AUTH_BACK instead of the default canceled result.
        btnBack(null);
    }
}
