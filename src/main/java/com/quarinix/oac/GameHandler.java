/*
 * Turns integer message codes into view changes on a Game's loading layout and on-screen text box.
 * Codes 0 and 1 show and hide the loading layout, 2 sizes, configures, fills and focuses the text
 * box from Game.sKeyboard, 3 hides the box's frame, and 4 refreshes only its text. Only msg.what
 * is read, so all data travels through Game fields, not the message.
 */
package com.quarinix.oac;

import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class GameHandler extends Handler {
    private Game mGame;

    public GameHandler(Game game) {
        mGame = game;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg == null) return;
        if (mGame == null) return;

        switch (msg.what) {
            case 0:
                if (mGame.mLoadingLayout != null) {
                    mGame.mLoadingLayout.setGravity(Game.sGravityValue);
                    mGame.mLoadingLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if (mGame.mLoadingLayout != null)
                    mGame.mLoadingLayout.setVisibility(View.GONE);
                break;
            case 2:
                // Any missing view or keyboard data turns the whole message into a no-op, because
                // every check runs before the first change.
                if (mGame.mKeyboardFrame == null) return;
                if (mGame.mEditText == null) return;
                if (Game.sKeyboard == null) return;
                if (Game.sKeyboard.mText == null) return;
                // Left and top padding place the box inside its frame at mPosX, mPosY; the equal
                // min and max values below pin the field to exactly mWidth by mHeight.
                mGame.mKeyboardFrame.setPadding(Game.sKeyboard.mPosX, Game.sKeyboard.mPosY, 0, 0);
                mGame.mEditText.setMaxWidth(Game.sKeyboard.mWidth);
                mGame.mEditText.setMinWidth(Game.sKeyboard.mWidth);
                mGame.mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

                // Password mode both sets the password input variation and masks the shown text;
                // otherwise the text is plain and single-line.
                if (Game.sKeyboard.mIsPassword) {
                    mGame.mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mGame.mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    mGame.mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    mGame.mEditText.setTransformationMethod(new SingleLineTransformationMethod());
                }
                mGame.mEditText.setMaxHeight(Game.sKeyboard.mHeight);
                mGame.mEditText.setMinHeight(Game.sKeyboard.mHeight);

                // The length given to setKeyboard caps how many characters can be typed.
                mGame.mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Game.sKeyboard.mLengthLimit) });
                mGame.mEditText.setEnabled(true);
                mGame.mEditText.setText(new String(Game.sKeyboard.mText), TextView.BufferType.NORMAL);
                // Puts the cursor after the last character, so for text "abc" the selection index
                // is 3.
                mGame.mEditText.setSelection(mGame.mEditText.getText().length());
                mGame.mKeyboardFrame.setVisibility(View.VISIBLE);
                // The frame is focused first and the field last, so the field ends up holding
                // focus for typing.
                mGame.mKeyboardFrame.requestFocus();
                mGame.mEditText.requestFocus();
                break;
            case 3:
                if (mGame.mKeyboardFrame != null)
                    mGame.mKeyboardFrame.setVisibility(View.GONE);
                break;
            case 4:
                if (mGame.mEditText == null) return;
                if (Game.sKeyboard == null) return;
                if (Game.sKeyboard.mText == null) return;
                // Only the text and cursor change here; size, mode, filters and visibility stay as
                // message 2 left them.
                mGame.mEditText.setText(new String(Game.sKeyboard.mText), TextView.BufferType.EDITABLE);
                mGame.mEditText.setSelection(mGame.mEditText.getText().length());
                break;
        }
    }
}
