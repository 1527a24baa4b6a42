package com.quarinix.oac;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;

public class gEditText extends EditText {
	
    public Keyboard mKeyboard;
    public FrameLayout mFrameLayout;

	public gEditText(Context context) {
		super(context);
	}

	public gEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public gEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// These keys are seen before the IME consumes them, so closing the keyboard still hands
		// the text over. A press comes as a key-down and a key-up; only the key-up hands it over.
		if ((event.getAction() == KeyEvent.ACTION_UP) && ((keyCode == KeyEvent.KEYCODE_ENTER) 
			|| (keyCode == KeyEvent.KEYCODE_BACK)
			|| (keyCode == KeyEvent.KEYCODE_MENU)
			|| (keyCode == KeyEvent.KEYCODE_SEARCH))) {
			if(null != this.mKeyboard){
				this.mKeyboard.setText(getText().toString());
				// Enter is passed for every one of these keys.
				this.mKeyboard.onInputComplete(0, KeyEvent.KEYCODE_ENTER);
			}
		}
		// Returning false lets the IME and view still handle the key normally.
		return false;
	}
}
