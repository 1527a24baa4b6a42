package com.quarinix.oac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quarinix.oac.installer.GameInstaller;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * Returns the first Button directly under the content view, and fails when there is none.
     */
    static Button routeButton(Game game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button) return (Button) content.getChildAt(i);
        }
        throw new AssertionError("no route button");
    }

    @Test
    public void startsItsViewsHiddenAndTellsTheEngineItsDataAndDevice() throws Exception {
        long mark = GameRun.mark();
        Game game = GameRun.start();

        ViewGroup content = game.findViewById(android.R.id.content);
        // The GL surface must be the first child of the content view.
        assertTrue(content.getChildAt(0) instanceof GameGLSurfaceView);
        assertEquals(View.GONE, game.mLoadingLayout.getVisibility());
        assertEquals(View.GONE, game.mKeyboardFrame.getVisibility());
        assertEquals(View.GONE, routeButton(game).getVisibility());
        // The label and the route name are separated by two spaces.
        assertEquals("Connection route  S1", routeButton(game).getText().toString());
        List<String> engine = GameRun.engine(mark);
        // The data path given to the engine ends with a slash.
        assertTrue(engine.toString(), engine.contains("setDataPath " + game.getExternalFilesDir(null).getAbsolutePath() + "/"));
        assertTrue(engine.contains("Device.nativeInit"));
        assertTrue(engine.contains("nativeResume"));
    }

    @Test
    public void aSpanishDeviceGetsTheSpanishLanguage() throws Exception {
        // Set before start, because Game picks its language index while starting. For "es" that
        // index is 4.
        Locale.setDefault(new Locale("es", "ES"));
        GameRun.start();
        assertEquals(4, Game.sLanguageIndex);
    }

    @Test
    public void withoutTheInstallerInThisProcessItHandsOverToTheInstaller() {
        // The activity is built directly rather than through GameRun. With the flag false, Game
        // starts GameInstaller and finishes itself.
        GameInstaller.sbStarted = false;
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(GameInstaller.class.getName(), next.getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void loadingOverlayIsCentredForTypeOneAndBottomRightOtherwise() throws Exception {
        Game game = GameRun.start();
        Game.showloading(1);
        // showloading and hideloading reach the views only once the main looper runs, so each call
        // is followed by idle.
        Host.idle(10);
        assertEquals(View.VISIBLE, game.mLoadingLayout.getVisibility());
        assertEquals(Gravity.CENTER, game.mLoadingLayout.getGravity());
        Game.showloading(3);
        Host.idle(10);
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, game.mLoadingLayout.getGravity());
        Game.hideloading();
        Host.idle(10);
        assertEquals(View.GONE, game.mLoadingLayout.getVisibility());
    }
}
