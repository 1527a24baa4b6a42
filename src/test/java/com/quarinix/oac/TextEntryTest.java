package com.quarinix.oac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {
    @Test
    public void theEngineOpensTheEditBoxAndDoneHandsTheTextOver() throws Exception {
        Game game = GameRun.start();
        // Mode 1 is plain text. The remaining arguments are the initial text, max length 8, left
        // padding 12, top padding 34, min width 300 and min height 40, as asserted below.
        GameRenderer.setKeyboard(1, "name", 8, 12, 34, 300, 40);
        Host.idle(10);
        assertEquals(View.VISIBLE, game.mKeyboardFrame.getVisibility());
        assertEquals("name", game.mEditText.getText().toString());
        assertEquals(12, game.mKeyboardFrame.getPaddingLeft());
        assertEquals(34, game.mKeyboardFrame.getPaddingTop());
        assertEquals(300, game.mEditText.getMinWidth());
        assertEquals(40, game.mEditText.getMinHeight());
        assertEquals(InputType.TYPE_CLASS_TEXT, game.mEditText.getInputType());
        assertEquals(8, ((InputFilter.LengthFilter) game.mEditText.getFilters()[0]).getMax());

        // Done trims the text, so "  hero  " is handed over as "hero".
        game.mEditText.setText("  hero  ");
        long mark = GameRun.mark();
        game.mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle(10);
        // Done logs only onKeyboardFinish to the engine.
        assertEquals("[onKeyboardFinish]", GameRun.engine(mark).toString());
        assertEquals(View.GONE, game.mKeyboardFrame.getVisibility());
        // Compared with the default-charset bytes of "hero".
        assertArrayEquals("hero".getBytes(), GameRenderer.getKeyboardText());
        assertEquals(1, GameRenderer.isReturnkeyboard());
    }

    @Test
    public void passwordModeBackAndEngineCalls() throws Exception {
        Game game = GameRun.start();
        // Mode 2 is a password field.
        GameRenderer.setKeyboard(2, "", 16, 0, 0, 200, 30);
        Host.idle(10);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, game.mEditText.getInputType());
        GameRenderer.setKeyboardText("secret");
        Host.idle(10);
        assertEquals("secret", game.mEditText.getText().toString());

        long mark = GameRun.mark();
        // Both the down and the up event of Back are sent. Together they close the frame and log
        // onKeyboardFinish.
        game.mEditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.mEditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle(10);
        assertEquals("[onKeyboardFinish]", GameRun.engine(mark).toString());
        assertEquals(View.GONE, game.mKeyboardFrame.getVisibility());

        // Of two requests made before the looper runs, the first one's length of 4 is kept, not
        // 99.
        GameRenderer.setKeyboard(1, "", 4, 0, 0, 200, 30);
        GameRenderer.setKeyboard(1, "", 99, 0, 0, 200, 30);
        Host.idle(10);
        assertEquals(4, ((InputFilter.LengthFilter) game.mEditText.getFilters()[0]).getMax());
        assertEquals(1, GameRenderer.isKeyboardRequired());
        // Mode 0 hides the frame and clears isKeyboardRequired.
        GameRenderer.setKeyboard(0, null, 0, 0, 0, 0, 0);
        Host.idle(10);
        assertEquals(View.GONE, game.mKeyboardFrame.getVisibility());
        assertEquals(0, GameRenderer.isKeyboardRequired());
    }

    @Test
    public void onKeyAcceptsListedCharactersDeletesAndCaps() throws Exception {
        // Built without Game, so onKey is tested alone.
        Keyboard keyboard = new Keyboard(Host.context(), null);
        keyboard.mMaxLength = 3;
        // With a maximum of 3, '!' is refused even though there is room. 'Z' arrives when three
        // characters are already held.
        keyboard.onKey('a', 0);
        keyboard.onKey('!', 0);
        keyboard.onKey('7', 0);
        keyboard.onKey('#', 0);
        keyboard.onKey('Z', 0);
        assertEquals("a7#", keyboard.getValue());
        // Key code 67 deletes the last character. Key code 66 finishes without adding 'x'.
        keyboard.onKey(0, 67);
        assertEquals("a7", keyboard.getValue());
        long mark = GameRun.mark();
        keyboard.onKey('x', 66);
        assertEquals("a7", keyboard.getValue());
        assertTrue(GameRun.engine(mark).contains("onKeyboardFinish"));
    }
}
