package com.quarinix.oac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {
    @Test
    public void surfaceCallbacksDriveTheEngineAsTheGlThreadWould() throws Exception {
        Game game = GameRun.start();
        GameGLSurfaceView view = (GameGLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        GameRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        List<String> gl = new ArrayList<>();
        GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    gl.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        KeyguardManager keyguard = (KeyguardManager) game.getSystemService(Context.KEYGUARD_SERVICE);

        long mark = GameRun.mark();
        renderer.onSurfaceCreated(gl10, null);
        Host.idle(10);
        assertEquals(View.VISIBLE, game.mLoadingLayout.getVisibility());
        assertEquals(Arrays.asList("GameRenderer.nativeInit", "Game.nativeInit",
                String.format(Locale.US, "nativeStart 1 %d %d %d", view.getWidth(), view.getHeight(), Game.sLanguageIndex)),
                GameRun.engine(mark));

        mark = GameRun.mark();
        renderer.onSurfaceChanged(gl10, 480, 800);
        assertEquals("[glViewport[0, 0, 800, 480]]", gl.toString());
        shadowOf(keyguard).setinRestrictedInputMode(true);
        renderer.onDrawFrame(gl10);
        assertEquals(Arrays.asList("nativeResize 480 800"), GameRun.engine(mark));
        assertEquals(1, gl.size());

        shadowOf(keyguard).setinRestrictedInputMode(false);
        Host.idle(300);
        renderer.onDrawFrame(gl10);
        assertEquals("glClear[16384]", gl.get(1));
        assertEquals(Arrays.asList("nativeResize 480 800", "nativeRender", "nativeLoginVisible"), GameRun.engine(mark));
        Host.idle(10);
        assertEquals(View.VISIBLE, GameStartTest.routeButton(game).getVisibility());
    }
}
