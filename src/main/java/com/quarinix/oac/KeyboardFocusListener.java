/*
 * Asks the input method service to show the soft keyboard for a view whenever it gains focus;
 * losing focus does nothing.
 */
package com.quarinix.oac;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardFocusListener implements View.OnFocusChangeListener {
    private Game mGame;

    public KeyboardFocusListener(Game game) {
        mGame = game;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) Game.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(v, 0);
            }
        }
    }
}
