/*
 * Checks the round trip between the scan screen and Aty_CountryPage for both phone forms. The test
 * reads the scan screen's next request for a result, opens the country page with that intent,
 * clicks the country's row and hands the result back, so the choice appears on the form that
 * asked.
 */
package com.fendetia.facesdk.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CountryPageTest {

    /** The country picked on the page opened by the login form (80) or the register form (81) comes back to that form. */
    @Test
    public void pickedCountryReturnsToTheFormThatAskedForIt() {
        ScreenHost.appToken();
        // Action 1 opens the scan screen in sign-in mode; both forms live in its layout.
        Aty_FaceDetect scan = ScanUser.start(Aty_FaceDetect.class, "intent_action", 1);
        // The login form's selector must ask with request code 80, and the register form's
        // selector with 81.
        scan.btnLSelectCountry(null);
        pick(scan, 80, "Japan", "l_country");
        scan.btnRSelectCountry(null);
        pick(scan, 81, "Canada", "r_country");
    }

    private void pick(Aty_FaceDetect scan, int requestCode, String country, String formField) {
        ShadowActivity.IntentForResult asked = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        Aty_CountryPage page = Robolectric.buildActivity(Aty_CountryPage.class, asked.intent).setup().get();
        ListView list = page.findViewById(MResource.getId(page, "lv_country"));
        // findIndexOfItemContainingText finds the row by its visible text; the click must succeed
        // and finish the page.
        assertTrue(shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(country)));
        assertTrue(page.isFinishing());
        assertEquals(requestCode, shadowOf(page).getResultCode());
        // The result is delivered by hand because Robolectric doesn't route results between
        // activities on its own.
        shadowOf(scan).receiveResult(asked.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        String shown = ((TextView) scan.findViewById(MResource.getId(scan, formField))).getText().toString();
        // Example: request 80 picks Japan and expects "Japan +81", while request 81 picks Canada
        // and expects "Canada +1".
        assertEquals(country + " +" + (requestCode == 80 ? "81" : "1"), shown);
    }
}
