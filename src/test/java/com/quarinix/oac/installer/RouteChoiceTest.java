package com.quarinix.oac.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;

import com.quarinix.oac.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteChoiceTest {
    private static int colour(Object item) {
        Spanned text = (Spanned) item;
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void routesAreMeasuredAndContinueSavesTheChoiceAndStartsTheInstaller() throws Exception {
        // The saved route is 1-based and the list position 0-based: route 2 shows checked at
        // position 1, and picking position 0 saves route 1.
        Host.context().getSharedPreferences("oac_login_routes_v1", Context.MODE_PRIVATE).edit().putInt("route", 2).commit();
        Installer installer = Installer.launch(4096, true);
        // S2 and S3 time out here while S1 answers; the last await waits for a measured time.
        installer.await("S3    timeout");
        installer.await("S2    timeout");
        installer.await("ms\n");
        ListView routes = (ListView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals(1, routes.getCheckedItemPosition());
        assertTrue(routes.getAdapter().getItem(0).toString().matches("S1    \\d+ms"));
        // Measured rows and timed-out rows carry different colours.
        assertEquals(0xff2ead3b, colour(routes.getAdapter().getItem(0)));
        assertEquals(0xffe53935, colour(routes.getAdapter().getItem(2)));

        routes.performItemClick(null, 0, 0);
        installer.press("Continue to login");
        assertEquals(1, Host.context().getSharedPreferences("oac_login_routes_v1", Context.MODE_PRIVATE).getInt("route", 0));
        installer.await("The game needs");
        installer.stop();
    }

    @Test
    public void exitClosesTheInstaller() throws Exception {
        Installer installer = Installer.launch(4096, true);
        installer.press("Exit");
        assertTrue(installer.activity.isFinishing());
        // Exit dismisses the route dialog as well as finishing the activity.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
