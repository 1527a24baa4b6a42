/*
 * Checks whether the game's resource data on storage is current, downloads and unpacks it when it
 * is not, patches single files against a remote manifest, and then starts the game activity. After
 * storage permission and path setup on the main thread, one background thread loops over
 * processState, which dispatches on currentState and, inside downloading and patch checking, on
 * downloadSubState or patchSubState. transitionToState resets the sub-state to DL_INIT, and most
 * dialog states use that as a one-time trigger to post their layout and then wait for a button.
 * Layouts and progress text reach the main thread through uiHandler, and every Button in a layout
 * shown through showLayout routes to handleButtonClick, which changes state from the UI thread.
 * Extra threads run the CRC verification, the manifest scan and the patch downloads, and they
 * report back through shared fields; launchGame's integrity and launch gates decide whether the
 * loop's end starts the game.
 */
package com.quarinix.oac.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarinix.oac.GLUtils.Device;
import com.quarinix.oac.GLUtils.SUtils;
import com.quarinix.oac.GLUtils.XPlayer;
import com.quarinix.oac.R;
import com.quarinix.oac.RootGuard;
import com.quarinix.oac.RouteUi;
import com.quarinix.oac.installer.utils.CRC;
import com.quarinix.oac.installer.utils.DeviceConfig;
import com.quarinix.oac.installer.utils.FileInfo;
import com.quarinix.oac.installer.utils.HttpClient;
import com.quarinix.oac.installer.utils.PackInfoParser;
import com.quarinix.oac.installer.utils.Tracker;
import com.quarinix.oac.installer.utils.Tracking;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * GameInstaller - Orchestrator coordinating game installation and download flow.
 */
public class GameInstaller extends Activity implements Runnable {

	private static final String LOG_TAG = "GameInstaller";

	// Storage and Paths
	private String DATA_PATH = null;  // "/sdcard/quarinix/oac/" for pre-Android 10, app-specific storage for 10+
	/**
	 * Kept under getFilesDir() whatever DATA_PATH resolves to. Its length feeds the byte offset of
	 * the ranged download in handleDownloadingState, and initializeGameInstaller deletes the file
	 * when a version update is needed.
	 */
	private String PACK_INFO_PATH = null;  // "/data/data/com.quarinix.oac/pack.info" - internal storage
	/**
	 * Set to DATA_PATH plus gl_res_ver by initializeDataPath and read by readResourceVersion.
	 */
	private String VERSION_FILE = null;  // Will be set based on storage location
	/**
	 * Override file read through SUtils.getOverriddenSetting for the SKIP_VALIDATION, DATA_LINK
	 * and WIFI_MODE keys.
	 */
	private String QA_CONFIG_FILE = null;  // QA configuration file for overrides
	private static final String DATA_PATH_LEGACY = "/sdcard/quarinix/oac/";  // Original path for pre-Android 10

	// Request codes
	private static final int PERMISSION_REQUEST_STORAGE = 2001;


			/**
			 * Upper bound for one network read and for the copy buffers. downloadFiles makes up to
			 * ten such reads per loop pass, so at most about 10 MB of the main download moves in
			 * one pass.
			 */
			private static final int CHUNK_SIZE = 1024 * 1024; // 1MB chunks
	/**
	 * Shortest time the logo stays up before handleLogoState moves on.
	 */
	private static final int LOGO_TIMEOUT_MS = 500;
	/**
	 * After this long with window focus in STATE_WAITING_WIFI, handleWaitingWifiState sends the
	 * task to the background. Regaining focus restarts the count.
	 */
	private static final int WIFI_WAIT_TIMEOUT_MS = 30000; // 30 seconds
	
	// WiFi modes
	private static final int WIFI_3G = 0;
	private static final int WIFI_ONLY = 1;
	private static final int WIFI_3G_ORANGE_IL = 2;

	/**
	 * Mirrors the lack of window focus. run() holds back starting the game activity while it is
	 * true.
	 */
	public static boolean s_isPauseGame = false;

	// State constants
	private static final int STATE_INIT = 0;
	private static final int STATE_VALIDATE = 2;
	private static final int STATE_LOGO = 3;
	private static final int STATE_SD_SPACE = 4;
	private static final int STATE_NO_WIFI_QUESTION = 5;
	private static final int STATE_SEARCHING_WIFI = 6;
	private static final int STATE_WAITING_WIFI = 7;
	private static final int STATE_CONFIRM_WAITING = 8;
	private static final int STATE_DOWNLOAD_QUESTION = 9;
	private static final int STATE_CONFIRM_3G = 10;
	private static final int STATE_NO_CONNECTION = 11;
	private static final int STATE_DOWNLOADING = 12;
	private static final int STATE_SUCCESS = 13;
	private static final int STATE_ERROR = 14;
	/**
	 * Ends the installer loop in run(). Whether the game then starts depends on lastErrorCode and
	 * shouldLaunchGame.
	 */
	private static final int STATE_DONE = 21;
	private static final int STATE_VERIFYING = 20;
	private static final int STATE_DOWNLOAD_ANYTIME = 19;
	private static final int STATE_PATCH_CHECK = 22;

	// Download sub-states
	private static final int DL_INIT = 0;
	private static final int DL_PREPARING = 1;
	private static final int DL_CONNECT = 2;
	private static final int DL_DOWNLOAD_PACK_INFO = 3;
	private static final int DL_DOWNLOADING_FILES = 4;

	private static final int DL_VERIFYING = 5;
	private static final int DL_RETRY = 6;
	private static final int DL_PAUSED = 7;
	private static final int DL_PARSE_FILES = 8;
	private static final int DL_COMPLETE = 9;

	// Error codes
	private static final int ERROR_NONE = 0;
	private static final int ERROR_NETWORK = -1;
	private static final int ERROR_FILE_NOT_FOUND = -2;
	private static final int ERROR_DISK_SPACE = -3;
	private static final int ERROR_FILE_ERROR = -4;
	private static final int ERROR_DOWNLOADING = -5;

	// State tracking
	private int currentState = STATE_INIT;
	/**
	 * Set by transitionToState. handleDownloadingState uses it to tell an entry from the download
	 * question or the mobile-data confirmation, and those entries open the ranged stream directly.
	 */
	private int previousState = STATE_INIT;
	/**
	 * Shared sub-state with two uses. Inside STATE_DOWNLOADING it holds the DL_* phase. For dialog
	 * states DL_INIT means the layout still has to be shown, and DL_PAUSED or DL_RETRY means it is
	 * up and waiting for a button.
	 */
	private int downloadSubState = DL_INIT;
	/**
	 * Checked when the loop ends in run(): the game starts only when this is ERROR_NONE and
	 * shouldLaunchGame is also set.
	 */
	private int lastErrorCode = ERROR_NONE;
	private boolean isRunning;
	private boolean shouldExit;
	private boolean isPaused;
	private boolean shouldLaunchGame;
	/**
	 * Off by default, so buildDownloadList compares only existence and size. VerificationWorker
	 * turns it on, which adds a CRC check and a progress post for each entry.
	 */
	private boolean enableCRCCheck;

	// WiFi/Network
	private int wifiMode = WIFI_3G;
	private WifiManager wifiManager;

	private NetworkInfo networkInfo;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Read when Wi-Fi is restored at loop exit and in the Wi-Fi-only branch of
	 * handleSearchingWifiState.
	 */
	private boolean wifiWasEnabled = false;
	/**
	 * Set when the mobile-data confirmation switches Wi-Fi off, so that run() switches it back on
	 * before starting the game.
	 */
	private boolean wifiWasDisabledByUs = false;
	/**
	 * Set while waiting for a network. onWifiStateChanged acts only while it is true, and
	 * onWindowFocusChanged restarts the wait timer while it is set.
	 */
	private boolean isWaitingForWifi = false;
	private long wifiWaitStartTime = 0;
	private NetworkMonitorReceiver wifiReceiver;
	private AirplaneModeReceiver airplaneModeReceiver;

	// Download
	private HttpClient httpClient;
	private DataInputStream downloadStream;
	private OutputStream fileOutputStream;
	private String downloadUrl = "";
	/**
	 * Every entry listed for the data set, taken from pack.info or from the single-entry list
	 * built by downloadPackInfo. Null means no list is known yet.
	 */
	private Vector<FileInfo> allFiles;
	/**
	 * Subset of allFiles, rebuilt by each buildDownloadList call. The download walks it by
	 * currentFileIndex.
	 */
	private Vector<FileInfo> filesToDownload;
	private int currentFileIndex;

	/**
	 * Where the current entry's archive is written. It is set when its output stream opens and
	 * cleared after extraction or after a failed check.
	 */
	private String currentFileZipPath = null;

	private FileInfo currentFile;
	/**
	 * Content-Length of the whole download, or -1 when the server sends none. downloadPackInfo
	 * turns -1 into the 2_000_000_000 unknown-size marker.
	 */
	private int downloadContentLength = -1;
	/**
	 * Sum of the full compressed sizes of the entries to fetch, in bytes. buildDownloadList then
	 * derives totalCompressedMB from it.
	 */
	private int totalBytes;
	private int downloadedBytes;
	/**
	 * Holds a byte sum while buildDownloadList runs and is then replaced by megabytes rounded up.
	 * Progress code uses it times 1024 as a kilobyte denominator.
	 */
	private int totalRequiredMB;
	private int totalCompressedMB;
	/**
	 * Public static copy of remainingCompressedMB, set in the same assignment.
	 */
	public static int m_iRealRequiredSize;
	/**
	 * Megabytes still to fetch after partial archives are subtracted. hasEnoughSpace compares free
	 * space against it, so the value from the last buildDownloadList call is the one that counts.
	 */
	private int remainingCompressedMB;
	private int availableMB;


	// Chunked download tracking
	private int filesBytesRemaining;
	/**
	 * Kilobytes written so far, counted as bytesRead / 1024 per chunk and seeded from a partial
	 * file on resume. Progress percentages divide it by totalRequiredMB * 1024.
	 */
	private int filesDownloadProgress;
	/**
	 * Bytes still expected for the current archive. Zero or less tells
	 * downloadAndExtractFileContinuous to close, check and extract the archive.
	 */
	private int currentFileBytes;

	// UI
	private int currentLayoutId = 0;
	
	// Initialization
	private XPlayer xPlayer;
	private Device device;
	private DeviceConfig deviceConfig;
	private long logoShowTime;
	private boolean hasShownLogo;

	private Thread installerThread;
	private DecimalFormat decimalFormat;

	private boolean hasWindowFocus = false;

	/**
	 * True once storage access is settled. onResume uses it together with mIsInitialized to pick
	 * up permissions granted while the activity was away.
	 */
	private boolean mPermissionsGranted = false;  // Track if permissions were granted
	private boolean mIsRestartingForPermissions = false;  // Track if we're restarting after permission grant
	/**
	 * Set only after the route gate passes, so the many callers of initializeGameInstaller run its
	 * body at most once.
	 */
	private boolean mIsInitialized = false;  // Track if the initialization logic has already run
	/**
	 * Keeps the foreground download service from being started or stopped twice.
	 */
	private boolean isForegroundServiceRunning = false;

	// --- Incremental resource patch (PATCH_CHECK) state ---
	private static final String PATCH_MANIFEST_URL = "https://downloads.example/assets/patches/rc32r2/manifest.txt";

	// PATCH_CHECK state machine sub-states
	private static final int PATCH_INIT           = 0;
	/**
	 * The phases run in order: INIT, FETCHING, DOWNLOADING, DOWNLOADING_WAIT, DONE. The manifest
	 * thread moves FETCHING on, and the installer loop moves all the others.
	 */
	private static final int PATCH_FETCHING       = 1;
	private static final int PATCH_DOWNLOADING    = 2;
	private static final int PATCH_DOWNLOADING_WAIT = 3;
	private static final int PATCH_DONE           = 4;

	/**
	 * Directory for the appended failure log written by writePatchFailureLog.
	 */
	private static final String PATCH_FAILURE_LOG_DIR =
			"/sdcard/android/media/com.quarinix.lab/";
	private static final String PATCH_FAILURE_LOG_FILE =
			PATCH_FAILURE_LOG_DIR + "patch_failures.log";

	/**
	 * The manifest thread writes this under a lock on this instance, and the installer loop reads
	 * it. The DONE step and the failure path both reset it to PATCH_INIT.
	 */
	private int patchSubState = PATCH_INIT;
	/**
	 * Entries still to patch. Each entry is a two-element array holding the manifest filename and
	 * the expected CRC as text.
	 */
	private List<String[]> patchFilesRemaining = new ArrayList<>(); // [filename, crc]
	private long patchTotalBytes = 0;
	private long patchDownloadedBytes = 0;
	/**
	 * Set by the patch download thread in its finally block, so it is set whether the thread
	 * finished, failed or was cancelled. PATCH_DOWNLOADING_WAIT polls it.
	 */
	private volatile boolean patchDownloadFinished;
	/**
	 * Set on the UI thread by the cancel confirmation and read by the patch download thread after
	 * each read.
	 */
	private volatile boolean patchCancelled;
	/**
	 * Set by recordPatchFailure. It turns a finished patch run into STATE_ERROR.
	 */
	private volatile boolean patchFailureOccurred;
	private volatile String patchFailureReason = "";
	private boolean patchUIShown;
	private static final boolean PATCH_CHECK_ENABLED = true;
	// Android 10+: use scoped storage and skip runtime permission checks.
	private static boolean sAndroid10PlusDetected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

	/**
	 * Assigned in initializeGameInstaller and cleared in onDestroy.
	 */
	public static GameInstaller m_sInstance = null;
	/**
	 * Set when the game is launched. An installer thread started later in the same process then
	 * skips the state machine and starts the game activity at once.
	 */
	public static boolean sbStarted = false;
	public static TelephonyManager mDeviceInfo;

	// Version constant
	private static final String GAME_VERSION = "112";

	/**
	 * Each patch file is fetched from this base joined with its manifest filename.
	 */
	private static final String PATCH_BASE_URL = "https://downloads.example/assets/patches/rc32r2/";

	/**
	 * Shows the logo at once, then settles storage permission before any storage is touched.
	 * Android 10 and later need none. Android 6 to 9 ask at runtime and return early, leaving
	 * initialization to onRequestPermissionsResult or onResume. Older versions already hold the
	 * permission from install time.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// A failure to set the early layout is only logged, so that permission handling still
		// runs.
		try {
			setContentView(R.layout.gi_layout_logo);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Early logo layout failed: " + e.getMessage());
		}
		
		// Check permissions BEFORE doing any initialization that touches storage
		// On Android 10+, we don't need permissions for app-specific storage
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Android 10+ - Scoped storage doesn't require WRITE_EXTERNAL_STORAGE permission
			mPermissionsGranted = true;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Android 6-9 need runtime storage permission requests
			if (!checkStoragePermissions()) {
				// Check if we should show rationale
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
					ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
					// User previously denied - show explanation
					new AlertDialog.Builder(this)
						.setTitle("Storage Permission Required")
						.setMessage("Order & Chaos Online requires storage access to download game data and save your progress. Please grant storage permissions.")
						.setPositiveButton("Grant Permissions", (dialog, which) -> requestStoragePermissions())
						.setNegativeButton("Exit", (dialog, which) -> finish())
						.setCancelable(false)
						.show();
				} else {
					// First time or user selected "Don't ask again" - request directly
					requestStoragePermissions();
				}
				return; // Don't initialize until permissions are granted
			} else {
				mPermissionsGranted = true;
			}
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mPermissionsGranted = true;
		}
		
		// Permissions are granted, proceed with initialization
		initializeGameInstaller();
	}
	
	// Separate method for GameInstaller initialization (after permissions are granted)
	private void initializeGameInstaller() {
		// The route dialog calls this method again once a route is chosen.
		if (!RouteUi.ensureInstaller(this)) return;
		// This flag is checked after the route gate, so a pending or refused route leaves the body
		// free to run when the route dialog calls again.
		if (mIsInitialized) return; // Already initialized
		mIsInitialized = true;
		
		// Initialize storage paths based on Android version
		try {
			// Any exception during path setup falls back to the legacy path, so DATA_PATH is not
			// null after this block.
			initializeDataPath();
			if (DATA_PATH == null) {
				DATA_PATH = DATA_PATH_LEGACY;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to initialize DATA_PATH, using fallback", e);
			DATA_PATH = DATA_PATH_LEGACY;
		}

		SUtils.setContext(this);
		// Starts the background incremental patch job early. handlePatchCheckState later waits on
		// its state.
		IncrementalResourcePatch.startIfEligible(this, DATA_PATH);
				// Early check for restart broadcast
		Intent intent = getIntent();
		// An intent carrying finishGame ends the activity before any services, receivers or the
		// installer thread are set up.
		if ( intent != null && intent.getExtras() != null && intent.getExtras().getBoolean( "finishGame" ) ) {
			finish();
			return;
		}

        wifiManager = (WifiManager) getSystemService( Context.WIFI_SERVICE );
		mDeviceInfo = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        connectivityManager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        assetManager = getAssets();
		
		Device.setTelephonyManager( mDeviceInfo );
			Tracking.init(mDeviceInfo);
			
			Tracker.isInstallerMode = true;
			
        deviceConfig = new DeviceConfig(this);
		
			// CRITICAL: Check version BEFORE parsePackInfo to avoid loading stale file list
			// Debug: Log paths before version check
			Log.d(LOG_TAG, "Before version check - DATA_PATH=" + DATA_PATH + ", QA_CONFIG_FILE=" + QA_CONFIG_FILE);
			
			// When an update is needed, deleting pack.info and clearing allFiles leaves
			// parsePackInfo nothing to read, so handleLogoState later fetches a fresh list.
			if (needsVersionUpdate()) {
				// Version mismatch! Delete stale pack.info
				File packInfoFile = new File(PACK_INFO_PATH);
				if (packInfoFile.exists()) {
					packInfoFile.delete();
				}
				allFiles = null; // Force re-download of pack.info
			} else if (DATA_PATH != null && !new File(DATA_PATH).exists()) {
				// Data directory doesn't exist but version matches
				saveResourceVersion(GAME_VERSION);
			} else if (DATA_PATH == null) {
				// DATA_PATH is null - this should never happen but let's catch it
				Log.e(LOG_TAG, "DATA_PATH is NULL! Using fallback");
				DATA_PATH = DATA_PATH_LEGACY;
			}
		
		// Debug: Log paths before parsePackInfo
		Log.d(LOG_TAG, "About to parsePackInfo - DATA_PATH=" + DATA_PATH);
		
			// Fills allFiles from pack.info when the file is present. Otherwise allFiles stays as
			// the version check left it.
			parsePackInfo();

        // Lets onAirplaneModeChanged close an active download. onDestroy unregisters the receiver.
        airplaneModeReceiver = new AirplaneModeReceiver(this);
        IntentFilter filter = new IntentFilter("android.intent.action.AIRPLANE_MODE");
			registerReceiver(airplaneModeReceiver, filter);

        currentState = STATE_INIT;
        downloadSubState = DL_INIT;
        lastErrorCode = ERROR_NONE;
        shouldExit = false;
        isPaused = false;
        shouldLaunchGame = false;
        enableCRCCheck = false;

        // The instance, the click listener and uiHandler must exist before the thread starts,
        // because the first states post layouts through showLayout.
        m_sInstance = this;
        buttonClickListener = new ButtonClickListener( this );
        uiHandler = new Handler(Looper.getMainLooper());

			startInstallerThreadIfNeeded();
	}

	/**
	 * Starts the single installer thread. isRunning stops onStart and initializeGameInstaller from
	 * starting a second one, and nothing starts before initialization has completed.
	 */
	private void startInstallerThreadIfNeeded() {
		if (!mIsInitialized || isRunning) return;
		isRunning = true;
		installerThread = new Thread(this);
		installerThread.start();
	}
	
	// Initialize DATA_PATH based on Android version
	// Android 10+ (API 29): Use app-specific external storage - no permissions needed
	// Pre-Android 10: Use /sdcard/quarinix/oac/ path for backward compatibility
	private void initializeDataPath() {
		// Android 10 and later use the app-specific external directory, or internal files when it
		// is unavailable. Earlier versions use the legacy path. PACK_INFO_PATH is set to internal
		// storage in every case, and VERSION_FILE and QA_CONFIG_FILE are built from DATA_PATH.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Android 10+ - Use app-specific external storage
			File externalFilesDir = getExternalFilesDir(null);
			if (externalFilesDir != null) {
				DATA_PATH = externalFilesDir.getAbsolutePath() + "/";
				// Ensure directory exists
				if (!externalFilesDir.exists()) {
					externalFilesDir.mkdirs();
				}
				Log.d(LOG_TAG, "Using external app storage: " + DATA_PATH);
			} else {
				// Fallback to internal storage if external is unavailable
				DATA_PATH = getFilesDir().getAbsolutePath() + "/";
				if (!getFilesDir().exists()) {
					getFilesDir().mkdirs();
				}
				Log.w(LOG_TAG, "External storage unavailable, using internal storage: " + DATA_PATH);
			}
		} else {
			// Pre-Android 10 - Use original path for backward compatibility
			DATA_PATH = DATA_PATH_LEGACY;
			Log.d(LOG_TAG, "Using legacy storage path: " + DATA_PATH);
		}
		
		// Ensure PACK_INFO_PATH is in internal storage
		PACK_INFO_PATH = getFilesDir().getAbsolutePath() + "/pack.info";

		VERSION_FILE = DATA_PATH + "gl_res_ver";
		
		// Safety check - DATA_PATH should never be null at this point
		if (DATA_PATH == null) {
			DATA_PATH = getFilesDir().getAbsolutePath() + "/";
			Log.e(LOG_TAG, "DATA_PATH was null! Using emergency fallback: " + DATA_PATH);
		}
		
		QA_CONFIG_FILE = DATA_PATH + "qaTestingConfigs.txt";
	}

	// Check if storage permissions are granted (before Android 10 only; treated as
	// granted on Android 10+ because the app only touches scoped storage).
	private boolean checkStoragePermissions() {
		// Before Android 10, returns true only when both read and write external storage
		// permissions are granted. In every other case it returns true, because only scoped
		// storage is used.
		if (!sAndroid10PlusDetected && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Try creating app-specific external folder if missing (no permissions needed for app-specific storage)
				File externalFilesDir = getExternalFilesDir(null);
				if (externalFilesDir != null) {
					try {
						File testFile = new File(externalFilesDir, ".test");
						if (testFile.mkdirs() || testFile.exists()) {
							testFile.delete();
						}
					} catch (Exception e) {
						// Ignore - app-specific storage doesn't need permission
					}
				}
				return true;
			}
			
			int writePermission = ContextCompat.checkSelfPermission(this, 
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readPermission = ContextCompat.checkSelfPermission(this, 
				android.Manifest.permission.READ_EXTERNAL_STORAGE);
			return writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED;
		}
		return true; // No permission needed for app-specific storage on Android 10+
	}

	// Request storage permissions (pre-Q runtime permissions only)
	private void requestStoragePermissions() {
		// Before Android 10 this asks for both storage permissions, and the answer arrives in
		// onRequestPermissionsResult. Otherwise it marks permission as granted and initializes
		// directly.
		if (!sAndroid10PlusDetected && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			ActivityCompat.requestPermissions(this,
				new String[]{
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.READ_EXTERNAL_STORAGE
				},
				PERMISSION_REQUEST_STORAGE);
		} else {
			// Android 10+ doesn't need runtime permissions for app-specific storage
			mPermissionsGranted = true;
			if (!mIsInitialized) {
				initializeGameInstaller();
			}
		}
	}
	
	// Handle permission result
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Initialization goes ahead only when no requested permission came back denied. With an
		// empty grant array the loop finds nothing denied, so allGranted stays true.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			mPermissionsGranted = true;
			if (!mIsInitialized) {
				initializeGameInstaller();
			}
			return;
		}
		
		if (requestCode == PERMISSION_REQUEST_STORAGE) {
			// Check if all permissions were granted
			boolean allGranted = true;
			for (int grant : grantResults) {
				if (grant != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
			
			if (allGranted) {
				// Permissions granted - proceed with initialization
				mPermissionsGranted = true;
				initializeGameInstaller();
			} else {
				// Permissions denied - on Android 6-9, we can't work without storage access
				Log.e(LOG_TAG, "Storage permissions DENIED by user on Android 6-9 - app cannot download files!");
				// A denial shows a dialog that cannot be dismissed. Its only choices are asking
				// again or closing the activity.
				new AlertDialog.Builder(this)
					.setTitle("Storage Permission Required")
					.setMessage("Order & Chaos Online requires storage access to download game data and save your progress. The app cannot download files without these permissions.\n\nPlease grant storage permissions when prompted.")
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

	@Override
		protected void onStart() {
		// Restarts the thread only if initialization has finished and no thread is running.
		super.onStart();
			startInstallerThreadIfNeeded();
		
		}

	// Cleanup
	@Override
	protected void onDestroy() {
		// Closes the download, stops the foreground service and releases the Wi-Fi lock and both
		// receivers. It then ends the whole process unless the game is launching or a permission
		// restart is flagged, and killing the process also stops any installer thread still
		// looping.
		super.onDestroy();
				

		closeDownload();
			stopForegroundDownloadService();

		releaseWifiLock();

        if (airplaneModeReceiver != null) {
            unregisterReceiver(airplaneModeReceiver);
            airplaneModeReceiver = null;
        }

        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

        m_sInstance = null;
        assetManager = null;

		// Only kill process if game is not launching or restarting for permissions
		if (!shouldLaunchGame && !mIsRestartingForPermissions) {
				android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
				// While paused, the installer loop idles except during file download and list
				// parsing.
				isPaused = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// On Android 6 to 9 this picks up permissions granted from settings while the activity was
		// away. If a network is back while the installer is searching or waiting for Wi-Fi, it
		// goes straight to downloading.
		super.onResume();
		
		// On Android 6-9, if permissions were granted while the app was paused, initialize now
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (!mPermissionsGranted && !mIsInitialized && checkStoragePermissions()) {
				mPermissionsGranted = true;
				if (!mIsInitialized) { // Check again before initializing
					initializeGameInstaller();
				}
			}
		}
		
		isPaused = false;

		if (hasNetworkConnection()) {
			if ((currentState == STATE_SEARCHING_WIFI || currentState == STATE_WAITING_WIFI))
				transitionToState(STATE_DOWNLOADING);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hasWindowFocus = hasFocus;
		// s_isPauseGame follows focus, so run() waits to start the game until the window has
		// focus. Regaining focus while waiting for Wi-Fi restarts the 30-second timer.
		s_isPauseGame = !hasFocus;
		if (hasFocus && isWaitingForWifi)
			wifiWaitStartTime = System.currentTimeMillis();
	}

	// Back is consumed; volume keys are passed on to the system.
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		// Handle back button
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
			// Back is handled on its first up event. A repeated back event falls through to the
			// volume test and is also consumed.
			try {
				handleBackButton();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			return true;
		}
		return !( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_MUTE );
	}

	// Volume keys are passed on to the system; all other keys are consumed.
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) { 
		return !(( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ));
	}

	// Installer thread loop
	@Override
	public void run() {
		// Runs on the installer thread. Looper.prepare lets Handlers be created on this thread. If
		// the game was already launched in this process, it starts the game activity at once.
		// Otherwise it loops with a 10 ms pause per pass and logs exceptions, so one failing pass
		// does not end the loop.
		Log.d(LOG_TAG, "Installer thread started");
		Looper.prepare();

		if ( sbStarted ) {
			Log.d(LOG_TAG, "Game already launched this session, skipping installer");
			lastErrorCode = 0;
			shouldLaunchGame = true;
			currentState = STATE_DONE;
			Intent i = new Intent();
			i.setClassName( getPackageName(), "com.quarinix.oac.Game" );
			startActivity(i);
			finish();
			return;
		} else {
			currentState = STATE_INIT;
			downloadSubState = DL_INIT;
			lastErrorCode = ERROR_NONE;
			shouldLaunchGame = false;
		}

		// Initialize
		decimalFormat = new DecimalFormat("#,##0.00");
			Log.d(LOG_TAG, "Starting state machine");

		// Main loop
		while (currentState != STATE_DONE && !shouldExit) {
			// While paused, only the file download and list parsing sub-states keep running, so a
			// download in the background continues. Every other state idles in 50 ms steps.
			if (isPaused && !(currentState == STATE_DOWNLOADING && downloadSubState == DL_DOWNLOADING_FILES) && !(currentState == STATE_DOWNLOADING && downloadSubState == DL_PARSE_FILES)) {
				try { Thread.sleep(50); } catch (final Exception e) {}
				continue;
			}

			try {
				Thread.sleep(10);
			} catch (final Exception e) {}

			// Process current state - catch-all to prevent crashes
			try {
				processState();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Cleanup on exit
		if (lastErrorCode == ERROR_NONE && shouldLaunchGame) {
			// Restore the WiFi state from before the installer changed it
			if (wifiWasDisabledByUs) {
				wifiManager.setWifiEnabled( true );
			} else if (wifiWasEnabled && !wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled( true );
			}

			// Marks the data directory with .nomedia, then sets the launch flags again before
			// starting the game.
			createNoMedia( DATA_PATH );

			sbStarted = true;
			shouldLaunchGame = true;

			Intent gameIntent = new Intent();
			gameIntent.setClassName( getPackageName(), "com.quarinix.oac.Game" );

			// Waits in 100 ms steps until the window has focus, so the game activity is not
			// started while the installer is in the background.
			while ( GameInstaller.s_isPauseGame )
				try {
					Thread.sleep( 100 );
				} catch ( Exception e ) {}

			startActivity( gameIntent );
		}

		// finish runs on every exit from the loop, whether or not the game was started.
		finish();
	}

	// ===== State Machine Methods =====

	private void processState() throws Exception {
		// Runs one pass of the state machine. Dialog states share a pattern: while the sub-state
		// still allows it, they post their layout once and park on DL_PAUSED or DL_RETRY, and a
		// button later calls transitionToState. After each pass of file downloading, a progress
		// snapshot is posted to the UI.
		if (currentState != STATE_DOWNLOADING) {
		Log.d(LOG_TAG, "processState: currentState=" + currentState + ", downloadSubState=" + downloadSubState);
		}
		
		switch ( currentState ) {
		case STATE_INIT    : handleInitState(); break;
		case STATE_VALIDATE: handleValidateState(); break;
		case STATE_VERIFYING: handleVerifyingState(); break;

		case STATE_LOGO    : handleLogoState(); break;
		case STATE_SD_SPACE: 
			if (downloadSubState != DL_PAUSED) {
				Log.d(LOG_TAG, "STATE_SD_SPACE - showing error");
				showLayout(R.layout.gi_layout_sd_space_info);
				downloadSubState = DL_PAUSED;
			}
			break;
		case STATE_NO_WIFI_QUESTION: 
			// Check if network came back while we were waiting
				if (downloadSubState == DL_INIT) {
				Log.d(LOG_TAG, "STATE_NO_WIFI_QUESTION - showing dialog");
					showLayout( R.layout.gi_layout_download_files_no_wifi_question );
				downloadSubState = DL_PAUSED;
			} else if (hasNetworkConnection()) {
				Log.d(LOG_TAG, "STATE_NO_WIFI_QUESTION - network became available");
				transitionToState(STATE_DOWNLOADING);
			}
			break;
		case STATE_SEARCHING_WIFI: handleSearchingWifiState(); break;
		case STATE_WAITING_WIFI: handleWaitingWifiState(); break;
		case STATE_DOWNLOAD_QUESTION: 
			if (downloadSubState == DL_INIT) {
				Log.d(LOG_TAG, "STATE_DOWNLOAD_QUESTION - calculating sizes and showing dialog");
				// The size text in the question needs the list. Without a list the dialog still
				// shows, using whatever remainingCompressedMB was last computed.
				if (allFiles != null && allFiles.size() > 0) {
					buildDownloadList();
					Log.d(LOG_TAG, "STATE_DOWNLOAD_QUESTION - sizes calculated: totalCompressedMB=" + totalCompressedMB + ", totalRequiredMB=" + totalRequiredMB);
				}
				showLayout( R.layout.gi_layout_download_files_question );
					downloadSubState = DL_PAUSED;
			}
			break;
		case STATE_DOWNLOADING: 
			handleDownloadingState();
			if (downloadSubState == DL_DOWNLOADING_FILES) {
				updateUIFields();
		}
			break;
		case STATE_CONFIRM_3G:
			if (downloadSubState == DL_INIT) {
				showLayout(R.layout.gi_layout_confirm_3g);
				downloadSubState = DL_PAUSED;
			}
			break;
		case STATE_DOWNLOAD_ANYTIME:
			// Any sub-state other than DL_PAUSED posts the layout once, and then the state parks.
			if (downloadSubState != DL_PAUSED) {
				Log.d(LOG_TAG, "STATE_DOWNLOAD_ANYTIME - showing dialog");
				showLayout(R.layout.gi_layout_download_anytime);
					downloadSubState = DL_PAUSED;
				}
			break;
		case STATE_ERROR     : 
				// DL_RETRY marks the error dialog as shown. The retry and cancel buttons move on
				// from here.
				if (downloadSubState != DL_RETRY) {
				Log.d(LOG_TAG, "STATE_ERROR - showing error dialog");
				showLayout(R.layout.gi_layout_download_files_error);
					downloadSubState = DL_RETRY;
			}
			break;
		case STATE_SUCCESS   : 
			Log.d(LOG_TAG, "STATE_SUCCESS - launching verified game");
			// launchGame either ends the loop with STATE_DONE or moves to the error or patch
			// state. If a launch gate refuses, the state stays and this runs again on the next
			// pass.
			launchGame();
			break;
		case STATE_PATCH_CHECK: handlePatchCheckState(); break;
		}
	}

	// --- State Handlers ---

	private void handleInitState() throws Exception {
		Log.d(LOG_TAG, "STATE_INIT");
		transitionToState(STATE_VALIDATE);
	}

	/**
	 * Chooses the first real step. A SKIP_VALIDATION override of 1 goes straight to STATE_DONE
	 * with shouldLaunchGame set, so run() starts the game without calling launchGame. If no update
	 * is needed, launchGame is tried at once. A missing list, no external storage, a still-needed
	 * update, missing files or too little space all lead to the logo state. Otherwise the patch
	 * check runs.
	 */
	private void handleValidateState() throws Exception {
		Log.d(LOG_TAG, "STATE_VALIDATE");

		String skipValidation = SUtils.getOverriddenSetting(QA_CONFIG_FILE, "SKIP_VALIDATION");
		Log.d(LOG_TAG, "skipValidation=" + skipValidation);
		if ("1".equals(skipValidation)) {
			transitionToState(STATE_DONE);
			lastErrorCode = ERROR_NONE;
			shouldLaunchGame = true;
			return;
		}

		if (!needsVersionUpdate()) {
			Log.d(LOG_TAG, "STATE_VALIDATE: checking exact resource pins through guarded launch.");
			launchGame();
			return;
		}

		if (allFiles == null || allFiles.size() == 0) {
			transitionToState(STATE_LOGO);
			return;
		}

		if (!hasSDCard()) {
			transitionToState(STATE_LOGO);
			return;
		}

		// Version check fails (needsVersionUpdate is TRUE) -> go to LOGO
		if (needsVersionUpdate()) {
			transitionToState(STATE_LOGO);
			return;
		}

		buildDownloadList();

		if (filesToDownload != null && filesToDownload.size() > 0) {
			if (!hasEnoughSpace()) {
				transitionToState(STATE_LOGO);
				return;
			}
		}

		// Missing files -> go to LOGO to fix them
		if (filesToDownload != null && filesToDownload.size() != 0) {
			transitionToState(STATE_LOGO);
		} else {
			Log.d(LOG_TAG, "All files present and version matches - running patch check");
			transitionToState(STATE_PATCH_CHECK);
		}
	}

	/**
	 * The first pass shows the logo, picks the download URL and Wi-Fi mode, and sends tracking.
	 * Later passes wait out LOGO_TIMEOUT_MS and then branch: no update needed means launch; no
	 * file list means download, or the no-network question; too little space shows the storage
	 * screen; missing files lead to the download question; and a full set with a pending update
	 * goes to CRC verification.
	 */
	private void handleLogoState() throws Exception {
		Log.v(LOG_TAG, "handleLogoState called - hasShownLogo=" + hasShownLogo + ", timeout=" + (System.currentTimeMillis() - logoShowTime) + "ms");
		if (!hasShownLogo) {
			Log.d(LOG_TAG, "STATE_LOGO - showing logo");
			showLayout(R.layout.gi_layout_logo);
			logoShowTime = System.currentTimeMillis();
			hasShownLogo = true;
			
			// Select texture format URL (falls back to the default URL on error)
			try {
				if (downloadUrl == null || downloadUrl.length() == 0) {
					downloadUrl = selectTextureFormatUrl();
					Log.d(LOG_TAG, "Selected download URL: " + downloadUrl);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error selecting texture format: " + e.getMessage());
				// Falls back to the same fixed archive that selectTextureFormatUrl returns.
				downloadUrl = "https://downloads.example/assets/client_assets_rc32r2_v1.zip";
			}
			
			// Server probe skipped; always use 3G mode.
				wifiMode = WIFI_3G;
			// Fixed to WIFI_3G, so any connection type counts. determineWifiMode is not called on
			// this path.
			Log.d(LOG_TAG, "WiFi mode: WIFI_3G (server probe skipped)");
			
			// Send tracking (best-effort, don't fail)
			try {
				Tracker.launchInstallerTracker(wifiMode, isWifiConnected());
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error sending tracking: " + e.getMessage());
			}
			
			return;
		}

		// Each pass before the 500 ms mark returns at once, and the loop keeps calling until the
		// time has passed.
		if (System.currentTimeMillis() - logoShowTime < LOGO_TIMEOUT_MS)
			return;

		// Ensure allFiles is populated before checking version
		if (allFiles == null) {
			Log.d(LOG_TAG, "handleLogoState: allFiles is null, trying to parse pack.info again");
			// pack.info may have appeared since initialization, so it is read again before the
			// version decision.
			parsePackInfo();
		}
		Log.d(LOG_TAG, "handleLogoState: after timeout - allFiles=" + (allFiles == null ? "null" : allFiles.size()));

		if (!needsVersionUpdate()) {
			Log.d(LOG_TAG, "Version matches, skipping any redundant download checks.");
			launchGame();
			return;
		}

		if (allFiles == null || allFiles.size() == 0) {
			// No pack.info - need to download it
			Log.d(LOG_TAG, "handleLogoState: allFiles is null or empty, starting download");
			if (hasNetworkConnection()) {
				transitionToState(STATE_DOWNLOADING);
			} else {
				transitionToState(STATE_NO_WIFI_QUESTION);
			}
		} else {
			Log.d(LOG_TAG, "handleLogoState: else block - have pack.info, allFiles=" + (allFiles == null ? "null" : allFiles.size()));
			// Have pack.info - check storage and version
			if (!hasSDCard() || !hasEnoughSpace()) {
				Log.d(LOG_TAG, "handleLogoState: no SD card or not enough space");
				transitionToState(STATE_SD_SPACE);
			} else {
				if (needsVersionUpdate()) {
					// Version mismatch or missing files - build download list
					Log.d(LOG_TAG, "handleLogoState: needsVersionUpdate=true, calling buildDownloadList");
					buildDownloadList();
					Log.d(LOG_TAG, "handleLogoState: buildDownloadList complete, filesToDownload=" + (filesToDownload != null ? filesToDownload.size() : "null"));
					if (filesToDownload != null && filesToDownload.size() > 0) {
						// Files missing - need to download
						Log.d(LOG_TAG, "Files missing, showing download question");
						// Space is checked again now that the list gives the size to download.
						transitionToState(hasEnoughSpace() ? STATE_DOWNLOAD_QUESTION : STATE_SD_SPACE);
					} else {
						// Version mismatch but all files present - verify with CRC
						Log.d(LOG_TAG, "Version mismatch but all files present - verifying with CRC");
						transitionToState(STATE_VERIFYING);
					}
				} else {
					Log.d(LOG_TAG, "Version matches, skipping verification");
					transitionToState(STATE_SUCCESS);
				}
			}
		}
	}

	/**
	 * In the mobile-data modes, a reachable network moves on to downloading and drops the network
	 * receiver. With no network, it registers a connectivity receiver and starts the Wi-Fi wait
	 * timer. checkWifiAvailability returns only 1 or -1, so one branch is taken on each pass. In
	 * Wi-Fi-only mode it opens the Wi-Fi settings screen when wifiWasEnabled is set.
	 */
	private void handleSearchingWifiState() throws Exception {
		// WIFI_3G and ORANGE accept any network connection
		if (wifiMode == WIFI_3G || wifiMode == WIFI_3G_ORANGE_IL) {
			int result = checkWifiAvailability();
			if (result > 0) {
				// Network is reachable
				if (wifiReceiver != null) {
		    		unregisterReceiver( wifiReceiver );
		    		wifiReceiver = null;
		    	}
				transitionToState(STATE_DOWNLOADING);
			} else if (result < 0) {
				// No connection - wait for WiFi reconnection
				if (wifiReceiver == null) {
					wifiReceiver = new NetworkMonitorReceiver(this);
					registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				}
				isWaitingForWifi = true;
				wifiWaitStartTime = System.currentTimeMillis();
				transitionToState(STATE_WAITING_WIFI);
			}
		} else if (wifiMode == WIFI_ONLY) {
			// WIFI_ONLY requires WiFi - open WiFi settings
		if ( wifiWasEnabled ) {
				Intent openWifi = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				openWifi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(openWifi);
				wifiWasEnabled = true;
			}
		}
	}

	private void handleWaitingWifiState() throws Exception {
		// This only sends the task to the background after a focused 30-second wait. Leaving
		// STATE_WAITING_WIFI is left to onWifiStateChanged or onResume when a network appears.
		if (hasWindowFocus && System.currentTimeMillis() - wifiWaitStartTime > WIFI_WAIT_TIMEOUT_MS) {
			moveTaskToBack( true );
		}
	}

	/**
	 * Keeps the foreground service up, then either resumes a known list or walks the sub-states.
	 * Coming from the download question or the mobile-data confirmation with filesToDownload set,
	 * it opens one ranged stream at the first entry's position and jumps to DL_DOWNLOADING_FILES.
	 * Otherwise DL_INIT leads through connecting, building the list and parsing it, and ends at
	 * the download question.
	 */
	private void handleDownloadingState() throws Exception {
			ensureForegroundDownloadService();
		// Entering from user confirmation, with the file list known (the mobile-data question can
		// come before it is)
		if (downloadSubState == DL_INIT && (previousState == STATE_DOWNLOAD_QUESTION || previousState == STATE_CONFIRM_3G)
				&& filesToDownload != null) {
			Log.d(LOG_TAG, "Coming from download question - creating download stream and starting download");
			try {
					if (httpClient == null) {
				httpClient = new HttpClient();
					}
				
				// FileInfo offsets are relative to start of zip file, not start of data stream
				// The zip data starts after pack.info
				
			File packInfoFile = new File(PACK_INFO_PATH);
				int realPackInfoSize = packInfoFile.exists() ? (int)packInfoFile.length() : 0;
			if (realPackInfoSize == 0) {
				Log.w(LOG_TAG, "pack.info file size is 0! File exists: " + packInfoFile.exists() + ", path: " + packInfoFile.getAbsolutePath());
			}
				
				// Calculate absolute offset in server file:
				// pack.info size + 4 + relative offset
				int relativeOffset = filesToDownload.get(0).getStartOffset();
				int absoluteStartOffset = relativeOffset;

				// Example: a pack.info of 1,000 bytes and a relative offset of 5,000 give 5,000 +
				// 1,000 + 4 = 6,004. Without a pack.info file, the relative offset is used as it
				// is.
				if (realPackInfoSize > 0) {
					int zipDataOffset = realPackInfoSize + 4;
					absoluteStartOffset = relativeOffset + zipDataOffset;
				}

				long resumeOffset = 0;
				try {
					FileInfo fi = filesToDownload.get(0);
					String zipFilename = fi.getZipFilename();
					String directory = fi.getDirectory();
					// Clean up directory path
					directory = directory.replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
					String zipPath;
					if (directory.length() > 0 && !directory.equals(".") && !directory.equals("./")) {
						zipPath = DATA_PATH + directory + "/" + zipFilename;
					} else {
						zipPath = DATA_PATH + zipFilename;
					}
					File partialFile = new File(zipPath);
					// A partial archive shorter than the entry's compressed size sets the resume
					// point. Example: 3,145,728 bytes on disk move the offset on by that much and
					// seed filesDownloadProgress with 3,072 KB.
					if (partialFile.exists() && partialFile.length() < fi.getCompressedSize()) {
						resumeOffset = partialFile.length();
						Log.d(LOG_TAG, "RESUME: Found partial file, resuming from: " + resumeOffset + " bytes");
						filesDownloadProgress = (int)(resumeOffset / 1024);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error checking for resume: " + e.getMessage());
				}
				
				// Calculate total length
				int totalLength = 0;
				// totalLength is only used in the log line below.
				for (FileInfo fi : filesToDownload) totalLength += fi.getCompressedSize();
				
				// The stream starts at the combined offset, which has to agree with the append
				// decision that downloadAndExtractFileContinuous makes from the same partial file.
				Log.d(LOG_TAG, "Pack.info size=" + realPackInfoSize + ", relative offset=" + relativeOffset + ", absolute offset=" + absoluteStartOffset + ", resume offset=" + resumeOffset);
				
				// Open stream with calculated offset
				downloadStream = new DataInputStream(
					httpClient.openConnection(
						downloadUrl, 
						0, 
						absoluteStartOffset + resumeOffset, 
						0
					)
				);
				
				currentFileIndex = 0;
				downloadSubState = DL_DOWNLOADING_FILES;
				Log.d(LOG_TAG, "Download stream created with absolute offset=" + (absoluteStartOffset + resumeOffset) + ", size=" + totalLength);
			} catch (final Exception e) {
				Log.e(LOG_TAG, "Failed to create download stream: " + e.getMessage());
				e.printStackTrace();
				// A failed open is reported as a network error, and the error dialog then offers a
				// retry.
				lastErrorCode = ERROR_NETWORK;
				transitionToState(STATE_ERROR);
				return;
			}
		}
		
		switch ( downloadSubState ) {
		case DL_INIT             : initializeDownload(); break;
		case DL_CONNECT          : connectToDownload(); break;
		case DL_DOWNLOAD_PACK_INFO: downloadPackInfo(); break;
		case DL_PARSE_FILES      : parseDownloadedFiles(); break;
		case DL_DOWNLOADING_FILES: downloadFiles(); break;
		}
	}

	/**
	 * Runs once per entry into STATE_VERIFYING, because DL_VERIFYING stops later passes from
	 * repeating it. The layout is posted, a zeroed progress update follows after 100 ms, and the
	 * CRC scan starts on its own thread after a further delay. The worker moves the state on
	 * itself.
	 */
	private void handleVerifyingState() throws Exception {
		if (downloadSubState == DL_INIT) {
			Log.d(LOG_TAG, "STATE_VERIFYING - starting verification");
			showLayout(R.layout.gi_layout_verifying_files);
			
			// Mark verification as started so it runs only once
			downloadSubState = DL_VERIFYING;
			
			// Update the UI shortly after the layout loads
			uiHandler.postDelayed(new VerificationProgressUpdater(this), 100);
			
			// Start the verification in a separate post to let UI settle
			startVerificationWithProgress();
		}
	}
	
	/**
	 * Starts the verification process with progress updates
	 */
	private void startVerificationWithProgress() {
		// Start verification with a delay to let UI fully load
		uiHandler.postDelayed(new VerificationStartHandler(this), 3000);
	}
	
	/**
	 * Updates the verification progress UI
	 */
	private void updateVerificationProgress(int progress, int filesProcessed, int totalFiles) {
		// Callable from any thread. The values are copied into the runnable before it is posted.
		Log.d(LOG_TAG, "updateVerificationProgress called - " + progress + "% (" + filesProcessed + "/" + totalFiles + ")");
		
		// Update UI on main thread using a runnable
		uiHandler.post(new VerificationProgressUpdater(this, progress, filesProcessed, totalFiles));
	}

	// --- State Transitions ---
	
	private void transitionToState( final int newState ) {
		// Every transition resets downloadSubState to DL_INIT, which is what lets the next state's
		// one-time setup run. It is called from the installer thread, the UI thread and the
		// verification worker.
		Log.d(LOG_TAG, "Transition: " + currentState + " -> " + newState);
		
		previousState = currentState;
		currentState = newState;
		downloadSubState = DL_INIT;
	}

	// --- Button handling ---
	
	private ButtonClickListener buttonClickListener;

	/**
	 * Runs on the UI thread for any button wired by setupButtonsRecursive and maps each known id
	 * to a state change. Unknown ids are only logged. The download-yes branch posts the progress
	 * layout itself and depends on previousState being the question, so that
	 * handleDownloadingState opens the ranged stream.
	 */
	public void handleButtonClick(final int buttonId) throws Exception {
		Log.d(LOG_TAG, "Button clicked: " + buttonId);
		
		if (buttonId == R.id.bt_ly_success_downloaded_ok) {
				Log.d(LOG_TAG, "Success OK clicked - running patch check");

			lastErrorCode = ERROR_NONE;
				// Success goes through the patch check instead of launching straight away.
				transitionToState(STATE_PATCH_CHECK);
		} else if (buttonId == R.id.bt_ly_download_files_question_yes) {
			Log.d(LOG_TAG, "Download Yes clicked");
			// Tracking is told whether the download starts without Wi-Fi.
			Tracker.downloadStartTracker( wifiMode, !isWifiConnected() );
					createNoMedia( DATA_PATH );
			lastErrorCode = ERROR_NONE;
			transitionToState(STATE_DOWNLOADING);
			showLayout( R.layout.gi_layout_download_files_ads );
		} else if (buttonId == R.id.bt_ly_download_files_question_no) {
			Log.d(LOG_TAG, "Download No clicked");
			transitionToState( STATE_DOWNLOAD_ANYTIME );
		} else if (buttonId == R.id.bt_ly_download_anytime_ok) {
			Log.d(LOG_TAG, "Download anytime OK clicked");
			// Clearing shouldLaunchGame makes run() skip starting the game when the loop ends at
			// STATE_DONE.
			shouldLaunchGame = false;
			transitionToState(STATE_DONE);
			finish();
		} else if (buttonId == R.id.bt_ly_download_files_error_yes) {
			Log.d(LOG_TAG, "Error Retry clicked");
			// Retry closes the open streams and restarts from the first entry. Partial archives on
			// disk let the new attempt resume.
			currentFileIndex = 0;
			closeDownload();
			if (hasNetworkConnection()) {
				transitionToState(STATE_DOWNLOADING);
			} else {
				transitionToState(STATE_NO_WIFI_QUESTION);
			}
		} else if (buttonId == R.id.bt_ly_download_files_error_no) {
			Log.d(LOG_TAG, "Error Cancel clicked");
			transitionToState( STATE_DOWNLOAD_ANYTIME );
		} else if (buttonId == R.id.bt_ly_sd_space_ok) {
			shouldLaunchGame = false;
			transitionToState(STATE_DONE);
			finish();
		} else if (buttonId == R.id.bt_ly_download_files_no_wifi_question_yes) {
			transitionToState(STATE_SEARCHING_WIFI);
		} else if (buttonId == R.id.bt_ly_download_files_no_wifi_question_no) {
			// Declining Wi-Fi in Wi-Fi-only mode ends at the download-later screen. In the other
			// modes, mobile data is offered instead.
			if (wifiMode == WIFI_ONLY) {
				transitionToState(STATE_DOWNLOAD_ANYTIME);
			} else {
				transitionToState(STATE_CONFIRM_3G);
			}
		} else if (buttonId == R.id.bt_ly_confirm_3g_yes) {
			// Switching Wi-Fi off makes the download use mobile data. wifiWasDisabledByUs makes
			// run() switch it back on before launch.
			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
				wifiWasDisabledByUs = true;
			}
			transitionToState(STATE_DOWNLOADING);
		} else if (buttonId == R.id.bt_ly_confirm_3g_no) {
			transitionToState( STATE_DOWNLOAD_ANYTIME );
		} else if (buttonId == R.id.bt_ly_download_files_cancel) {
			// The cancel question is only offered while downloading or patching.
			if (currentState == STATE_DOWNLOADING || currentState == STATE_PATCH_CHECK) {
				showLayout(R.layout.gi_layout_download_files_cancel_question);
			}
		} else if (buttonId == R.id.bt_ly_download_files_cancel_question_yes) {

			// The state changes first, so downloadFiles sees the state is no longer downloading
			// and does not raise the error dialog when the closed stream fails. patchCancelled
			// stops the patch thread after its current read.
			transitionToState( STATE_DOWNLOAD_ANYTIME );

			shouldLaunchGame = false;
			patchCancelled = true;
			closeDownload();
		} else if (buttonId == R.id.bt_ly_download_files_cancel_question_no) {
			if (currentState == STATE_DOWNLOADING) {
				showLayout( R.layout.gi_layout_download_files_ads );
			}
		} else {
			Log.d(LOG_TAG, "Unhandled button: " + buttonId);
		}
	}

	// WiFi event - Only reconnect if in proper state
    public void onWifiStateChanged() {
		// Acts once per wait, because isWaitingForWifi is cleared here. It only moves to
		// downloading from the Wi-Fi search or wait states.
		if (isWaitingForWifi && hasNetworkConnection()) {
        	isWaitingForWifi = false;
			if (currentState == STATE_WAITING_WIFI || currentState == STATE_SEARCHING_WIFI) {
				try { transitionToState( STATE_DOWNLOADING ); } catch ( final Exception e ) { e.printStackTrace(); }
			}
		}
    }

    public void onAirplaneModeChanged(final boolean isOn) {
        // During file download, the next chunk read then fails and downloadFiles shows the error
        // dialog.
        if (isOn && currentState == STATE_DOWNLOADING)
        	closeDownload();
    }
    
	// ===== PATCH_CHECK state =====

	/** Updates the byte-count message on txMessageInfo from any thread. */
	private void setPatchStatusText(final String text) {
		// Posts the change to the main thread so the patch threads can call it. A layout without
		// txMessageInfo is skipped.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				TextView tv = findViewById(R.id.txMessageInfo);
				if (tv != null) tv.setText(text);
			}
		});
	}

	/**
	 * Swaps the window background to transparent and replaces the content with an
	 * empty container so the download UI is invisible during silent background work.
	 */
	private void makePatchWindowTransparent() {
		// Posted, so it runs on the main thread after any layout already queued. A later
		// showLayout replaces the empty container.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Remove the opaque window background so the Activity is transparent
				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Replace content with a plain empty container — discards any
				// previously set views and prevents any layout from being painted.
				setContentView(new FrameLayout(GameInstaller.this));
			}
		});
	}

	/**
	 * Brings single files up to date against a remote manifest and then launches. Before starting,
	 * it defers to the background IncrementalResourcePatch job: while that job runs this waits,
	 * and once it is done this launches directly. A manifest thread compares local CRCs, using an
	 * mtime cache, and lists the mismatches. A download thread then fetches each one to a
	 * .patchtmp file, verifies it and swaps it in. A failed manifest fetch skips patching, while a
	 * failed file ends in STATE_ERROR.
	 */
	private void handlePatchCheckState() throws Exception {
		// Before starting, wait for the background IncrementalResourcePatch job.
		if (patchSubState == PATCH_INIT) {
			int incrementalState = IncrementalResourcePatch.getState();
			// A running patch means keep waiting here. A finished one launches without the
			// manifest pass. Any other state proceeds to fetch.
			if (incrementalState == IncrementalResourcePatch.STATE_RUNNING) {
				// Background job still running: keep waiting.
				return;
			} else if (incrementalState == IncrementalResourcePatch.STATE_DONE) {
				launchGame();
				return;
			}
		}

		switch (patchSubState) {
		case PATCH_INIT:
			// Resets the counters and blanks the window before the thread starts, so nothing is
			// painted unless files actually need patching.
			Log.d(LOG_TAG, "PATCH_CHECK: fetching manifest");
			patchFilesRemaining.clear();
			patchTotalBytes = 0;
			patchDownloadedBytes = 0;
			patchUIShown = false;
			patchSubState = PATCH_FETCHING;
			// Make the window fully transparent BEFORE the thread starts so no
			// download layout is rendered while the manifest is checked.
			makePatchWindowTransparent();

			final GameInstaller self = this;
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpClient http = null;
					try {
						// ---- Phase 1: CRC scan with mtime-based cache ----
						final SharedPreferences prefs = getSharedPreferences("patch_crc_cache_rc32r2", 0);
						http = new HttpClient();
						InputStream manifestStream = http.openConnection(PATCH_MANIFEST_URL);
						BufferedReader reader = new BufferedReader(new InputStreamReader(manifestStream));
						String line;
						List<String[]> remaining = new ArrayList<>();
						SharedPreferences.Editor edit = prefs.edit();
						while ((line = reader.readLine()) != null) {
							line = line.trim();
							// Manifest lines have the form name=crc, with the CRC in decimal.
							// Lines without = or with a CRC that does not parse are skipped.
							if (line.isEmpty() || !line.contains("=")) continue;
							String[] parts = line.split("=", 2);
							if (parts.length != 2) continue;
							String filename = parts[0].trim();
							long expectedCrc;
							try { expectedCrc = Long.parseLong(parts[1].trim()); }
							catch (NumberFormatException e) { Log.w(LOG_TAG, "PATCH_CHECK: bad CRC for " + filename); continue; }
							String localFile = DATA_PATH + filename;
							// Entries whose resolved path leaves DATA_PATH are neither read nor
							// written.
							if (!isInsideDataPath(localFile)) {
								Log.w(LOG_TAG, "PATCH_CHECK: skipping entry outside data path: " + filename);
								continue;
							}
							File f = new File(localFile);
							long currentMtime = f.lastModified();
							// Cache is keyed by filename; a changed mtime or expected CRC invalidates it.
							String key = filename.replace('/', '_').replace('\\', '_');
							long cacheMtime = prefs.getLong(key + "_mtime", -1);
							long cacheCrc   = prefs.getLong(key + "_crc",   -1);
							// Both the mtime and the expected CRC must match the cache, so a new
							// CRC in the manifest forces a rescan even for a file that was not
							// touched.
							if (cacheMtime == currentMtime && cacheCrc == expectedCrc) {
								Log.d(LOG_TAG, "PATCH_CHECK: " + filename + " mtime-cache hit, up to date");
								continue;
							}
							// File changed or not yet scanned — compute CRC
							long localCrc = CRC.calcChecksum(localFile);
							Log.d(LOG_TAG, "PATCH_CHECK: " + filename + " local=" + localCrc + " expected=" + expectedCrc);
							if (localCrc == expectedCrc) {
								edit.putLong(key + "_mtime", currentMtime);
								edit.putLong(key + "_crc",   localCrc);
							} else {
								// Mismatches are queued with their CRC text, and their cache
								// entries are removed so a later scan computes them again.
								remaining.add(new String[]{filename, parts[1].trim()});
								edit.remove(key + "_mtime");
								edit.remove(key + "_crc");
							}
						}
						edit.apply();
						reader.close();
						http.close();
						// Phase 1 complete: switch to DOWNLOADING
						synchronized (self) {
							self.patchFilesRemaining = remaining;
							self.patchSubState = PATCH_DOWNLOADING;
						}
						Log.d(LOG_TAG, "PATCH_CHECK: " + remaining.size() + " file(s) need updating");
					} catch (Exception e) {
						// A failed manifest fetch or scan is treated as nothing to patch, which
						// leads to launching the game.
						Log.w(LOG_TAG, "PATCH_CHECK: manifest fetch failed, skipping: " + e.getMessage());
						if (http != null) http.close();
						synchronized (self) { self.patchSubState = PATCH_DONE; }
					}
				}
			}).start();
			break;

		case PATCH_FETCHING:
			// waiting for manifest thread
			break;

		case PATCH_DOWNLOADING:
			// An empty list means every file matched, so the game launches without showing the
			// download UI.
			if (patchFilesRemaining.isEmpty()) {
				patchSubState = PATCH_DONE;
				break;
			}
			// Show the real download UI (overwrite the blank transparent placeholder)
			showLayout(R.layout.gi_layout_download_files);
			patchUIShown = true;
			patchDownloadFinished = false;
			patchDownloadedBytes = 0;
			patchTotalBytes = 0;
			patchFailureOccurred = false;
			patchFailureReason = "";
			// The thread works on a copy, so the shared list can be cleared at once.
			final List<String[]> filesToPatch = new ArrayList<>(patchFilesRemaining);
			patchFilesRemaining.clear();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (String[] entry : filesToPatch) {
						String filename = entry[0];
						long expectedCrc = Long.parseLong(entry[1]);
						String localFile = DATA_PATH + filename;
						if (!isInsideDataPath(localFile)) {
							Log.w(LOG_TAG, "PATCH_CHECK: skipping entry outside data path: " + filename);
							continue;
						}
							String tmpPath = localFile + ".patchtmp";
						Log.d(LOG_TAG, "PATCH_CHECK: downloading " + filename);
						File existing = new File(tmpPath);
						File parentDir = existing.getParentFile();
						if (parentDir != null && !parentDir.exists()) {
							parentDir.mkdirs();
							createNoMedia(parentDir.getAbsolutePath());
						}
						// A non-empty .patchtmp file is resumed. Example: 400,000 bytes on disk
						// start the request at 400,000 and open the file in append mode.
						long resumeOffset = (existing.exists() && existing.length() > 0) ? existing.length() : 0;
						if (resumeOffset > 0) Log.d(LOG_TAG, "PATCH_CHECK: resuming " + filename + " from " + resumeOffset + " bytes");
						HttpClient http = null;
						InputStream stream = null;
						FileOutputStream out = null;
						try {
							http = new HttpClient();
								// Open connection, honouring resume offset via Range header
							if (resumeOffset > 0) {
								stream = http.openConnection(PATCH_BASE_URL + filename, resumeOffset, 0, 0);
							} else {
								stream = http.openConnection(PATCH_BASE_URL + filename);
							}
							// A 200 OK to a range request means the server ignored the Range
							// header; restart from zero before any bytes are written.
							if (resumeOffset > 0) {
								int rc = http.getResponseCode();
								if (rc == 200) {
									Log.w(LOG_TAG, "PATCH_CHECK: server did not honor Range, restarting " + filename);
									resumeOffset = 0;
									try { stream.close(); } catch (Exception ignored) {}
									http.close();
									http = new HttpClient();
									// Delete stale partial file before bytes are written
									if (!existing.delete()) {
										existing.deleteOnExit();
									}
									stream = http.openConnection(PATCH_BASE_URL + filename);
								} else if (rc != 206) {
									Log.w(LOG_TAG, "PATCH_CHECK: unexpected HTTP " + rc + " for range request on " + filename);
								}
							}
							long contentLen = http.getContentLength();
							// The total includes the resumed part: 600,000 more bytes after
							// 400,000 on disk give 1,000,000. Without a length, the total is the
							// resume offset, or -1, which turns the progress display off.
							long totalExpected = contentLen > 0 ? contentLen + resumeOffset : (resumeOffset > 0 ? resumeOffset : -1);
							patchTotalBytes = totalExpected;
							patchDownloadedBytes = resumeOffset;
								long startTime = System.currentTimeMillis();
							out = new FileOutputStream(tmpPath, resumeOffset > 0);
								byte[] buffer = new byte[CHUNK_SIZE];
							int bytesRead;
								while ((bytesRead = stream.read(buffer)) != -1) {
								// Cancellation is checked only after a read returns, so a blocked
								// read delays it.
								if (patchCancelled) {
									Log.d(LOG_TAG, "PATCH_CHECK: download cancelled during " + filename);
									break;
								}
								out.write(buffer, 0, bytesRead);
								patchDownloadedBytes += bytesRead;
									if (patchTotalBytes > 0) {
										final int pct = (int)((patchDownloadedBytes * 100) / patchTotalBytes);
										final float doneMB  = patchDownloadedBytes / 1048576f;
										final float totalMB = patchTotalBytes / 1048576f;
										long elapsed = System.currentTimeMillis() - startTime;
										// The ETA comes from the average rate since this file's
										// request started. With 10 MB done of 40 MB after 5,000
										// ms, it is 30 MB * 5,000 / (10 MB * 1,000) = 15 s. Above
										// 60 s it is shown as minutes and seconds, so 125 becomes
										// 2m 5s.
										long etaSeconds = elapsed > 0 ? ((patchTotalBytes - patchDownloadedBytes) * elapsed / (patchDownloadedBytes * 1000L)) : 0;
										final String etaStr = etaSeconds > 60 ? (etaSeconds/60) + "m " + (etaSeconds%60) + "s" : etaSeconds + "s";
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											ProgressBar pb = findViewById(R.id.donloadProgressBar);
											if (pb != null) pb.setProgress(pct);
											TextView tv2 = findViewById(R.id.txDownloading);
											if (tv2 != null)
												tv2.setText(String.format("%.1f / %.1f MB  —  %s remaining", doneMB, totalMB, etaStr));
										}
									});
								}
							}
							} catch (Exception dlErr) {
									Log.w(LOG_TAG, "PATCH_CHECK: download interrupted for " + filename + ", partial kept: " + dlErr.getMessage());
								// Recording the failure makes PATCH_DOWNLOADING_WAIT raise the
								// error dialog. After the finally block closes the streams, the
								// loop moves on to the next entry and keeps the partial file.
								recordPatchFailure(filename, "download", dlErr.getMessage(), dlErr);
								continue;
							} finally {
							if (out != null) try { out.close(); } catch (Exception ignored) {}
							if (stream != null) try { stream.close(); } catch (Exception ignored) {}
								if (http != null) try { http.close(); } catch (Exception ignored) {}
							}
								try {
								// On cancel the thread stops before any CRC check, and the outer
								// finally still sets patchDownloadFinished.
								if (patchCancelled) {
									// Stop patching; the partial file is kept for a later resume
									Log.d(LOG_TAG, "PATCH_CHECK: kept partial file for resume: " + tmpPath);
									return;
								}
								// The temp file must match the manifest CRC before it can replace
								// the target. On a mismatch it is deleted, so the next run fetches
								// the file from zero.
								long newCrc = CRC.calcChecksum(tmpPath);
									if (newCrc != expectedCrc) {
									File partialFile = new File(tmpPath);
									partialFile.delete();
									recordPatchFailure(filename, "verify", "CRC mismatch expected=" + expectedCrc + " actual=" + newCrc, null);
									continue;
								}
									// On success the cache records the new file's mtime and CRC,
									// so the next manifest scan skips the file.
									if (applyPatchFile(tmpPath, localFile, newCrc)) {
									Log.d(LOG_TAG, "PATCH_CHECK: applied " + filename);
									String key = filename.replace('/', '_').replace('\\', '_');
									getSharedPreferences("patch_crc_cache_rc32r2", 0).edit()
										.putLong(key + "_mtime", new File(localFile).lastModified())
										.putLong(key + "_crc",   newCrc)
										.apply();
								} else {
									recordPatchFailure(filename, "apply", "failed to replace target file", null);
									File partialFile = new File(tmpPath);
									partialFile.delete();
								}
								} catch (Exception cleanErr) {
								Log.w(LOG_TAG, "PATCH_CHECK: download interrupted for " + filename + ", partial kept: " + cleanErr.getMessage());
								recordPatchFailure(filename, "download", cleanErr.getMessage(), cleanErr);
							}
						}
						} finally {
							// Set on every way out of the thread, including the early return on
							// cancel.
							patchDownloadFinished = true;
					}
				}
			}).start();
			patchSubState = PATCH_DOWNLOADING_WAIT;
			break;

		case PATCH_DOWNLOADING_WAIT:
			// Polls until the thread finishes. With a recorded failure, it resets to PATCH_INIT so
			// a later patch check starts again from the manifest.
			if (patchDownloadFinished) {
				if (patchFailureOccurred) {
					lastErrorCode = ERROR_FILE_ERROR;
					patchSubState = PATCH_INIT;
					transitionToState(STATE_ERROR);
					break;
				}
				patchSubState = PATCH_DONE;
			}
			break;

		case PATCH_DONE:
			Log.d(LOG_TAG, "PATCH_CHECK: done, launching game");
			// Reset before launching, so a later entry into STATE_PATCH_CHECK starts at
			// PATCH_INIT.
			patchSubState = PATCH_INIT;
			launchGame();
			break;
		}
	}

	/**
	 * Guards the final launch. If the resource integrity check fails, an old-layout baseline is
	 * routed through the patch check, but only from outside it, so a failure inside the patch
	 * check ends in the error state and does not re-enter it. Any other failure raises the error
	 * dialog. Three launch gates then run in order, and any refusal returns without a state change
	 * so the next pass tries again. On success it sets the launch flags and STATE_DONE, which ends
	 * the loop and lets run() start the game.
	 */
	private void launchGame() {
		if (!ResourceIntegrityGate.isValid(DATA_PATH)) {
			if (currentState != STATE_PATCH_CHECK
					&& ResourceIntegrityGate.isLegacyUpgradeBaseline(DATA_PATH)) {
				patchSubState = PATCH_INIT;
				transitionToState(STATE_PATCH_CHECK);
				return;
			}
			Log.e(LOG_TAG, "RC32 resource integrity failed; refusing empty verification loop");
			lastErrorCode = ERROR_FILE_ERROR;
			transitionToState(STATE_ERROR);
			return;
		}

		// If a gate refuses, the state stays unchanged and the next loop pass calls
		// launchGame again.
		if (!RouteUi.ensureLaunch(this)) return;
		if (!RootGuard.allowLaunch(this)) return;
		if (!RuntimeSecurityGate.allowLaunch(this)) return;

		Log.d(LOG_TAG, "Preparing to launch game directly...");
		sbStarted = true;
		shouldLaunchGame = true;
		lastErrorCode = ERROR_NONE;
		currentState = STATE_DONE;
	}

	private String readResourceVersion() {
		// Reads VERSION_FILE through SUtils and logs the raw text.
		String ver = SUtils.ReadFile( VERSION_FILE );
		Log.d(LOG_TAG, "readResourceVersion() - read: '" + ver + "'");
		return ver;
	}

	/**
	 * allFiles is replaced only by a successful parse. It stays unchanged when pack.info is
	 * missing or parsing throws.
	 */
	private void parsePackInfo() {
		try {
			File packInfoFile = new File(PACK_INFO_PATH);
			Log.d(LOG_TAG, "parsePackInfo: exists=" + packInfoFile.exists());
			if (packInfoFile.exists()) {
				PackInfoParser parser = new PackInfoParser();
				allFiles = parser.parse( PACK_INFO_PATH );
				Log.d(LOG_TAG, "Parsed pack.info: " + (allFiles != null ? allFiles.size() : "null") + " files");
			} else {
				Log.d(LOG_TAG, "pack.info does not exist");
			}
		} catch ( final Exception e ) {
			Log.e(LOG_TAG, "Error parsing pack.info: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Closes and clears the network stream, the archive output and the HTTP client, in that order,
	 * ignoring errors. Clearing fileOutputStream makes the next download pass reopen the archive
	 * and resume from its current length.
	 */
	private void closeDownload() {
		try {
			if (downloadStream != null) {
				downloadStream.close();
				downloadStream = null;
			}
			
			if (fileOutputStream != null) {
				fileOutputStream.close();
				fileOutputStream = null;
			}
			
			if (httpClient != null) {
				httpClient.close();
				httpClient = null;
			}
		} catch ( final Exception e ) {}
	}

	/**
	 * Moves a verified temp file over the target. It creates the parent with .nomedia, deletes the
	 * old target and tries a rename, copying with an fsync if the rename fails. The result is
	 * checked again by CRC and non-zero size. On any failure the target is deleted and false is
	 * returned, leaving any remaining temp file to the caller. The temp file is deleted here only
	 * after success.
	 */
	private boolean applyPatchFile( final String srcPath, final String dstPath, final long expectedCrc ) throws Exception {
		File tmp = new File( srcPath );
		File dst = new File( dstPath );

		File dstDir = dst.getParentFile();
		if ( dstDir != null && !dstDir.exists() ) {
			dstDir.mkdirs();
			createNoMedia( dstDir.getAbsolutePath() );
		}

		if ( dst.exists() && !dst.delete() )
			Log.w(LOG_TAG, "PATCH_CHECK: could not delete existing target before replace: " + dstPath);

		if ( !tmp.renameTo( dst ) ) {
			Log.w(LOG_TAG, "PATCH_CHECK: rename failed for " + srcPath + " -> " + dstPath + ", copying instead");
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream( tmp );
				out = new FileOutputStream( dst );
				byte[] buffer = new byte[CHUNK_SIZE];
				int read;
				while ( (read = in.read( buffer )) != -1 )
					out.write( buffer, 0, read );
				out.flush();
				try { out.getFD().sync(); } catch ( Exception ignored ) {}
			} catch ( Exception copyErr ) {
				Log.e(LOG_TAG, "PATCH_CHECK: copy fallback failed for " + dstPath + ": " + copyErr.getMessage());
				if ( dst.exists() )
					dst.delete();
				return false;
			} finally {
				if ( out != null ) try { out.close(); } catch ( Exception ignored ) {}
				if ( in != null ) try { in.close(); } catch ( Exception ignored ) {}
			}
		}

		long actualCrc = CRC.calcChecksum( dstPath );
		long dstSize = dst.length();
		if ( actualCrc != expectedCrc || dstSize <= 0 ) {
			Log.e(LOG_TAG, "PATCH_CHECK: replaced file verification failed for " + dstPath +
					" crc=" + actualCrc + " expected=" + expectedCrc + " size=" + dstSize);
			if ( dst.exists() )
				dst.delete();
			return false;
		}

		if ( tmp.exists() && !tmp.delete() )
			Log.w(LOG_TAG, "PATCH_CHECK: could not remove temp file " + srcPath);
		return true;
	}

	private void releaseWifiLock() {
		// Releases the lock only if it is held, then drops it so initializeDownload creates a new
		// one.
		if (wifiLock != null) {
			if (wifiLock.isHeld())
				wifiLock.release();
			wifiLock = null;
		}
    	}

	private void ensureForegroundDownloadService() {
		// A failed start is logged and the download goes on without the service. The flag stays
		// false, so the next pass tries again.
		if (isForegroundServiceRunning) return;
		try {
			InstallerForegroundService.start(this);
			isForegroundServiceRunning = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to start foreground download service: " + e.getMessage());
		}
	}

	private void stopForegroundDownloadService() {
		// The flag is cleared even if stopping throws.
		if (!isForegroundServiceRunning) return;
		try {
			InstallerForegroundService.stop(this);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to stop foreground download service: " + e.getMessage());
		} finally {
			isForegroundServiceRunning = false;
		}
	}

	/**
	 * True only when Wi-Fi is switched on and the Wi-Fi network reports connected. Missing
	 * managers or errors count as not connected.
	 */
	private boolean isWifiConnected() {
		if (wifiManager == null || connectivityManager == null) return false;
		try {
			final NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return wifiManager.isWifiEnabled() && info != null && info.isConnected();
		} catch (Exception e) {
			Log.w(LOG_TAG, "isWifiConnected failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * True when the active network reports connected. A missing manager or an error counts as no
	 * connection.
	 */
	private boolean isNetworkConnected() {
		if (connectivityManager == null) return false;
		try {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		} catch (Exception e) {
			Log.w(LOG_TAG, "isNetworkConnected failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Any active connection counts, and the Wi-Fi check gives a second chance.
	 */
	private boolean hasNetworkConnection() {
		return isNetworkConnected() || isWifiConnected();
	}

	/**
	 * Compares canonical paths, which resolves .. segments and symbolic links, and requires the
	 * base path plus a separator, so a sibling such as /x/data2 does not pass for /x/data.
	 * Example: with DATA_PATH /x/data/, the name ../y resolves to /x/y and is rejected. Any IO
	 * error returns false.
	 */
	private boolean isInsideDataPath(final String path) {
		try {
			String base = new File(DATA_PATH).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Creates the directory if needed, plus an empty .nomedia file, which tells the Android media
     * scanner to skip the folder. Errors are ignored.
     */
    private void createNoMedia(String path)
        {
        try {
            File folder = new File(path);
            if ( !folder.exists() )
                folder.mkdirs();
            File noMedia = new File(path + "/.nomedia");
            if ( !noMedia.exists() )
                    noMedia.createNewFile();
        } catch (Exception e) {}
        }

	/**
	 * Marks the patch run as failed for PATCH_DOWNLOADING_WAIT, keeps the latest reason and error
	 * code, and appends to the log file. It is called from the patch download thread.
	 */
	private void recordPatchFailure( final String filename, final String stage, final String message, final Throwable error ) {
		patchFailureOccurred = true;
		patchFailureReason = stage + ": " + message + " [" + filename + "]";
		lastErrorCode = ERROR_FILE_ERROR;
		Log.e(LOG_TAG, "PATCH_CHECK failure: " + patchFailureReason);
		writePatchFailureLog(filename, stage, message, error);
	}

	/**
	 * Appends one timestamped line per failure, plus the stack trace when one is given, and makes
	 * sure each record ends in a newline. Errors while writing the log are only reported to
	 * logcat.
	 */
	private void writePatchFailureLog( final String filename, final String stage, final String message, final Throwable error ) {
		try {
			File dir = new File(PATCH_FAILURE_LOG_DIR);
			if ( !dir.exists() )
				dir.mkdirs();

			File logFile = new File(PATCH_FAILURE_LOG_FILE);
			FileWriter writer = new FileWriter(logFile, true);
			try {
				String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
				writer.write("[" + timestamp + "] " + stage + " " + filename + " - " + message + "\n");

				if ( error != null ) {
					StringWriter stackTraceBuffer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stackTraceBuffer);
					error.printStackTrace(printWriter);
					printWriter.flush();
					writer.write(stackTraceBuffer.toString());
					if ( !stackTraceBuffer.toString().endsWith("\n") )
						writer.write("\n");
				}
				writer.flush();
			} finally {
				writer.close();
			}
		} catch ( Exception logErr ) {
			Log.e(LOG_TAG, "PATCH_CHECK: failed to write patch failure log: " + logErr.getMessage());
		}
	}

	private boolean hasSDCard() {
		// Read-only media counts as present here.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Measures free space where the data goes, which is the app-specific external directory on
	 * Android 10 and later, and compares it with remainingCompressedMB. Example: 1,000,000 free
	 * blocks of 4,096 bytes are 4,096,000,000 bytes, and shifting right by 20 gives 3,906 MB.
	 * availableMB is stored as a side effect.
	 */
	private boolean hasEnoughSpace() {
		String statsPath;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			File externalFilesDir = getExternalFilesDir(null);
			statsPath = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : Environment.getExternalStorageDirectory().getPath();
		} else {
			statsPath = Environment.getExternalStorageDirectory().getPath();
		}
		final StatFs stat = new StatFs( statsPath );
		availableMB = (int)(( (long)stat.getAvailableBlocks() * stat.getBlockSize() ) >> 20);
		Log.d(LOG_TAG, "hasEnoughSpace: path=" + statsPath + ", availableMB=" + availableMB + ", remainingRequiredMB=" + remainingCompressedMB);
		return availableMB >= remainingCompressedMB;
	}

	// Detect if the app is running on an emulator
	private boolean isEmulator() {
		// Check for x86 architecture (common in emulators)
		String[] supportedAbis = Build.SUPPORTED_ABIS;
		// Any x86 ABI counts as an emulator before the build property checks run.
		for (String abi : supportedAbis) {
			if (abi.contains("x86") || abi.contains("x86_64")) {
				Log.d(LOG_TAG, "Detected x86/x86_64 architecture - this is an emulator");
				return true;
			}
		}
		
		// Check for common emulator properties
		return Build.FINGERPRINT.startsWith("generic") ||
			Build.FINGERPRINT.startsWith("unknown") ||
			Build.MODEL.contains("google_sdk") ||
			Build.MODEL.contains("Emulator") ||
			Build.MODEL.contains("Android SDK built for x86") ||
			Build.MANUFACTURER.contains("Genymotion") ||
			(Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
			"google_sdk".equals(Build.PRODUCT) ||
			Build.HARDWARE.contains("goldfish") ||
			Build.HARDWARE.contains("ranchu");
	}

	/**
	 * Returns the download URL; GPU detection is skipped and the PVRT package is always used.
	 */
	private String selectTextureFormatUrl() throws Exception {
			// Returns the same fixed archive address on every device. handleLogoState calls it
			// only when downloadUrl is empty.
			Log.d(LOG_TAG, "Texture format: PVRT (GPU detection skipped)");
			return "https://downloads.example/assets/client_assets_rc32r2_v1.zip";
	}

	// Fallback method to get URL from data.txt
	private String getUrlFromDataTxt(int formatId) throws Exception {
		// Check for data link override from QA config
		String customLink = SUtils.getOverriddenSetting(QA_CONFIG_FILE, "DATA_LINK");
		// A DATA_LINK override takes priority. Otherwise the raw data resource is searched for the
		// key matching formatId 0, 1 or 2, and the text after the key up to the next carriage
		// return or newline is returned trimmed. Example: ATC:value followed by a line break, with
		// formatId 1, yields value.
		if (customLink != null) {
			return customLink;
		}

		String dataContent = SUtils.ReadFile(R.raw.data);
		if (dataContent == null) throw new Exception("Cannot read data.txt");

		String key = null;
		if (formatId == 0) key = "PVRT:";
		else if (formatId == 1) key = "ATC:";
		else if (formatId == 2) key = "DXT:";

		int startPos = -1;
		if (key != null) {
			startPos = dataContent.indexOf(key) + key.length();
		}

		int endPos = dataContent.indexOf("\r", startPos);
		if (endPos == -1) endPos = dataContent.indexOf("\n", startPos);
		if (endPos == -1) endPos = dataContent.length();

		return dataContent.substring(startPos, endPos).trim();
	}

	/**
	 * A WIFI_MODE override decides first. Otherwise it starts an XPlayer request with d() and
	 * polls e() every 50 ms for up to 200 rounds, about 10 s. A missing response or a non-zero
	 * error code gives WIFI_3G.
	 */
	private int determineWifiMode() throws Exception {
		// Check for WiFi mode override from QA config
		String wifiFlag = SUtils.getOverriddenSetting(QA_CONFIG_FILE, "WIFI_MODE");
		if (wifiFlag != null) {
			if ("WIFI_ONLY".equals(wifiFlag) || "TRUE".equals(wifiFlag)) return WIFI_ONLY;
			if ("WIFI_3G".equals(wifiFlag) || "FALSE".equals(wifiFlag)) return WIFI_3G;
			if ("WIFI_3G_ORANGE_IL".equals(wifiFlag)) return WIFI_3G_ORANGE_IL;
		}

		// Use XPlayer to get remote config
		device = new Device();
		xPlayer = new XPlayer(device);
		xPlayer.d();
		int counter = 0;
		while (!xPlayer.e() && counter < 200) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {}
			counter++;
		}

		if (XPlayer.getWHTTP().response == null) {
			return WIFI_3G; // Default
		}

		int errorCode = XPlayer.getLastErrorCode();
		if (errorCode == 0) {
			String response = XPlayer.getWHTTP().response;
			// WIFI_3G_ORANGE_IL is tested before WIFI_3G because the shorter name is contained in
			// the longer one and would otherwise match first.
			if (response.contains("WIFI_ONLY")) return WIFI_ONLY;
			if (response.contains("WIFI_3G_ORANGE_IL")) return WIFI_3G_ORANGE_IL;
			if (response.contains("WIFI_3G")) return WIFI_3G;
		}

		return WIFI_3G; // Default
	}

	/**
	 * Rebuilds filesToDownload from allFiles. An entry is queued when its file is missing, when
	 * its size differs from the uncompressed size, or, with enableCRCCheck, when its CRC fails.
	 * Sizes are summed in bytes and then stored as whole megabytes plus one. With allFiles null it
	 * leaves an empty list and does not touch the size fields.
	 */
	private void buildDownloadList() {
		Log.d(LOG_TAG, "buildDownloadList: allFiles=" + (allFiles != null ? allFiles.size() : "null") + ", enableCRC=" + enableCRCCheck);
		
		filesToDownload = new Vector<>();

		if (allFiles == null) {
			Log.d(LOG_TAG, "allFiles is null, nothing to check");
			return;
		}

		totalBytes = 0;
		downloadedBytes = 0;
		totalRequiredMB = 0;
		
		long totalRemainingBytes = 0; // Total compressed bytes REMAINING to download (accounting for resume)
		
		int checkedCount = 0;
		int missingCount = 0;
		int wrongSizeCount = 0;
		int crcFailCount = 0;
		
		for (int i = 0; i < allFiles.size(); i++) {
			final FileInfo fileInfo = allFiles.get( i );
			
			boolean needsDownload = false;
			// Normalize directory path (handle .\ prefix)
			String directory = fileInfo.getDirectory().replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
			String filePath = DATA_PATH + directory + "/" + fileInfo.getFilename();
			File file = new File(filePath);
			
			checkedCount++;
			
			// Check if file exists
			if (!file.exists()) {
				needsDownload = true;
				missingCount++;
			} else if (file.length() != fileInfo.getUncompressedSize()) {
				// File exists but wrong size
				needsDownload = true;
				wrongSizeCount++;
			} else if (enableCRCCheck) {
				// File exists and correct size, check CRC if enabled
				if (!CRC.isValidChecksum(filePath, fileInfo.getCrc32())) {
					needsDownload = true;
					crcFailCount++;
				}
			}
			
			if (needsDownload) {
				filesToDownload.add(fileInfo);
				
				// Calculate remaining bytes to download (accounting for resume)
				long remainingCompressed = fileInfo.getCompressedSize();
				long remainingUncompressed = fileInfo.getUncompressedSize();
				
				// If file partially downloaded, subtract already downloaded bytes
				if (file.exists() && file.length() < fileInfo.getCompressedSize()) {
					long alreadyDownloaded = file.length();
					remainingCompressed -= alreadyDownloaded;
					Log.d(LOG_TAG, "buildDownloadList: Resuming " + fileInfo.getFilename() + 
						", remaining compressed: " + remainingCompressed + 
						", remaining uncompressed: " + (remainingUncompressed - alreadyDownloaded));
				}
				
				// Keep totalBytes as full size (for progress bar calculation)
				totalBytes += fileInfo.getCompressedSize();
				totalRequiredMB += fileInfo.getUncompressedSize();
				
				// Track remaining bytes for size display
				totalRemainingBytes += remainingCompressed;
			}
			
			// Update verification progress when CRC checking is enabled
			if (enableCRCCheck) {
			// Example: the 50th of 200 entries gives 50 * 100 / 200 = 25 percent.
			int progress = (i + 1) * 100 / allFiles.size();
			updateVerificationProgress(progress, i + 1, allFiles.size());
		}
		}

		// Shifting by 20 truncates to whole megabytes, and adding one rounds up, which also gives
		// 1 for an empty list. Example: 5,000,000 bytes give 4 + 1 = 5.
		totalRequiredMB = (totalRequiredMB >> 20) + 1;
		totalCompressedMB = (totalBytes >> 20) + 1;
		m_iRealRequiredSize = remainingCompressedMB = (int)(totalRemainingBytes >> 20) + 1;

		Log.d(LOG_TAG, "File check complete: checked=" + checkedCount + ", missing=" + missingCount + 
			", wrongSize=" + wrongSizeCount + ", crcFailed=" + crcFailCount + ", toDownload=" + filesToDownload.size());
		Log.d(LOG_TAG, "Download size: totalCompressed=" + totalCompressedMB + " MB, remainingCompressed=" + remainingCompressedMB + " MB (showing remaining to user prompt)");

	}

	// --- WiFi/Network Methods ---
	
	private ConnectivityManager connectivityManager;
	private AssetManager assetManager;

	// Single combined check of WiFi and, for 3G modes, any active network
	private int checkWifiAvailability() {
		// First check WiFi if it's enabled
		if ( wifiManager.isWifiEnabled() ) {
			// Returns 1 when Wi-Fi is on and connected, or, in the mobile-data modes, when any
			// network is connected. Otherwise it returns -1. It never returns 0.
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
			if ( networkInfo != null && networkInfo.isConnected() ) {
				return 1; // Available via WiFi
			}
		}

		// For 3G modes, check if we have any network connection
		if (wifiMode == WIFI_3G || wifiMode == WIFI_3G_ORANGE_IL) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if ( networkInfo != null && networkInfo.isConnected() )
				return 1; // Trust the network is available
			else
				return -1;
		}

		// WIFI_ONLY mode but WiFi not connected
		return -1;
	}

	/**
	 * Returns true if the installer can reach the given URL with a valid response.
	 */
	private boolean canReach(final String urlString) {
		// Sends a HEAD request with 5 s connect and read timeouts, following redirects. If the
		// server answers 405 or 403, it retries as a GET that asks for only the first byte. Any
		// status from 200 to 399 counts as reachable, exceptions return false, and a connection
		// that was opened is disconnected in finally.
		if (urlString == null || urlString.length() == 0) return false;

		try {
			Class.forName("com.quarinix.oac.installer.utils.HttpClient");
		} catch (ClassNotFoundException e) {}

		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("HEAD");
			connection.connect();
			int code = connection.getResponseCode();
			
			if (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_FORBIDDEN) {
				connection.disconnect();
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Range", "bytes=0-0");
				connection.connect();
				code = connection.getResponseCode();
			}
			
			Log.d(LOG_TAG, "canReach " + urlString + " -> HTTP " + code);
			return code >= 200 && code < 400;
		} catch (final Exception e) {
			Log.w(LOG_TAG, "canReach failed for " + urlString + ": " + e.getMessage());
			return false;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	// --- Download Methods ---
	
	private void initializeDownload() throws Exception {
		// Starts a fresh pass. It resets progress, shows the checking layout, holds a full Wi-Fi
		// lock so Wi-Fi stays active during the transfer, and creates the HTTP client that
		// connectToDownload uses. A failure to get the lock is logged and does not stop the
		// download.
		filesDownloadProgress = 0;
		currentFileBytes = 0;
		
		showLayout( R.layout.gi_layout_checking_required_files );
		try {
			if (wifiManager != null) {
				// Create WiFi lock to keep WiFi active during download
				if (this.wifiLock == null) {
					this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
				}
				if (this.wifiLock != null && !this.wifiLock.isHeld()) {
					this.wifiLock.acquire();
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "WiFi lock failed: " + e.getMessage());
		}
		
		httpClient = new HttpClient();
		lastErrorCode = ERROR_NONE;
		downloadSubState = DL_CONNECT;
	}

	/**
	 * Opens the full archive from its start to learn its Content-Length. On failure it drops the
	 * client and shows the error dialog.
	 */
	private void connectToDownload() throws Exception {
		Log.d(LOG_TAG, "Connecting to: " + downloadUrl);
		try {
			// Open the full download stream
				final InputStream stream = httpClient.openConnection(downloadUrl);
				downloadStream = new DataInputStream( stream );
				
			downloadContentLength = httpClient.getContentLength();
			Log.d(LOG_TAG, "Connected successfully. Content-Length: " + downloadContentLength);
			
				downloadSubState = DL_DOWNLOAD_PACK_INFO;
			} catch (final Exception e) {
			Log.e(LOG_TAG, "Connection failed: " + e.getMessage());
			e.printStackTrace();
			lastErrorCode = ERROR_NETWORK;
			transitionToState( STATE_ERROR );
			// Clean up failed connection
			if (httpClient != null) {
	    		httpClient.close();
	    		httpClient = null;
			}
		}
	}

	/**
	 * Builds the file list without reading pack.info. The stream is closed, and allFiles becomes
	 * one entry for the whole archive at offset 0, sized by Content-Length or by the unknown-size
	 * marker. The uncompressed size equals the compressed size, so buildDownloadList checks the
	 * archive file on disk against that one size.
	 */
	private void downloadPackInfo() throws Exception {
		try {
			Log.d(LOG_TAG, "Hijacking pack.info download. Content-Length: " + downloadContentLength);
			
			// Instead of reading pack.info from the stream, build a single-entry file list.
			// The stream is closed here; the download reopens it later.
			closeDownload();
			
			allFiles = new Vector<>();
			FileInfo fi = new FileInfo();
			fi.setDirectory(""); // Root directory
			fi.setFilename("GameAssets-rc40-112.zip");
			fi.setZipFilename("GameAssets-rc40-112.zip");
			fi.setFileIndex(0);
			fi.setStartOffset(0); // Offset relative to zip start
			
			if (downloadContentLength > 0) {
				fi.setCompressedSize(downloadContentLength);
				fi.setUncompressedSize(downloadContentLength);
			} else {
				// Content-Length is unknown (-1): use a huge size and let the
				// download run until the stream reaches EOF.
				Log.w(LOG_TAG, "Unknown content length! LIMITATION: Verify download manually if fails.");
				// 2_000_000_000 marks an unknown size. With it, the later completion check skips
				// the length comparison and treats EOF as the end of the file.
				fi.setCompressedSize(2_000_000_000);
				fi.setUncompressedSize(2_000_000_000);
			}
			
			allFiles.add(fi);
			
			// Proceed to parse step
			downloadSubState = DL_PARSE_FILES;
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error hijacking pack.info: " + e.getMessage());
			e.printStackTrace();
			lastErrorCode = ERROR_FILE_ERROR;
			transitionToState(STATE_ERROR);
		}
	}

	/**
	 * Turns the built list into the next step. Too little space shows the storage screen. With
	 * nothing missing, a pending update runs CRC verification and otherwise success is shown.
	 * Anything missing leads to the download question.
	 */
	private void parseDownloadedFiles() throws Exception {
		Log.d(LOG_TAG, "Parsing downloaded files");
		buildDownloadList();
		Log.d(LOG_TAG, "Files to download: " + (filesToDownload != null ? filesToDownload.size() : "null"));
		
		// Check disk space before showing download question
		if (!hasEnoughSpace()) {
			transitionToState(STATE_SD_SPACE);
			return;
		}
		
		if (filesToDownload.size() == 0) {
			if (needsVersionUpdate()) {
				Log.d(LOG_TAG, "All files present but version needs update - verifying with CRC");
				transitionToState(STATE_VERIFYING);
			} else {
				Log.d(LOG_TAG, "No files to download, showing success");
				// STATE_SUCCESS posts no layout of its own, so the success screen is posted here.
				downloadSubState = DL_COMPLETE;
				transitionToState( STATE_SUCCESS );
				showLayout(R.layout.gi_layout_success_downloaded);
			}
		} else {
			Log.d(LOG_TAG, "Files to download: " + filesToDownload.size());
			Log.d(LOG_TAG, "Showing download question - totalCompressedMB=" + totalCompressedMB + ", totalRequiredMB=" + totalRequiredMB);
			transitionToState(STATE_DOWNLOAD_QUESTION);
		}
	}

	/**
	 * Drives the current entry through up to ten chunk reads per loop pass. Result 1 moves to the
	 * next entry. Result 0 shows the error dialog unless a cancel has already changed the state.
	 * Result -1 with no bytes left stops, so the next pass can close and extract. When every entry
	 * is done it closes the streams, commits the version and moves to success.
	 */
	private void downloadFiles() throws Exception {
		if (currentFileIndex >= filesToDownload.size()) {
			closeDownload();
			saveResourceVersion(GAME_VERSION);
			transitionToState(STATE_SUCCESS);
			Tracker.downloadFinishTracker( wifiMode, !isWifiConnected() );
			return;
		}

		for (int attempt = 0; attempt < 10; attempt++) {
			int result = downloadAndExtractFileContinuous( filesToDownload.get( currentFileIndex ) );
			
			if (result == 1) {
				// File completed, move to next
				currentFileIndex++;
				break;
			} else if (result == 0) {
				// Error, unless the player cancelled the download while this pass was reading
				if (currentState == STATE_DOWNLOADING)
					transitionToState( STATE_ERROR );
				break;
			} else if (result == -1 && currentFileBytes <= 0) {
				// Chunk finished the file; extract on the next call
				break;
			}
			// Continue loop for chunked download
		}
	}

	/**
	 * Handles one step for one archive and returns 1 once it is extracted, -1 to keep going and 0
	 * on error. The first call opens the output, appending to a partial file. Each call with bytes
	 * left reads one chunk. The call after the last byte closes the output, checks that the file
	 * exists, is not empty and has the right size, extracts it through ResourceIntegrityGate into
	 * DATA_PATH and deletes the archive. Exceptions set an error code and close the download.
	 */
	private int downloadAndExtractFileContinuous(final FileInfo fileInfo) throws Exception {
		try {
			if (fileOutputStream == null) {
				Log.d(LOG_TAG, "Initializing file " + (currentFileIndex + 1) + "/" + filesToDownload.size() + ": " + fileInfo.getZipFilename() + " (" + fileInfo.getCompressedSize() + " bytes)");
				this.currentFile = fileInfo;
				
				// Construct Zip Path (Original Zip Location in Data Path)
				// Normalize directory path (handle .\ prefix)
				String directory = fileInfo.getDirectory().replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
				if (directory.length() > 0 && !directory.equals(".") && !directory.equals("./")) {
					currentFileZipPath = DATA_PATH + directory + "/" + fileInfo.getZipFilename();
				} else {
					currentFileZipPath = DATA_PATH + fileInfo.getZipFilename();
				}

				File zipFile = new File(currentFileZipPath);
				// Ensure parent directory exists and has .nomedia
				File parent = zipFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
					createNoMedia(parent.getAbsolutePath());
				}
				
				// Check if file already exists (for resume support)
				boolean append = false;
				// Resuming appends and counts only the missing bytes. Example: 40 MB of a 100 MB
				// archive on disk leave currentFileBytes at 60 MB. An empty file, or one already
				// at full size or larger, is recreated.
				if (zipFile.exists()) {
					// Get current file size
					long existingSize = zipFile.length();
					
					// Only resume if existing file is partial (not complete)
					if (existingSize > 0 && existingSize < fileInfo.getCompressedSize()) {
						// Resume: append to existing file
						Log.d(LOG_TAG, "Resuming download, appending to existing file: " + existingSize + " bytes");
						// We downloaded existingSize, so we still need compressedSize - existingSize
						currentFileBytes = fileInfo.getCompressedSize() - (int)existingSize;
						append = true;
					} else {
						// File is complete or corrupted, delete and start fresh
						Log.d(LOG_TAG, "Recreating file (not resuming). Existing size: " + existingSize);
						zipFile.delete();
						zipFile.createNewFile();
						currentFileBytes = fileInfo.getCompressedSize();
						append = false;
					}
				} else {
					createNoMedia(parent.getAbsolutePath());
					zipFile.createNewFile();
					currentFileBytes = fileInfo.getCompressedSize();
					append = false;
				}
				
				// Output is buffered in 1 MB blocks. Closing it in the completion step flushes the
				// buffer before the size check.
				fileOutputStream = new BufferedOutputStream(new FileOutputStream(currentFileZipPath, append), 1024 * 1024);
				Log.d(LOG_TAG, "File stream opened at: " + currentFileZipPath);
			}

			if (currentFileBytes <= 0) {
				Log.d(LOG_TAG, "Download complete, closing file");
				fileOutputStream.close();
				fileOutputStream = null;
				currentFileBytes = 0;
				
				// Small delay to ensure file system operations are complete
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
				
				// Validate file exists before extraction
				File zipFile = new File(currentFileZipPath);
				if (!zipFile.exists()) {
					Log.e(LOG_TAG, "ZIP file does not exist: " + currentFileZipPath);
					currentFileZipPath = null;
					return 0;
				}
				
				// Validate file is not empty
				if (zipFile.length() == 0) {
					Log.e(LOG_TAG, "ZIP file is empty: " + currentFileZipPath);
					currentFileZipPath = null;
					return 0;
				}
				
				// Validate file size matches expected compressed size, when the size is known
				if (currentFile.getCompressedSize() < 2_000_000_000 && zipFile.length() != currentFile.getCompressedSize()) {
					Log.e(LOG_TAG, "ZIP file size mismatch: expected=" + currentFile.getCompressedSize() + 
						", actual=" + zipFile.length());
					currentFileZipPath = null;
					return 0;
				}
				
				// Extraction: Zip File -> Uncompressed Files in DATA_PATH
				Log.d(LOG_TAG, "Extracting ZIP: " + zipFile.length() + " bytes at " + currentFileZipPath);
				// Extraction happens before the archive is deleted, so a failed extraction leaves
				// the archive in place.
				if (!ResourceIntegrityGate.extractAtomic(currentFileZipPath, DATA_PATH)) {
					Log.e(LOG_TAG, "Extraction failed for: " + currentFile.getZipFilename());
					return 0;
				}
				
				// Delete the ZIP file to save space
				zipFile.delete();
				
				Log.d(LOG_TAG, "✓ File " + (currentFileIndex + 1) + "/" + filesToDownload.size() + " complete: " + currentFile.getFilename());
				currentFile = null;
				currentFileZipPath = null;
				return 1;
			}

			// Read chunk from network
			byte[] buffer = new byte[Math.min(currentFileBytes, CHUNK_SIZE)];
			int bytesRead = downloadStream.read( buffer );

			// EOF is an error when the size is known, and it ends the file when the unknown-size
			// marker is set.
			if (bytesRead == -1) {
				// EOF - Connection ended
				Log.d(LOG_TAG, "EOF reached. Total downloaded: " + (currentFile.getCompressedSize() - currentFileBytes));
				
				if (currentFile.getCompressedSize() < 2_000_000_000) {
					throw new EOFException("Unexpected EOF. Expected " + currentFileBytes + " more bytes.");
				}
				
				// Unknown size: EOF ends the file; setting currentFileBytes to 0
				// makes the next call close and extract it.
				Log.d(LOG_TAG, "Unknown size mode: treating EOF as success");
				// Setting currentFileBytes to 0 makes the next call close, check and extract the
				// file. With the unknown-size marker, that check skips the length comparison.
				currentFileBytes = 0; 
				return -1;
			}

			currentFileBytes -= bytesRead;
			
			// DEBUG: Log first chunk header
			if ( currentFileBytes == currentFile.getCompressedSize() - bytesRead ) {
				Log.d( LOG_TAG, "First chunk header: " + String.format( "%02X %02X %02X %02X", 
					buffer[0] & 0xFF, buffer[1] & 0xFF, buffer[2] & 0xFF, buffer[3] & 0xFF
				) + " (should be 50 4B = PK for ZIP)" );
			}
			
			fileOutputStream.write( buffer, 0, bytesRead );
			// Integer division per chunk, so a read under 1 KB adds nothing and a full 1 MB chunk
			// adds 1,024.
			filesDownloadProgress += bytesRead / 1024;
			
			// Log progress roughly every 10MB
			if ((currentFileBytes % (10 * 1024 * 1024)) < CHUNK_SIZE) {
				Log.d(LOG_TAG, "Download progress: " + (currentFile.getCompressedSize() - currentFileBytes) + " / " + currentFile.getCompressedSize());
			}
			
			return -1; // Continue downloading
			
		} catch (final FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found: " + e.getMessage());
			lastErrorCode = ERROR_FILE_NOT_FOUND;
			closeDownload();
		} catch (final SocketTimeoutException e) {
			Log.e(LOG_TAG, "Socket timeout: " + e.getMessage());
			HttpClient.incrementConnectionTimeout();
			lastErrorCode = ERROR_NETWORK;
			closeDownload();
		} catch (final SocketException e) {
			Log.e(LOG_TAG, "Socket error: " + e.getMessage());
			lastErrorCode = ERROR_NETWORK;
			closeDownload();
		} catch (final Exception e) {
			Log.e(LOG_TAG, "Download error: " + e.getMessage());
			e.printStackTrace();
			lastErrorCode = ERROR_FILE_ERROR;
			closeDownload();
		}
		
		return 0; // Error
	}

	// --- UI Methods ---

	private void showLayout(final int layoutId) {
		// Callable from any thread. It records the layout id and posts a LayoutSetter to the main
		// thread, which sets the view, wires its buttons and fills the text fields.
		Log.d(LOG_TAG, "showLayout: layoutId=" + layoutId);
		
		// Set current layout ID for debugging
		currentLayoutId = layoutId;
		
		// Always use UI thread for setContentView
		uiHandler.post( new LayoutSetter( layoutId, this ) );
	}
	
	/**
	 * Walks from the content root, so every Button in the new layout gets the shared click
	 * listener, however deeply it is nested.
	 */
	private void setupButtonsInternal() {
		View rootView = findViewById(android.R.id.content);
		if (rootView != null) {
			setupButtonsRecursive(rootView);
		}
	}
	
	private void setupButtonsRecursive(View view) {
		if (view instanceof Button) {
			view.setOnClickListener(buttonClickListener);
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setupButtonsRecursive(vg.getChildAt(i));
			}
		}
	}
	
	/**
	 * Fills whichever known views the current layout has and skips missing ones. Example: 51,200
	 * KB downloaded of a 100 MB total give 51,200 * 100 / (100 * 1,024) = 50 percent, and the text
	 * shows 50.00 of 100.00. Errors are only logged.
	 */
	private void updateTextFieldsInternal() {
		try {
			Log.d(LOG_TAG, "updateTextFieldsInternal: totalCompressedMB=" + totalCompressedMB + ", remainingCompressedMB=" + remainingCompressedMB + ", totalRequiredMB=" + totalRequiredMB + ", currentState=" + currentState);
			DecimalFormat df = new DecimalFormat("#");
			long remainingCompressed = remainingCompressedMB > 0 ? remainingCompressedMB : 0;
			String sizeStr = df.format(remainingCompressed);  // Show REMAINING download size, not total bytes on disk
			int progress = totalRequiredMB > 0 ? (filesDownloadProgress * 100) / (totalRequiredMB * 1024) : 0;
			
			// Update download question text when there is a remaining size to show
			TextView txtDownloadQ = findViewById(R.id.txtDownloadQ);
			// The question uses the remaining size, so a resumed download asks only about what is
			// left.
			if (txtDownloadQ != null && remainingCompressedMB > 0) {
				String question = getString(R.string.DOWNLOAD_FILES_QUESTION).replace("{SIZE}", sizeStr);
				txtDownloadQ.setText(question);
				Log.d(LOG_TAG, "✓ Updated download question with size: " + sizeStr + " MB");
			}
			
			// Update download progress text with BOTH sizes
			TextView txDownloading = findViewById(R.id.txDownloading);
			if (txDownloading != null && totalRequiredMB > 0) {
				float progressMB = filesDownloadProgress / 1024f;
				if (progressMB > totalRequiredMB) progressMB = totalRequiredMB;
				
				String downloadText = getString(R.string.DOWNLOADING)
					.replace("{SIZE}", decimalFormat.format(progressMB))
					.replace("{TOTAL_SIZE}", decimalFormat.format(totalRequiredMB));
				txDownloading.setText(downloadText);
			}
			
			// Update info message
			TextView txMessageInfo = findViewById(R.id.txMessageInfo);
			if (txMessageInfo != null) {
				String infoText = getString(R.string.DONT_TURN_OFF_YOUR_PHONE);
				txMessageInfo.setText(infoText);
			}
			
			// Update progress bar if it exists
			ProgressBar progressBar = findViewById(R.id.donloadProgressBar);
			if (progressBar != null) {
				// Set max to 100 for percentage-based progress (0-100%)
				progressBar.setMax(100);
				progressBar.setProgress(progress);
				progressBar.setVisibility(View.VISIBLE);
				Log.d(LOG_TAG, "✓ Progress bar: " + progress + "%");
			}
			
			Log.v(LOG_TAG, "UI update: file " + currentFileIndex + "/" + (filesToDownload != null ? filesToDownload.size() : 0) + 
				", " + sizeStr + " MB, " + progress + "%");
			} catch (Exception e) {
			Log.e(LOG_TAG, "UI update error: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	// Helper method for updating UI from other threads
	private void updateUIFields() {
		// Takes a snapshot of the progress numbers on the installer thread and posts it, so the UI
		// thread does not read fields that are still changing.
		uiHandler.post(new ProgressUpdater(this, filesDownloadProgress, totalRequiredMB, totalCompressedMB));
	}

	// --- UI Helper Fields ---
	private Handler uiHandler;

	/**
	 * Main-thread runnable behind showLayout. Its three steps must run in this order, because
	 * buttons and text views are looked up in the layout just set.
	 */
	private static class LayoutSetter implements Runnable {
		private final int layoutId;
		private final GameInstaller installer;
		
		public LayoutSetter(int layoutId, GameInstaller installer) {
			this.layoutId = layoutId;
			this.installer = installer;
		}
		
		@Override
		public void run() {
			Log.d(LOG_TAG, "LayoutSetter.run: setting layout " + layoutId);
			if (installer != null) {
				try {
					installer.setContentView(layoutId);
					installer.setupButtonsInternal();
					installer.updateTextFieldsInternal();
					Log.d(LOG_TAG, "Layout set successfully");
    } catch (Exception e) {
					Log.e(LOG_TAG, "Error setting layout: " + e.getMessage());
					e.printStackTrace();
				}
			} else {
				Log.e(LOG_TAG, "Installer is null!");
			}
    }
}

	/**
	 * Main-thread progress snapshot. The percentage is kilobytes over the uncompressed total, and
	 * the text scales the same fraction to compressed megabytes. Example: 51,200 KB of 100 MB
	 * uncompressed with 80 MB compressed shows 40.00 of 80.00. A total of zero or less makes it do
	 * nothing.
	 */
	private static class ProgressUpdater implements Runnable {
		private final GameInstaller installer;
		private final int progressKB;
		private final int totalUncompressedMB;
		private final int totalCompressedMB;
		private final int currentFileIdx;
		private final int totalFiles;
		
		ProgressUpdater(GameInstaller installer, int progressKB, int totalUncompressedMB, int totalCompressedMB) {
			this.installer = installer;
			this.progressKB = progressKB;
			this.totalUncompressedMB = totalUncompressedMB;
			this.totalCompressedMB = totalCompressedMB;
			// The index and file count are captured at construction, on the installer thread.
			this.currentFileIdx = installer.currentFileIndex;
			this.totalFiles = installer.filesToDownload != null ? installer.filesToDownload.size() : 0;
		}
		
		@Override
		public void run() {
			if (installer == null || totalUncompressedMB <= 0) return;
			
			try {
				// Update progress bar
				ProgressBar progressBar = installer.findViewById(R.id.donloadProgressBar);
				if (progressBar != null) {
					int progressPercent = (progressKB * 100) / (totalUncompressedMB * 1024);
					progressBar.setMax(100);
					progressBar.setProgress(progressPercent);
				}
				
				// Update text with the compressed download size
				TextView downloading = installer.findViewById(R.id.txDownloading);
				if (downloading != null && totalCompressedMB > 0) {
					float compressedMB = (progressKB / (float)(totalUncompressedMB * 1024)) * totalCompressedMB;
					if (compressedMB > totalCompressedMB) compressedMB = totalCompressedMB;
					
					String downloadText = installer.getString(R.string.DOWNLOADING)
						.replace("{SIZE}", installer.decimalFormat.format(compressedMB))
						.replace("{TOTAL_SIZE}", installer.decimalFormat.format(totalCompressedMB));
					downloading.setText(downloadText);
				}
				
				// Log progress for debugging (less frequent)
				int progressPercent = (progressKB * 100) / (totalUncompressedMB * 1024);
				if (progressPercent % 5 == 0 && progressPercent > 0) {
					Log.d(LOG_TAG, "Progress: " + progressPercent + "% (" + progressKB + " KB / " + (totalUncompressedMB*1024) + " KB)");
				}
			} catch (Exception e) {
				// Silent failure
			}
		}
	}
	
	/**
	 * Main-thread update for the verifying screen: it sets the VERIFYING text and a determinate
	 * bar at the given percentage. The one-argument constructor posts zero, which resets the bar
	 * when the layout appears.
	 */
	private static class VerificationProgressUpdater implements Runnable {
		private final GameInstaller installer;
		private final int progressPercent;
		private final int processedFiles;
		private final int totalFiles;
		
		// Constructor for initial UI setup
		VerificationProgressUpdater(GameInstaller installer) {
			this.installer = installer;
			this.progressPercent = 0;
			this.processedFiles = 0;
			this.totalFiles = 0;
		}
		
		// Constructor for updating progress
		VerificationProgressUpdater(GameInstaller installer, int progressPercent, int processedFiles, int totalFiles) {
			this.installer = installer;
			this.progressPercent = progressPercent;
			this.processedFiles = processedFiles;
			this.totalFiles = totalFiles;
		}
		
		@Override
		public void run() {
			try {
				Log.d(LOG_TAG, "VerificationProgressUpdater.run() called - " + progressPercent + "% (" + processedFiles + "/" + totalFiles + ")");
				
				// Update the text view
				TextView tv = installer.findViewById(R.id.txMessageInfo);
				if (tv != null) {
					String verifyingText = installer.getString(R.string.VERIFYING);
					Log.d(LOG_TAG, "Setting txMessageInfo to: " + verifyingText);
					tv.setText(verifyingText);
				} else {
					Log.w(LOG_TAG, "txMessageInfo not found!");
				}
				
				// Update progress bar
				ProgressBar pb = installer.findViewById(R.id.donloadProgressBar);
				if (pb != null) {
					// Make sure progress bar is visible
					pb.setVisibility(View.VISIBLE);
					pb.setIndeterminate(false);
					pb.setMax(100);
					pb.setProgress(progressPercent);
					
					// Force immediate visual update
					pb.post(new ProgressBarUpdater(pb));
					
					Log.d(LOG_TAG, "Progress bar set to " + progressPercent + "%");
				} else {
					Log.w(LOG_TAG, "donloadProgressBar not found!");
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error in VerificationProgressUpdater: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posted onto the bar itself, so the redraw request runs after the new progress value has been
	 * set.
	 */
	private static class ProgressBarUpdater implements Runnable {
		private final ProgressBar progressBar;
		
		ProgressBarUpdater(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		
		@Override
		public void run() {
			// Force redraw
			progressBar.invalidate();
			progressBar.requestLayout();
		}
	}
	
	/**
	 * Runs on the main thread after the delay and only hands the CRC scan to a new thread, so the
	 * scan does not block the UI.
	 */
	private static class VerificationStartHandler implements Runnable {
		private final GameInstaller installer;
		
		VerificationStartHandler(GameInstaller installer) {
			this.installer = installer;
		}
		
		@Override
		public void run() {
			// Start verification in a background thread
			new Thread(new VerificationWorker(installer)).start();
		}
	}
	
	/**
	 * Background CRC pass. It turns on enableCRCCheck and rebuilds the list, which posts progress
	 * for each entry. It then moves to the download question if anything is missing or corrupt, or
	 * commits the version and moves to success. It changes state from its own thread while the
	 * installer loop waits in DL_VERIFYING.
	 */
	private static class VerificationWorker implements Runnable {
		private final GameInstaller installer;
		
		VerificationWorker(GameInstaller installer) {
			this.installer = installer;
		}
		
		@Override
		public void run() {
			try {
				Log.d(LOG_TAG, "Starting verification with progress tracking in background thread");
				
				installer.enableCRCCheck = true;
				installer.buildDownloadList();
				
				// After verification
				if (installer.filesToDownload.size() > 0) {
					Log.d(LOG_TAG, "Verification found missing/corrupt files: " + installer.filesToDownload.size());
					installer.transitionToState(STATE_DOWNLOAD_QUESTION);
				} else {
					Log.d(LOG_TAG, "All files verified successfully!");
					installer.saveResourceVersion("106");
					installer.transitionToState(STATE_SUCCESS);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error in verification: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Back presses are ignored during installation, and onKeyUp still consumes them.
	 */
	private void handleBackButton() throws Exception {
		// Back does nothing during installation
	}

	// --- Version check methods ---
	
	private boolean needsVersionUpdate() {
		// Decides through ResourceIntegrityGate on DATA_PATH. A valid set needs an update only
		// when commitVersion fails. An invalid set counts as current when it is the legacy upgrade
		// baseline; otherwise invalidate is called and an update is reported as needed.
		String path = DATA_PATH;
		if (!ResourceIntegrityGate.isValid(path)) {
			if (ResourceIntegrityGate.isLegacyUpgradeBaseline(path)) return false;
			ResourceIntegrityGate.invalidate(path);
			return true;
		}
		return !ResourceIntegrityGate.commitVersion(path);
	}
	
	/**
	 * Commits through ResourceIntegrityGate for DATA_PATH and calls invalidate when the commit
	 * reports failure.
	 */
	private void saveResourceVersion(String version) {
		String path = DATA_PATH;
		if (!ResourceIntegrityGate.commitVersion(path))
			ResourceIntegrityGate.invalidate(path);
	}
}
