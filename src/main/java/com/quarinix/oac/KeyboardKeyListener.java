/*
 * Passes every key event on unhandled, returning false so the view's own key handling still runs.
 */
package com.quarinix.oac;

import android.view.KeyEvent;
import android.view.View;

public class KeyboardKeyListener implements View.OnKeyListener {
    private Game mGame;

    public KeyboardKeyListener(Game game) {
        mGame = game;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }
}
