/*
 * Checks that Aty_AgreeItem loads the agreement address that matches the device locale. Each
 * locale opens a fresh page, and the test compares the WebView's last loaded URL with the
 * SDKConfig constant for that locale.
 */
package com.fendetia.facesdk.aty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgreeItemTest {

    /** The agreement page follows the device language: simplified, traditional Chinese, else English. */
    @Test
    public void agreementUrlPerLanguage() {
        assertEquals(SDKConfig.SUPERID_AGREEITEMURL, urlFor("zh-rCN"));
        assertEquals(SDKConfig.SUPERID_AGREEITEMTWURL, urlFor("zh-rTW"));
        assertEquals(SDKConfig.SUPERID_AGREEITEMENURL, urlFor("en-rUS"));
    }

    private String urlFor(String qualifiers) {
        // The qualifiers must be set before the activity is built, because the page picks its URL
        // when it is created.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Aty_AgreeItem page = Robolectric.setupActivity(Aty_AgreeItem.class);
        // The shadow reports the URL the page asked the WebView to load; no real network load
        // happens.
        return shadowOf((WebView) page.findViewById(MResource.getId(page, "wv_agreeitem"))).getLastLoadedUrl();
    }
}
