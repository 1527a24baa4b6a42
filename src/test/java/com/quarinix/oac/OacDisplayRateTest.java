package com.quarinix.oac;

import static org.junit.Assert.assertEquals;

import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OacDisplayRateTest {
    /**
     * setTargetFPS reaches the window attributes only after the main looper runs.
     */
    private static float requested(Game game, int fps) {
        GameRenderer.setTargetFPS(fps);
        ShadowLooper.idleMainLooper();
        return game.getWindow().getAttributes().preferredRefreshRate;
    }

    @Test
    public void targetFpsIsClampedAndPicksThePanelRate() throws Exception {
        Game game = GameRun.start();
        Display.Mode current = game.getWindowManager().getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight(), id = current.getModeId();
        // Three modes share the current size. The 144 Hz mode has twice the size and is never
        // picked, so a target of 500 gives 120.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(id, w, h, 60f), new Display.Mode(id + 1, w, h, 90f),
                new Display.Mode(id + 2, w, h, 120f), new Display.Mode(id + 3, w * 2, h * 2, 144f));

        assertEquals(120f, requested(game, 500), 0.01f);
        assertEquals(90f, requested(game, 75), 0.01f);
        // A target of 10 gives 0, so no rate is requested.
        assertEquals(0f, requested(game, 10), 0.01f);
    }

    @Test
    public void pickRateRules() {
        float[] rates = {60f, 90f, 120f};
        // 110 rounds up to 120, and 144 is capped at 120. A target of 60 gives 0, and so does 90
        // against {50, 60}.
        assertEquals(120f, OacDisplayRate.pickRate(rates, 3, 110, 1), 0.01f);
        assertEquals(120f, OacDisplayRate.pickRate(rates, 3, 144, 1), 0.01f);
        assertEquals(0f, OacDisplayRate.pickRate(rates, 3, 60, 1), 0.01f);
        assertEquals(0f, OacDisplayRate.pickRate(new float[] {50f, 60f}, 2, 90, 1), 0.01f);
    }
}
