package com.quarinix.oac;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * STAND-IN for the social sign-in screen, a service that is not rebuilt here: it takes the
 * extras it is started with and closes without signing in.
 */
public class GLiveMain extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("GLiveMain", "sign-in not available: language=" + getIntent().getIntExtra("language", 0)
				+ " gginame=" + getIntent().getStringExtra("gginame"));
		finish();
	}
}
