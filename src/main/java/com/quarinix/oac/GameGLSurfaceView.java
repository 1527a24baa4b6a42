package com.quarinix.oac;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** The game's GL view: draws through its GameRenderer and tells the engine of resume and pause. */
public class GameGLSurfaceView extends GLSurfaceView {
	private final GameRenderer mRenderer;

	public GameGLSurfaceView(Context context) {
		super(context);
		mRenderer = new GameRenderer(context, this);
		setRenderer(mRenderer);
	}

	public Keyboard getKeyboard() {
		return GameRenderer.getKeyboard();
	}

	public native void nativeResume();

	public native void nativePause();
}
