/*
 * Robolectric tests of the Aty_Auth page, opened with the extras the account sign-up flow passes
 * it. Before each test, setUp obtains an app token and prepares the fixed phone with face value
 * 200. Each test either taps a button and waits for the page to finish or calls back directly,
 * then checks the result code, the cached tokens and name, and the apps the StandIn server lists
 * as bound to the phone.
 */
package com.fendetia.facesdk.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.testing.HostApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AuthScreenTest {

    private static final String PHONE = "13800000021";

    @Before
    public void signUp() {
        ScreenHost.appToken();
        ScreenHost.requestToken(PHONE, 200);
    }

    /** The extras SuperIDAccountManager.signUp starts the page with. */
    private Aty_Auth open(boolean edit, boolean secureMail, String name, String appUserInfo) {
        Intent intent = new Intent(ScreenHost.app(), Aty_Auth.class);
        intent.putExtra("isjump2edit", edit);
        intent.putExtra("isjump2securemail", secureMail);
        intent.putExtra("name", name);
        intent.putExtra("avatar", "");
        intent.putExtra("phone", PHONE);
        intent.putExtra("intent_seruserinfo", "{\"phone\":\"" + PHONE + "\"}");
        // The app user info extra is left out entirely when null, so two of the tests open the
        // page without it.
        if (appUserInfo != null) intent.putExtra("intent_appuserinfo", appUserInfo);
        intent.putExtra("intent_phonenum", PHONE);
        return Robolectric.buildActivity(Aty_Auth.class, intent).setup().get();
    }

    /**
     * The button is found by its resource name. The test waits until the page finishes before
     * reading the result code, because authorizing completes asynchronously.
     */
    private int tap(Aty_Auth page, String button) {
        page.findViewById(MResource.getId(page, button)).performClick();
        HostApp.waitFor(page::isFinishing);
        return shadowOf(page).getResultCode();
    }

    /** Asked for a secure email, the page opens that form first; authorizing binds the account, sends the app's user info and ends with 109. */
    @Test
    public void authorizeBindsTheAccount() {
        Aty_Auth page = open(false, true, "Ann", "{\"name\":\"Ann\",\"level\":3}");
        // The first activity the page starts must be the secure email form, asked for with type
        // "notsetemail".
        Intent form = shadowOf(page).getNextStartedActivity();
        assertEquals(Aty_SecureEmail.class.getName(), form.getComponent().getClassName());
        assertEquals("notsetemail", form.getStringExtra("type"));
        assertEquals("Ann", ((TextView) page.findViewById(MResource.getId(page, "tv_name"))).getText().toString());

        // 109 means authorization succeeded, after which an access token and the phone must both
        // be cached.
        assertEquals(109, tap(page, "btn_auth"));
        assertFalse(Cache.getCached(page, "access_token").isEmpty());
        assertEquals(PHONE, Cache.getCached(page, "phone"));
        // The StandIn "show" command must now list demo-app among the apps bound to the phone.
        assertTrue(StandIn.command("show " + PHONE).contains("apps=[demo-app]"));
    }

    /** With isjump2edit the name is typed on the page and kept with the account; the face signUp saved under the phone is the avatar. */
    @Test
    public void nameEnteredBeforeAuthorizing() {
        // A bitmap saved under the phone becomes the avatar, so the image view must hold a
        // BitmapDrawable.
        SuperIDUtils.saveBitmap(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888), PHONE, 80);
        Aty_Auth page = open(true, false, "", null);
        assertTrue(((ImageView) page.findViewById(MResource.getId(page, "iv_avatar"))).getDrawable() instanceof BitmapDrawable);
        EditText name = page.findViewById(MResource.getId(page, "ed_name"));
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Bob");
        assertEquals(109, tap(page, "btn_auth"));
        assertEquals("Bob", Cache.getCached(page, "name"));
    }

    /** Back leaves with 110 and the account stays unbound. */
    @Test
    public void backReturns110() {
        Aty_Auth page = open(false, false, "Ann", null);
        // The back handler is called directly with a null view, so it must not use its argument.
        page.btnBack(null);
        assertEquals(110, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        // An empty app list confirms that going back bound nothing.
        assertTrue(StandIn.command("show " + PHONE).contains("apps=[]"));
    }
}
