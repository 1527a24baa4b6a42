/*
 * Finishes text input when the soft keyboard's Done action fires, copying the field's text into
 * its keyboard and then ending input.
 */
package com.quarinix.oac;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class KeyboardEditorListener implements TextView.OnEditorActionListener {
    private Game mGame;

    public KeyboardEditorListener(Game game) {
        mGame = game;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (mGame != null) {
                if (mGame.mEditText != null) {
                    gEditText editText = mGame.mEditText;
                    if (editText.mKeyboard != null) {
                        editText.mKeyboard.setText(v.getText().toString());
                        editText.mKeyboard.onInputComplete(0, KeyEvent.KEYCODE_ENTER);
                    }
                }
            }
        }
        // Returning false leaves every action to TextView's default handling.
        return false;
    }
}
