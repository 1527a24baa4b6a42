/*
 * Hosts the native game engine and connects it to the Android activity. A static block loads the
 * native library. onCreate waits for storage permission, then continueOnCreate either hands off to
 * the installer or builds the GL surface with two hidden overlays: a loading layout and a
 * text-entry frame. Touch, touchpad, key and accelerometer input are converted and forwarded to
 * native methods. The lifecycle callbacks coordinate native pause, GL context loss and in-app
 * billing state. The public static methods reach the running activity through sInstance and do
 * nothing, or return a default, while it is null.
 */
package com.quarinix.oac;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarinix.oac.GLUtils.Device;
import com.quarinix.oac.GLUtils.SUtils;
import com.quarinix.oac.iab.InAppBilling;
import com.quarinix.oac.installer.GameInstaller;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Game extends Activity implements SensorEventListener, SurfaceHolder.Callback, ViewTreeObserver.OnGlobalLayoutListener {
    private Bundle mSavedInstanceState;
    /**
     * Set in continueOnCreate and before the post-permission relaunch; from API 23, onResume stops
     * early while this is false, so native resume and sensors wait for the permission flow.
     */
    private boolean mPermissionsGranted = false;
    private static final int PERMISSION_REQUEST_STORAGE = 1001;

    private OrientationEventListener mOrientationListener; 
    private static boolean sVideoPlayed = true;
    public Handler mHandler;
    LinearLayout mLoadingLayout;
    FrameLayout mKeyboardFrame;
    gEditText mEditText;
    static Keyboard sKeyboard;
    static int sLoadingType;
    /**
     * False when MotionEvent.getSource is missing on the platform, which turns off the touchpad
     * branch of onTouchEvent.
     */
    private boolean mSupportsTouchSource;
    /**
     * The row index becomes sLanguageIndex; column 0 is compared with the locale's three-letter
     * language code, and column 1, when non-empty, with its three-letter country code.
     */
    private static String[][] sLanguageCodes = {{"eng", ""}, {"fra", "fre"}, {"deu", "ger"}, {"ita", ""}, {"spa", "spa"}, {"", ""}, {"jpn", ""}, {"kor", "KOR"}, {"zho", "CHN"}, };
    private static GameGLSurfaceView sGLSurfaceView;
    public static int sLanguageIndex;
    private Sensor mAccelerometer;
    private SensorManager mSensorManager;
    public static Game sInstance;
    public static Game sStaticInstance;
    private static ConnectivityManager sConnectivityManager;
    private static WifiManager sWifiManager;
    public static KeyguardManager sKeyguardManager;
    /**
     * Gravity for the loading overlay, written by showloading just before it posts message 0:
     * CENTER for type 1, right-bottom for any other type.
     */
    public static int sGravityValue;
    /**
     * Limits onUserInteraction to a single processTouchpadAsPointer call per activity instance.
     */
    private boolean mTouchpadPointerSet;
    /**
     * Always ends with a slash so a file name such as intro.mp4 can be appended directly.
     */
    private String mGameDataPath;
    private static final String LOG_TAG = "OAC_Game";

    // Load the native game library
    static {
        // Runs once, when the class is initialised; rethrowing makes class initialisation fail, so
        // no native method below can be reached without the library.
        try {
            System.loadLibrary("game");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to load native library 'game'. Device ABI may not be supported.", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Unexpected error loading native library", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mSavedInstanceState = savedInstanceState;
        
        // Fullscreen and keep-screen-on are applied to the window before any content exists.
        this.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hardware volume keys adjust the music stream; onKeyDown and onKeyUp leave those keys to
        // the system.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Must come before setContentView, which happens only in continueOnCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Runs before the permission gate so the native side has a data path even when this
        // instance stops to ask; continueOnCreate sets it again.
        initializeGameDataPath();
        
        // Runtime storage permission is asked for only on API 23 through 28; from API 29 the data
        // path is the app-specific external directory, which needs no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!checkStoragePermissions()) {
                // When the system says a rationale should be shown, a non-cancelable dialog either
                // asks again or finishes the activity.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    new AlertDialog.Builder(this)
                        .setTitle("Storage Permission Required")
                        .setMessage("Order & Chaos Online requires storage access to download game data and save your progress. Please grant storage permissions.")
                        .setPositiveButton("Grant Permissions", (dialog, which) -> {
                            requestStoragePermissions();
                        })
                        .setNegativeButton("Exit", (dialog, which) -> {
                            finish();
                        })
                        .setCancelable(false)
                        .show();
                } else {
                    requestStoragePermissions();
                }
                // Leaves onCreate without building the game; onRequestPermissionsResult later
                // relaunches the activity.
                return;
            }
        }
        
        continueOnCreate();
    }
    
    /**
     * True only when both the write and the read storage permissions are granted.
     */
    private boolean checkStoragePermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, 
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, 
            Manifest.permission.READ_EXTERNAL_STORAGE);
        
        return writePermission == PackageManager.PERMISSION_GRANTED && 
               readPermission == PackageManager.PERMISSION_GRANTED;
    }
    
    private void requestStoragePermissions() {
        ActivityCompat.requestPermissions(this,
            new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            },
            PERMISSION_REQUEST_STORAGE);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Results for any other request code are ignored.
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            // The activity relaunches itself with the same intent, so the new instance passes
            // checkStoragePermissions in onCreate and reaches continueOnCreate.
            if (allGranted) {
                mPermissionsGranted = true;
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            } else {
                // Any denied permission shows a dialog that cannot be dismissed and offers only to
                // ask again or exit.
                new AlertDialog.Builder(this)
                    .setTitle("Storage Permission Required")
                    .setMessage("Order & Chaos Online requires storage access to download game data and save your progress. The app cannot run without these permissions.\n\nPlease grant storage permissions when prompted.")
                    .setPositiveButton("Grant Permissions", (dialog, which) -> {
                        requestStoragePermissions();
                    })
                    .setNegativeButton("Exit", (dialog, which) -> {
                        finish();
                    })
                    .setCancelable(false)
                    .show();
            }
        }
    }
    
    /**
     * Second half of startup, reached only once storage access is settled.
     */
    private void continueOnCreate() {
        mPermissionsGranted = true;

        initializeGameDataPath();

        // Until the installer has set its started flag, control goes to the installer activity and
        // this one finishes; if that launch throws, the exception is swallowed and startup
        // continues here.
        if (!GameInstaller.sbStarted) {
            try {
                Intent intent = new Intent();
                intent.setClassName(getPackageName(), "com.quarinix.oac.installer.GameInstaller");
                startActivity(intent);
                finish();
                return;
            } catch (Exception e) { }
        }
        
        mHandler = new GameHandler(this);
        
        if (!sVideoPlayed) {
            String videoPath = mGameDataPath + "intro.mp4";
            playIntroVideo(videoPath);
            sVideoPlayed = true;
        }

        // The GL surface is the base content view; the later addContentView calls stack overlays
        // above it.
        sGLSurfaceView = new GameGLSurfaceView(this);
        setContentView(sGLSurfaceView);

        enableImmersiveMode();
        
        // Re-applies immersive mode whenever the system reports the fullscreen flag cleared, such
        // as after the user swipes the bars in.
        sGLSurfaceView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    enableImmersiveMode();
                }
            }
        });

        // Overlay setup errors are swallowed, so the game still starts with only the GL surface.
        try {
        	// The loading layout is added hidden and later shown or hidden through mHandler
        	// messages 0 and 1.
        	mLoadingLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.loadingly, null);
        	LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);        	
        	if (null != mLoadingLayout) {
				addContentView(mLoadingLayout, layoutParams);
				mLoadingLayout.setVisibility(View.GONE);    
			}
            
        	// The text-entry frame stays hidden until input is needed; the edit text gets the
        	// frame and the surface view's keyboard so its listeners can drive both.
        	mKeyboardFrame = (FrameLayout) getLayoutInflater().inflate(R.layout.textfield, null);
        	LayoutParams keyboardLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	if (null != mKeyboardFrame) {
				addContentView(mKeyboardFrame, keyboardLayoutParams);								
			}
        	mKeyboardFrame.setVisibility(View.GONE);
        	
			mEditText = new gEditText(this);
	        mKeyboardFrame.addView(mEditText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        sKeyboard = sGLSurfaceView.getKeyboard();
	        mEditText.mFrameLayout = mKeyboardFrame;
	        mEditText.mKeyboard = sKeyboard;
	        mEditText.setOnKeyListener(new KeyboardKeyListener(this));
	        mEditText.setOnFocusChangeListener(new KeyboardFocusListener(this));
	        mEditText.setOnEditorActionListener(new KeyboardEditorListener(this));
		} catch (Exception e) {
		}
        // The route button for the login screen, over the views above.
        RouteUi.attach(this);
        
        sKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        sKeyboard = sGLSurfaceView.getKeyboard();
        // Example: a French locale yields language "fra", matching row 1, so sLanguageIndex is 1;
        // a locale that matches no row gives 0.
        Locale curLocale = Locale.getDefault();
        sLanguageIndex = getLanguage(curLocale.getISO3Language(), curLocale.getISO3Country());
        // From here on, the static entry points can reach this activity.
        sInstance = sStaticInstance = this;
        sGLSurfaceView.getHolder().addCallback(this);
        sGLSurfaceView.requestFocus();
        sGLSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Probes for MotionEvent.getSource: on a platform without it the call raises a
        // LinkageError such as NoSuchMethodError, and touchpad handling is switched off.
        try {
            MotionEvent.obtain(1L, 1L, 0, 0.0F, 0.0F, 0).getSource();  

            mSupportsTouchSource = true;
        } catch (LinkageError e) {  
            mSupportsTouchSource = false;
        }
        SUtils.setContext(this);
        Device.init();
        InAppBilling.init(this);
        // Kept across activity instances; getNetworkType returns 0 until this has run.
        if (sConnectivityManager == null)
            sConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any failure while applying the display rate, including errors, is ignored.
            OacDisplayRate.applyNow(this);
        } catch (Throwable e) {
        }
        enableImmersiveMode();
        // Still waiting for the storage permission result
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mPermissionsGranted) {
            return;
        }
        // If no in-app billing flow was active, the GL context is marked lost and the native side
        // is resumed; the flag is then cleared either way, so it affects only this one resume.
        if (nativeIsActiveInAppBilling() == 0) {
            GameRenderer.nativeSetLostContext();
            if (sGLSurfaceView != null) {
                sGLSurfaceView.nativeResume();
            }
        }
        nativeResetActiveInAppBilling();
        // While the intro video has not completed, the video activity is started and this one
        // finishes, skipping the rest of resume.
        if (MyVideoView.isVideoCompleted() == 0) {
            playIntroVideo(mGameDataPath + "intro.mp4");
            return;
        }
        if (sGLSurfaceView != null) {
            sGLSurfaceView.onResume();
        }
        // The accelerometer listener is registered on every resume and removed in onStop.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        MaintenanceNotice.maybeShow(this);
    }

    @Override
    protected void onStop() {
        // Drops both listeners and their references; any exception, including one from
        // super.onStop, is swallowed.
        try {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }
            if (mOrientationListener != null) {
                mOrientationListener.disable();
                mOrientationListener = null;
            }
            super.onStop();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static native void setDataPath(String path);
    
    private void playIntroVideo(String video)
    {
        // Passes the file path as the "video_name" extra and finishes this activity; if the launch
        // throws, this activity keeps running.
        try {
                Intent intent = new Intent();
                intent.setClassName(this.getPackageName(), "com.quarinix.oac.MyVideoView");
                intent.putExtra("video_name", video);
                startActivity(intent);
                finish();
        } catch (Exception ex) {
            
        }
    }    
    

    public static native void nativeInit();

    /**
     * Scans from row 0 and returns the first row whose language matches, or whose non-empty
     * country code matches. Example: "ita" gives 3, and a language matching no earlier row with
     * country "CHN" gives 8. With no match the result is 0.
     */
    private static int getLanguage(String lang, String ct) {
        for (int i = 0; i < sLanguageCodes.length; i++) {
            if (sLanguageCodes[i][0].equals(lang) || ((sLanguageCodes[i][1].length() > 0) && (sLanguageCodes[i][1].equals(ct))))
                return i;
        }
        return 0;
    }

    /**
     * Maps gesture 0, 1 and 2 to pressed, moved and released; any other code, such as -1 from the
     * action table, sends nothing.
     */
    private void dispatchTouchEvent(int gestureId, int x, int y, int id) {
        switch (gestureId) {
        case 0:
            nativeTouchPressed(x, y, id);
            break;
        case 1:
            nativeTouchMoved(x, y, id);
            break;
        case 2:
            nativeTouchReleased(x, y, id);
        }
    }

    private native void nativeTouchMoved(int x, int y, int id);

    private native void nativeTouchPressed(int x, int y, int id);

    private native void nativeTouchReleased(int x, int y, int id);

    // TOUCH
    public boolean onTouchEvent(MotionEvent motionEvent) {
    	// The maintenance notice sees every touch first; when it consumes the event, nothing
    	// reaches the game.
    	if (MaintenanceNotice.handleLoginNoticeTouch(this, motionEvent)) {
    		return true;
    	}

        int motionAction = motionEvent.getAction();
        // action drops the pointer-index bits; pointerIndex extracts them and is 0 for actions
        // that carry none, such as ACTION_MOVE.
        int action = motionAction & MotionEvent.ACTION_MASK;
        int pointerCount = motionEvent.getPointerCount();
        int pointerIndex = (motionAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Touchpad input is handled on its own path and always consumed; y is flipped against 360,
        // so a raw y of 100 is sent as 260.
        if ((mSupportsTouchSource) && (InputDevice.SOURCE_TOUCHPAD == motionEvent.getSource())){
        	if (motionAction == MotionEvent.ACTION_DOWN){
            	 try {
            	    	int x = (int) motionEvent.getX(0);
            	    	int y = 360 -  (int) motionEvent.getY(0);
            	    	nativeTouchPadPressed(x,y,0);
            	    }catch(Exception e){}
            }
            // A secondary pointer going down is reported with its index, not its pointer id, as
            // the id.
            if (action == MotionEvent.ACTION_POINTER_DOWN){
            	
            	 try {
            	    	int x = (int) motionEvent.getX(pointerIndex);
            	    	int y = 360 -  (int) motionEvent.getY(pointerIndex);
            	    	nativeTouchPadPressed(x,y,pointerIndex);
            	    }catch(Exception e){}
            }
            // Reports pointer pointerIndex (0 for a move) with id 0, then pointers 0 to count-2
            // with ids counting down from count-1; for example, three pointers give calls for
            // pointers 0, 0, 1 with ids 0, 2, 1.
            if (motionAction == MotionEvent.ACTION_MOVE) {
            	
            	  	int x = (int) motionEvent.getX(pointerIndex);
            		int y = 360 -  (int) motionEvent.getY(pointerIndex);
            		nativeTouchPadMoved(x,y,pointerIndex);
            		int index = (pointerCount > 0 ? pointerCount - 1 : 0);
            		for (int i=0 ; i<pointerCount-1 ; ++i) {
            			if(index<0)
            			{
            				index =0;
            			}
            		       try{
            		    	   nativeTouchPadMoved((int)motionEvent.getX(i), 360 - (int)motionEvent.getY(i), index);
            		    	   index--;
            		       }catch(Exception e){}
            		}
            	    
            	
            	
            }
            // A secondary pointer going up is released with its index as the id.
            if (action == MotionEvent.ACTION_POINTER_UP) {
            	
            	  try {
           	    	int x = (int) motionEvent.getX(pointerIndex);
           	    	int y = 360 -  (int) motionEvent.getY(pointerIndex);
           	    	nativeTouchPadReleased(x,y,pointerIndex);
           	    }catch(Exception e){}
               
        }
            // The final lift releases every pointer still in the event, this time by pointer id.
            if (motionAction == MotionEvent.ACTION_UP) {
      		for (int i = 0; i < pointerCount; i++) {
      			int id = motionEvent.getPointerId(i);
      			try{
      			 nativeTouchPadReleased(   (int)motionEvent.getX(i), 360 - (int)motionEvent.getY(i), id);
      			}catch(Exception e){}
                
      		}
       }
            	return true;
        }
        
        // Indexed by the masked action: DOWN and POINTER_DOWN map to 0 (pressed), MOVE to 1, UP,
        // CANCEL and POINTER_UP to 2, and the other listed actions to -1.
        int actionID[] = {
            0, // MotionEvent.ACTION_DOWN
            2, // MotionEvent.ACTION_UP
            1, // MotionEvent.ACTION_MOVE
            2,
            -1,
            0, 
            2, 
            -1,
            -1,
            -1,
        };

        // For whole-gesture actions every pointer is dispatched with its own id and raw
        // coordinates; for POINTER_DOWN and POINTER_UP only the pointer that changed is
        // dispatched.
        if ((action != MotionEvent.ACTION_POINTER_DOWN) && (action != MotionEvent.ACTION_POINTER_UP)) {
            for (int i = 0; i < motionEvent.getPointerCount(); i++)
                dispatchTouchEvent(actionID[action], (int) motionEvent.getX(i),
                        (int) motionEvent.getY(i), motionEvent.getPointerId(i));
        } else {
            dispatchTouchEvent(actionID[action], (int) motionEvent.getX(pointerIndex),
                    (int) motionEvent.getY(pointerIndex), motionEvent
                            .getPointerId(pointerIndex));
        }
        return true;
    }

    public native void nativeTouchPadMoved(int x, int y, int id);

    public native void nativeTouchPadPressed(int x, int y, int id);

    public native void nativeTouchPadReleased(int x, int y, int id);

    @Override
    public void onUserInteraction() {
        // The flag is set after the attempt even when the native call threw, so it is never
        // retried on this instance.
        if (mTouchpadPointerSet)
            return;
        View view = null;
        try {
            // The root view's parent is passed to processTouchpadAsPointer with ACTION_DOWN and
            // intervals enabled.
            view = getWindow().getDecorView().getRootView();
            if (view != null) {
                ViewParent viewParent = view.getParent();
                if (viewParent != null) {
                    processTouchpadAsPointer(MotionEvent.ACTION_DOWN, viewParent, true);
                }
            }
        } catch (Exception ignored) {
        }
        mTouchpadPointerSet = true;
    }

    public static native boolean processTouchpadAsPointer(int eventType, ViewParent root, boolean enableIntervals);

    // SENSORS
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only accelerometer readings are forwarded, as raw x, y and z values.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            nativeAccelerometer(sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);        
        } 
    }

    private native void nativeAccelerometer(float x, float y, float z);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Camera and volume keys return false so the system handles them; every other key goes to
        // native code and is consumed.
        if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return false;
        nativeSetOnKeyDown(keyCode);
        return true;
    }

    private static native void nativeSetOnKeyDown(int keyCode);

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return false;
        nativeSetOnKeyUp(keyCode);
        return true;
    }

    private static native void nativeSetOnKeyUp(int keyCode);

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The activity is registered for global-layout and surface events in continueOnCreate, but
     * these callbacks act on neither.
     */
    @Override
    public void onGlobalLayout() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public native int nativeIsActiveInAppBilling();
    
    public native void nativeResetActiveInAppBilling();
    
    private native int nativeCanInterrupt();
    
    @Override
    protected void onPause() {
    	// Holds the UI thread in 10 ms sleeps until the native side reports it can be interrupted,
    	// so pause happens only at such a point.
    	while(0==nativeCanInterrupt()){  
    		try {
				Thread.sleep(10);
    		} catch (Exception e) {
			}
    	}
        super.onPause();
        // While an in-app billing flow is active, the GL view and native game are not paused;
        // onResume likewise skips the native resume and then clears the flag.
        if (nativeIsActiveInAppBilling()==0) {
            if (sGLSurfaceView != null) {
                sGLSurfaceView.onPause();
            }
            
            if (null != sGLSurfaceView) {
                sGLSurfaceView.nativePause();
            }
		}
    }

    private native void nativeEnd();
    
    
    public static void showloading(int type) {
      // Does nothing until continueOnCreate has created mHandler; the overlay change is posted to
      // the handler rather than made here.
      if (sInstance != null) {
    	  Handler handler = sInstance.mHandler;
    	  if (handler != null) {
			
			if (1 == type) {
				sGravityValue = Gravity.CENTER;
			} else {
				sGravityValue = Gravity.RIGHT|Gravity.BOTTOM;
			}
			 handler.sendEmptyMessage(0);
		}
    	  
      }         
    }
    
    public static void hideloading() {
    	if (sInstance != null) {
      	  Handler handler = sInstance.mHandler;
      	  if (handler != null) {			
      		  
  			 // Message 1 hides the overlay; does nothing until the handler exists.
  			 handler.sendEmptyMessage(1);
  		}
      	  
        }  
    }

    public static void triggerApkUpdate(final String url) {
        final Game game = sInstance;
        // Ignored for a null or empty URL or with no activity; the rest runs on the UI thread.
        if (game == null || url == null || url.isEmpty()) return;

        game.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // From API 26, without the install-unknown-apps permission, this opens that
                // settings page for the package and returns without downloading, so the update
                // must be triggered again afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!sInstance.getPackageManager().canRequestPackageInstalls()) {
                        Intent settingsIntent = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + sInstance.getPackageName())
                        );
                        sInstance.startActivity(settingsIntent);
                        return;
                    }
                }
                final File output = new File(
                    android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
                    "oac_update.apk"
                );
                // An earlier download is deleted so the new file can use the same fixed name.
                if (output.exists()) output.delete();

                android.app.DownloadManager dm = (android.app.DownloadManager) sInstance.getSystemService(Context.DOWNLOAD_SERVICE);
                android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
                request.setTitle("Game Update");
                request.setDescription("Tap when complete to install");
                request.setMimeType("application/vnd.android.package-archive");
                // The notification stays after completion so the user can tap it to install.
                request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "oac_update.apk");
                dm.enqueue(request);

                // Close the game after download begins
                sInstance.finishAffinity();
            }
        });
    }

    public static void Exit() {
    	// Releases the resource loader and, if a GL view was ever created, the renderer; then
    	// finishes the activity, or ends the process with System.exit(0) when there is none.
    	GLResLoader.destroy();
    	if (null != sGLSurfaceView) {
    		GameRenderer.destroy();
		}    	
        if (sInstance != null) {
            sInstance.finish();
        } else {
            System.exit(0);
        }
    }

    private native void nativeOrientation(float f1, float f2,
            float f3);
   

    public static int IsInternetAvaliable() {
        // Opens a connection to a fixed remote URL on the calling thread, blocking for up to 3 s
        // while connecting; returns 1 if it connects and 0 on any exception.
        int nResult = 0;
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(3000);
            urlc.connect();
            urlc.disconnect();
            nResult = 1;
        } catch (Exception e) {
        }
        return nResult;
    }

    private native void nativeSetOrientation(boolean b);

    public static int IsWifiEnabled() {
        int nResult = 0;

        // Returns 1 only when the Wi-Fi radio is enabled, whether or not it is connected; returns
        // 0 with no activity.
        if (sInstance == null)
            return nResult;

        sWifiManager = (WifiManager)sInstance.getSystemService(Context.WIFI_SERVICE);

        if (sWifiManager != null && sWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            nResult = 1;
        }
        return nResult;
    }

    // APP FUNCTIONS
    public static void OpenAndroidMarket() {
        // Uses an app that handles the store scheme if one resolves; otherwise, removing the
        // scheme prefix from the fixed fallback string leaves an http details URL for the same
        // package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=com.quarinix.oac"));
        
        if (sInstance != null) {
            if (sInstance.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/market://details?id=com.quarinix.oac".replace("market://",
                                "")));
            }
            sInstance.startActivity(intent);
        }
    }

    public static void initialize_Trophy(int[] trophyIds) {

    }

    public static void readFromFile() {

    }

    public static byte[] getUID() {
        // Returns the device's Android ID as default-charset bytes, or the bytes of "none" when
        // there is no activity or the ID is null or empty.
        if (sInstance == null)
            return "none".getBytes();
        String androidIdentity = Settings.System
                .getString(sInstance.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        if (androidIdentity == null || androidIdentity.equals("")) {
            androidIdentity = "none";
        }
        return androidIdentity.getBytes();
    }
    
    public static byte[] getDeviceIdOrResource() {
    	// The raw resource bytes take precedence; the device id is returned only when the resource
    	// yields null.
    	byte[] deviceId = Device.getDeviceIdBytes();
    	byte[] resData = GLResLoader.getResourceFull(R.raw.igli);
    	if (resData != null) return resData;
    	return deviceId;
    }

    public static byte[] getDeviceIdBytes() {
        return Device.getDeviceIdBytes();
    }

    public static Game getActivityContext() {
        return sInstance;
    }

    public static byte[] getHostName() {
        // Model and product joined by an underscore, as default-charset bytes.
        return (Build.MODEL + '_' + Build.PRODUCT).getBytes();
    }

    public static byte[] getVersionGame() {
        return "1.0.3".getBytes();
    }

    public static Activity getActivity() {
        return sInstance;
    }

    public static void UpdateVersion() throws InterruptedException {
    	// Shows the centred overlay, blocks the calling thread for one second, then hides it; both
    	// changes are posted through mHandler.
    	showloading(1);
    	try {
			Thread.sleep(1000);
		} catch (Exception ef) {
		}
    	hideloading();
    }

    public static int getNetworkType() {
        // Returns 2 for Wi-Fi or Ethernet, 1 for mobile, and 0 for no network, any other type, or
        // before continueOnCreate has set the manager.
        if (sConnectivityManager == null)
            return 0;
        NetworkInfo networkInfo = sConnectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return 0;
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return 2;
        if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
            return 2;
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            return 1;
        return 0;
    }

    public static void NotifyTrophy(int trophyId) {

    }

    public static int isExternalMusicActive() {
        // Returns 1 when any app is currently playing music, and 0 otherwise or with no activity.
        if (sInstance == null)
            return 0;
        AudioManager audioManager = (AudioManager)sInstance.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isMusicActive())
            return 1;
        return 0;
    }

    public static void initTracking() {

    }

    public static void launchGetGames() {

        if (sInstance != null) {
            // Opens a fixed custom-scheme URI with ACTION_VIEW.
            sInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vzw://s/COMBATHD")));
        }
    }
    
    public static boolean isDemo(){
		return false;
	}

	public static void openUrl(String url) {
		// The engine's copy message goes to the clipboard; anything else is a URL.
		if (OacClipboard.handle(url)) return;
        // Anything the clipboard handler does not consume is opened with ACTION_VIEW, and only
        // when an activity exists.
        if (sInstance != null) {            
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            sInstance.startActivity(browserIntent);
        }
	}

	public static void sendAppToBackground() {
		if (sInstance != null) {
			// Moves the whole task to the background without finishing the activity.
			sInstance.moveTaskToBack(true);
		}
	}

	public static void OpenWifiSettings() {
		if (sInstance != null) {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// NEW_TASK starts the settings screen in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sInstance.startActivity(intent);
		}
	}

	public static void OpenGLive(int lang) {
		if (sInstance != null) {
			// Starts GLiveMain with the requested language and a fixed "gginame" extra.
			Intent intent = new Intent(sInstance, GLiveMain.class);  
			intent.putExtra("language", lang);
			intent.putExtra("gginame", "26110");

			sInstance.startActivity(intent); 
		}
	}

	private void enableImmersiveMode() {
	    try {
	        // From API 30 the insets controller hides the status and navigation bars, and a swipe
	        // shows them temporarily; earlier versions set the equivalent sticky-immersive flags
	        // on the decor view. Errors are ignored, leaving the bars as they were.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
	            WindowInsetsController windowInsetsController =
	                    getWindow().getInsetsController();
	            if (windowInsetsController != null) {
	                windowInsetsController.hide(
	                        WindowInsets.Type.statusBars() |
	                        WindowInsets.Type.navigationBars());
	                windowInsetsController.setSystemBarsBehavior(
	                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	            }
	        } else {
	            View decorView = getWindow().getDecorView();
	            if (decorView != null) {
	                int uiOptions =
	                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
	                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
	                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
	                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
	                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
	                        View.SYSTEM_UI_FLAG_FULLSCREEN;
	                decorView.setSystemUiVisibility(uiOptions);
	            }
	        }
	    } catch (Exception e) { }
	}

	
	private void initializeGameDataPath() {
		String path;
		// From API 29 this uses the app-specific external files directory, adding a trailing slash
		// and creating the directory if needed; without that directory, or on older versions, a
		// fixed shared-storage path is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			File extDir = getExternalFilesDir(null);
			if (extDir != null) {
				path = extDir.getAbsolutePath();
				if (!path.endsWith("/")) {
					path += "/";
				}
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} else {
				path = "/sdcard/quarinix/oac/";
			}
		} else {
			path = "/sdcard/quarinix/oac/";
		}
		mGameDataPath = path;
		// mGameDataPath is already set, so a failed native call still leaves the Java side with a
		// path.
		try {
			setDataPath(path);
		} catch (Exception e) { }
	}
}
