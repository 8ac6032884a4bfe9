/*
 * Shows the service agreement: the layout and title are looked up by name through MResource,
 * initActions picks one of three URLs from the current locale and loads it in the WebView, and
 * back just closes the screen.
 */
package com.fendetia.facesdk.aty;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;

import java.util.Locale;

/**
 * Shows the service agreement in the device language: simplified Chinese, traditional Chinese
 * (Taiwan, Hong Kong, Macau) or English for any other language.
 */
public class Aty_AgreeItem extends BaseActivity {

    private WebView agreeWebView;

    @Override
    protected int getContentLayoutId() {
        return MResource.getLayoutId(this, "superid_activity_agreeitem");
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        agreeWebView = (WebView) findViewById("wv_agreeitem");
        ((TextView) findViewById("bar_title")).setText(MResource.getStringId(this, "superid_title_agreeitem"));
    }

    @Override
    protected void initActions() {
        // For example, zh_TW, zh_HK and zh_MO get the traditional page; zh_CN, or zh with no
        // country, gets the simplified page; en_US and fr_FR get the English default.
        Locale locale = getResources().getConfiguration().locale;
        String url = SDKConfig.SUPERID_AGREEITEMENURL;
        if (locale.getLanguage().equals("zh")) {
            String country = locale.getCountry();
            url = country.equals("TW") || country.equals("HK") || country.equals("MO") ? SDKConfig.SUPERID_AGREEITEMTWURL : SDKConfig.SUPERID_AGREEITEMURL;
        }
        agreeWebView.loadUrl(url);
    }

    public void btnBack(View v) {
        finish();
    }
}
