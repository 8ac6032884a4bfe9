/*
 * Checks Aty_SecureEmail after signUp has fetched an app token and cached a request token for a
 * known, unbound user. open starts the page with an empty type extra and waits until ll_sercure is
 * visible; view and text look views up by resource name through MResource. One test has the server
 * hold a verified address and expects it shown with the form hidden. The other fills the form,
 * first with an invalid address and then with a valid one, and checks what the server stored.
 */
package com.fendetia.facesdk.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.testing.HostApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SecureEmailTest {

    private static final String PHONE = "13800000031";
    private Aty_SecureEmail page;

    @Before
    public void signUp() {
        ScreenHost.appToken();
        ScreenHost.requestToken(PHONE, 200);
    }

    /** Opened without a type, the page asks the server with the request token before it shows anything. */
    private void open() {
        // Tests must not read views before ll_sercure turns visible, which only happens once the
        // server has answered.
        page = Robolectric.buildActivity(Aty_SecureEmail.class, new Intent(ScreenHost.app(), Aty_SecureEmail.class).putExtra("type", ""))
                .setup().get();
        HostApp.waitFor(() -> view("ll_sercure").getVisibility() == View.VISIBLE);
    }

    private View view(String id) {
        return page.findViewById(MResource.getId(page, id));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void verifiedAddressIsShown() {
        StandIn.command("email " + PHONE + " ann@mail.example verified");
        open();
        assertEquals("ann@mail.example", text("tv_secureemail"));
        assertEquals(View.GONE, view("ed_secureemail").getVisibility());
        assertEquals(View.GONE, view("btn_savemail").getVisibility());
    }

    /** No address yet: the form; an invalid address is refused on the page, a valid one is sent and shown. */
    @Test
    public void notSetThenSent() {
        open();
        assertEquals(page.getString(MResource.getStringId(page, "superid_tips_secureemailtexta")), text("tips_sercure"));
        Button save = (Button) view("btn_savemail");

        ((EditText) view("ed_secureemail")).setText("ann@");
        assertFalse(save.isEnabled());
        // btnSaveMail is called directly, past the disabled button, and still refuses with the
        // fail toast.
        page.btnSaveMail(save);
        assertEquals(page.getString(MResource.getStringId(page, "superid_tips_secureemailfail")), ShadowToast.getTextOfLatestToast());
        // The show command lists "email= " with nothing after it, so nothing reached the server.
        assertTrue(StandIn.command("show " + PHONE).contains("email= "));

        ((EditText) view("ed_secureemail")).setText("ann@mail.example");
        assertTrue(save.isEnabled());
        save.performClick();
        // tv_notreceivemail turning visible marks the server's answer; the stored address is then
        // unverified.
        HostApp.waitFor(() -> view("tv_notreceivemail").getVisibility() == View.VISIBLE);
        assertEquals("ann@mail.example", text("tv_secureemail"));
        assertTrue(StandIn.command("show " + PHONE).contains("email=ann@mail.example verified=false"));
    }
}
