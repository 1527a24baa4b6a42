package com.quarinix.oac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceNoticeTest {
    /**
     * This path is relative to the served folder, and it also forms the request line "GET /"
     * followed by the path.
     */
    private static final String NOTICE = "oac13/maintenance-notice.json";

    private static int fetches() {
        // Counts every notice request since the server started, including those from earlier
        // tests. Callers therefore compare against a count taken beforehand.
        return (int) StandIns.metadataRequests().stream().filter(r -> r.equals("GET /" + NOTICE)).count();
    }

    /** Waits for the next fetch of the notice through the route, and lets its answer be shown. */
    private static void fetched(int before) {
        // Polls every 100 ms for up to 10 s. The extra 300 ms afterwards lets the answer reach a
        // dialog.
        long end = System.currentTimeMillis() + 10000;
        while (fetches() == before) {
            if (System.currentTimeMillis() > end) fail("the notice was not fetched");
            Host.idle(100);
        }
        Host.idle(300);
    }

    @Test
    public void anActiveNoticeShowsOncePerRevisionAndAgainOnATapOfTheLoginNotice() throws Exception {
        StandIns.start();
        StandIns.put(NOTICE, ("{\"active\":true,\"revision\":\"r7\",\"title\":\"Maintenance\","
                + "\"body\":\"Servers restart at 10:00\"}").getBytes("UTF-8"));
        // A fetch left pending by an earlier test's looper (reset before its delay ran) ends here.
        ReflectionHelpers.<AtomicBoolean>getStaticField(MaintenanceNotice.class, "IN_FLIGHT").set(false);
        // Taken before the activity starts, because starting it already fetches the notice.
        int before = fetches();
        ActivityController<Game> controller = GameRun.controller();
        Game game = controller.get();
        fetched(before);
        Screen notice = Screen.of(game);
        assertTrue(notice.text, notice.text.contains("Maintenance") && notice.text.contains("Servers restart at 10:00"));
        // Confirming stores the revision as seen.
        notice.press("确定");
        assertEquals("r7", game.getSharedPreferences("oac_maintenance_notice", Context.MODE_PRIVATE)
                .getString("seen_revision", ""));

        Dialog seen = ShadowDialog.getLatestDialog();
        before = fetches();
        // A pause and resume fetches again. The revision is unchanged, so no new dialog appears
        // and the earlier one stays dismissed.
        controller.pause().resume();
        fetched(before);
        assertTrue(seen == ShadowDialog.getLatestDialog() && !seen.isShowing());

        View decor = game.getWindow().getDecorView();
        // The tap lands at 83% of the width and 77% of the height, where the login notice is. It
        // fetches again and shows the notice even though r7 is already seen.
        float x = decor.getWidth() * 0.83f, y = decor.getHeight() * 0.77f;
        before = fetches();
        MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        assertTrue(game.onTouchEvent(tap));
        fetched(before);
        assertTrue(Screen.of(game).text.contains("Servers restart at 10:00"));
        // A tap near the top-left corner is not handled.
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0);
        assertFalse(MaintenanceNotice.handleLoginNoticeTouch(game, outside));
    }
}
