/*
 * Drives a GL surface's render loop and bridges the native engine to an on-screen text input.
 * Surface callbacks start, resize and draw the engine through native methods, and each frame is
 * paced to a target rate by sleeping, then spinning until a shared deadline. Static keyboard
 * methods let callers read the typed text and flags or open, fill and close the input; opening
 * stores the layout in the shared Keyboard and posts message 2 to the game's handler, which
 * applies it to the views.
 */
package com.quarinix.oac;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	private static final String LOG_TAG = "OAC_GameRenderer";
	public static Keyboard sKeyboard;
	public static Context sContext;
    private static volatile int sTargetFPS = 60;
    private static volatile long sNextFrameNs = 0;
    /**
     * The last millisecond before a deadline is busy-waited rather than slept, since Thread.sleep
     * can overshoot.
     */
    private static final long SPIN_RESERVE_NS = 1_000_000L;
	private static boolean sIsContextLost;
    private static boolean sHasSurfaceChanged;
	private GameGLSurfaceView mSurfaceView;

	public GameRenderer(Context context, GameGLSurfaceView view) {
		sContext = context;
		this.mSurfaceView = view;
		sKeyboard = new Keyboard(context, view);
		sIsContextLost = false;
	}

	public static Keyboard getKeyboard() {
		return sKeyboard;
	}
	
	/**
	 * Returns the text trimmed and encoded with the platform default charset, or a single zero
	 * byte when no keyboard exists.
	 */
	public static byte[] getKeyboardText() 
	{
		if (sKeyboard == null) {
			return new byte[]{0};
		}
		return sKeyboard.mText.trim().getBytes();
	}
	
	public static int isKeyboardRequired() 
	{
		return ((sKeyboard != null) && sKeyboard.mIsKeyboardRequired) ? 1 : 0;
	}
	
	public static int isReturnkeyboard() 
	{
		return ((sKeyboard != null) && sKeyboard.mIsReturnKeyboard) ? 1 : 0;
	}
	
	/**
	 * State 0 closes the input; any other state opens it, with 2 meaning password. The length
	 * limit is taken only when the input was not already required, so repeat calls while it is
	 * open change the position, size, mode and text but keep the first limit.
	 */
	public static void setKeyboard(int state, String text, int length, int x, int y, int dx, int dy) 
	{
		if (sKeyboard == null) return;

		switch (state) {
			case 0:
				sKeyboard.hideKeyboard();
				return;
			case 1:
			case 2:
				break;
		}
		boolean isPassword = (state == 2);
		if (!sKeyboard.mIsKeyboardRequired) {
			sKeyboard.mIsKeyboardRequired = true;
			sKeyboard.mIsReturnKeyboard   = false;
			sKeyboard.mLengthLimit        = length;
		}
				
		sKeyboard.mPosX        = x;
		sKeyboard.mPosY        = y;
		sKeyboard.mWidth       = dx;
		sKeyboard.mHeight      = dy;
		sKeyboard.mIsPassword  = isPassword;
		// The box opens with the text the engine gives.
		sKeyboard.mText = text;
		
		if ((Game.sInstance != null) && (Game.sInstance.mHandler != null)) {
			Game.sInstance.mHandler.sendEmptyMessage(2);
		}
	}
	
	public static void setKeyboardText(String text) 
	{
		if (sKeyboard == null) return;
		sKeyboard.setText(text);
	}
	
	public static void destroy() 
	{
		Log.i("GameRenderer", "destroy() called - triggering native cleanup");
		nativeDestroy();
		sContext = null;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Game.showloading(1);

		int widthPixels = 0;
		int heightPixels = 0;

		if (mSurfaceView != null) {
			widthPixels = mSurfaceView.getWidth();
			heightPixels = mSurfaceView.getHeight();
		} else {
			/**
			 * Preparing variables to initialize the native engine.
			 */
			WindowManager windowManager = ((Activity) sContext).getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			widthPixels = display.getWidth();
			heightPixels = display.getHeight();
		}

		nativeInit();
		GLResLoader.init();
		Game.nativeInit();
		nativeStart(1, widthPixels, heightPixels, Game.sLanguageIndex);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (mSurfaceView == null) {
			return;
		} else if (width > height) {
			gl.glViewport(0, 0, width, height);
		} else {
			gl.glViewport(0, 0, height, width);
		}
		nativeResize(width, height);
		sHasSurfaceChanged = true;
	}

	public void onDrawFrame(GL10 gl) {
		// After a resize, frames are skipped while the keyguard restricts input; the first frame
		// after that clears the flag and draws.
		if (sHasSurfaceChanged) {
			if (Game.sKeyguardManager == null || !Game.sKeyguardManager.inKeyguardRestrictedInputMode()) {
				sHasSurfaceChanged = false;
			} else {
				return;
			}
		}

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		nativeRender();

		waitForNextFrame();
		RouteUi.onFrame();
	}

	/**
	 * Rounds to the nearest nanosecond: 60 fps gives (1_000_000_000 + 30) / 60 = 16_666_667. Rates
	 * below 1 count as 1.
	 */
	private static long framePeriodNs(int fps) {
		if (fps < 1) fps = 1;
		return (1_000_000_000L + fps / 2) / fps;
	}

	private static void waitForNextFrame() {
		final long period = framePeriodNs(sTargetFPS);
		long now = System.nanoTime();

		long deadline = sNextFrameNs;
		if (deadline == 0) {
			deadline = now;
		}

		long remainingNs = deadline - now;

		if (remainingNs > 0) {
			// Sleeps whole milliseconds, leaving the reserve for spinning: with 10 ms left, 9 ms
			// are slept and the rest busy-waited; with 1.5 ms left, nothing is slept.
			long sleepNs = remainingNs - SPIN_RESERVE_NS;
			if (sleepNs > 0) {
				long sleepMs = sleepNs / 1_000_000L;
				if (sleepMs > 0) {
					try {
						Thread.sleep(sleepMs);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}

			while (System.nanoTime() < deadline) {
			}
			// Carry on from the deadline.
			now = deadline;
		}

		// When the deadline had already passed, the next one counts from the current time, so
		// missed time is not made up with faster frames.
		long nextDeadline = now + period;
		final long nowAfter = System.nanoTime();
		// When running late, jump ahead to the current time.
		if (nextDeadline < nowAfter - period) {
			nextDeadline = nowAfter + period;
		}
		sNextFrameNs = nextDeadline;
	}

	public static void swapEGLBuffers() {
		EGL10 egl10 = (EGL10) EGLContext.getEGL();
		EGLDisplay eglDpy = egl10.eglGetCurrentDisplay();
		EGLSurface eglSurf = egl10.eglGetCurrentSurface(EGL10.EGL_READ);
		egl10.eglSwapBuffers(eglDpy, eglSurf);
	}

	/**
	 * Clamps the rate to 30..120 (144 becomes 120) and asks for a matching display rate, ignoring
	 * any error. It then restarts pacing one period from now.
	 */
	public static void setTargetFPS(int fps) {
		if (fps < 30)  fps = 30;
		if (fps > 120) fps = 120;

		sTargetFPS = fps;

		try {
			OacDisplayRate.request(fps);
		} catch (Throwable t) {
		}

		sNextFrameNs = System.nanoTime() + framePeriodNs(fps);
	}
	
	public static native void nativeSetLostContext();
	private static native void nativeDestroy(); 
	private native void nativeInit();
	private static native void nativeStart(int mode, int width, int height, int lang);
	private static native void nativeResize(int width, int height);
	private static native void nativeRender();
	public static native void onKeyboardFinish();
}
