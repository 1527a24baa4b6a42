package com.quarinix.oac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RouteButtonTest {
    @Test
    public void theLoginScreenShowsTheButtonWhoseDialogSavesAnotherRouteAndExits() throws Exception {
        Game game = GameRun.start();
        Button button = GameStartTest.routeButton(game);
        assertEquals(View.GONE, button.getVisibility());
        // The button appears only after time passes and a frame is reported.
        Host.idle(300);
        RouteUi.onFrame();
        Host.idle(10);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        Screen routes = Screen.of(game);
        // Route rows are padded with trailing spaces, as in "S3    ".
        assertTrue(routes.text, routes.text.contains("Connection route") && routes.text.contains("S3    "));
        ((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 1, 1);
        routes.press("Select");
        Screen confirm = Screen.of(game);
        assertTrue(confirm.text, confirm.text.contains("Exit and reopen the game to use this route"));
        confirm.press("Save and exit");

        // List position 1, chosen above, is saved as route 2, just as position 0 is S1.
        assertEquals(2, game.getSharedPreferences("oac_login_routes_v1", Context.MODE_PRIVATE).getInt("route", 0));
        assertTrue(game.isFinishing());
        // Saving finishes the activity and also kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
