/*
 * Holds on-screen text input state in two independent groups. The mText, flag and layout fields
 * are written by GameRenderer.setKeyboard and read by the game's handler, while hideKeyboard,
 * setText and onInputComplete post handler messages 3 and 4 to hide the box or refresh its text.
 * The mValue group is edited key by key through onKey and is shown or hidden through the input
 * method service.
 */
package com.quarinix.oac;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public class Keyboard
{
	public static final String VALID_KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 1234567890.#$&*_-+/\\|";
	/**
	 * Bytes of VALID_KEYS in the platform default charset; every key is ASCII, so byte i matches
	 * character i.
	 */
	public static byte VALID_KEYS_VALUES[] = VALID_KEYS.getBytes();
	
	private Context mContext;
	private GameGLSurfaceView mView;
	
	public int mHeight = 50;
	public int mPosX = 0;
	public int mPosY = 0;
	public int mWidth = 100;
	
	public String mText = "";
	
	public boolean mIsKeyboardRequired = false;
	public boolean mIsReturnKeyboard = false;
	public boolean mIsPassword = false;
	
	public int mLengthLimit = 250;
	
	public boolean mReturnPressed = false;
	public boolean mCancelled = false;
	
	public String mValue;
	public int mMaxLength = 250;
	public boolean mIsVisible;
	
	public Keyboard(Context context, GameGLSurfaceView view)
	{
		mContext = context;
		mView = view;
		mValue = "";
		mIsVisible = false;
	}
	
	public void show(String initialText, int maxLength)
	{
		mValue = initialText != null ? initialText : "";
		mMaxLength = maxLength;
		mIsVisible = true;
		mReturnPressed = false;
		mCancelled = false;
		
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mView, InputMethodManager.SHOW_FORCED);
		}
	}
	
	public void hide()
	{
		if (mIsVisible) {
			mIsVisible = false;
			
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
			}
		}
	}
	
	public void hideKeyboard() 
	{
		mIsKeyboardRequired = false;
		// Marks the input as finished for isReturnkeyboard and clears the request, so the next
		// setKeyboard applies a new length limit.
		mIsReturnKeyboard = true;

		if ((Game.sInstance != null) && (Game.sInstance.mHandler != null)) {
			Game.sInstance.mHandler.sendEmptyMessage(3);
		}
	}

	public void onInputComplete(int actionId, int keyCode)
	{
		mIsReturnKeyboard = true;
		// The engine is told that input is finished before the box is hidden.
		GameRenderer.onKeyboardFinish();
		hideKeyboard();
	}
	
	public void setText(String text) 
	{
		mText = text;

		if ((Game.sInstance != null) && (Game.sInstance.mHandler != null)) {
			Game.sInstance.mHandler.sendEmptyMessage(4);
		}
	}

	public void onKey(int keyChar, int keyCode)
	{
		// Enter and Back end input without changing mValue.
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
			GameRenderer.onKeyboardFinish();
			return;
		}
		
		// Delete removes the last character; on empty input nothing happens.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (mValue.length() > 0) {
				mValue = mValue.substring(0, mValue.length() - 1);
			}
		} else if (mValue.length() < mMaxLength) {
			// Characters outside VALID_KEYS are dropped: keyChar 65 appends 'A', and nothing is
			// appended once mValue reaches mMaxLength.
			for (int i = 0; i < VALID_KEYS_VALUES.length; i++) {
				if (VALID_KEYS_VALUES[i] == keyChar) {
					mValue = mValue + VALID_KEYS.charAt(i);
					break;
				}
			}
		}
	}
	
	public boolean isVisible()
	{
		return mIsVisible;
	}
	
	public void setValue(String value)
	{
		mValue = value;
	}
	
	public String getValue()
	{
		return mValue;
	}
	
	public void setMaxLength(int maxLength)
	{
		mMaxLength = maxLength;
	}
	
	public void reset()
	{
		mValue = "";
	}
}
