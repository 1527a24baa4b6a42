/*
 * Sets the preferred display refresh rate of Game's activity window from a requested frame-rate
 * limit, on API 23 and later. request stores the limit in a volatile static and posts an instance
 * to the UI thread, where run hands the current activity to applyNow. applyNow asks targetRate for
 * a rate among the modes at the current resolution, and pickRate chooses it under the fixed
 * POLICY.
 */
package com.quarinix.oac;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public final class OacDisplayRate implements Runnable {
    private static final String LOG_TAG = "OAC_FPS";

    /**
     * Written by request on any thread and read on the UI thread in applyNow, hence volatile.
     */
    private static volatile int sFps = 0;

    public static final String POLICY_NAME = "above60";

    public static final int POLICY = 1;

    public static void request(int fpsLimit) {
        try {
            sFps = fpsLimit;
            if (Build.VERSION.SDK_INT < 23) return;
            final Activity activity = Game.getActivityContext();
            if (activity == null) return;
            // The posted instance looks up the activity again when it runs, rather than using the
            // one captured here.
            activity.runOnUiThread(new OacDisplayRate());
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void run() {
        try {
            applyNow(Game.getActivityContext());
        } catch (Throwable ignored) {
        }
    }

    public static void applyNow(Activity activity) {
        try {
            if (activity == null || Build.VERSION.SDK_INT < 23) return;
            int fpsLimit = sFps;
            // A zero or negative limit leaves the window's current preference untouched.
            if (fpsLimit <= 0) return;

            float target = targetRate(activity, fpsLimit);
            Window window = activity.getWindow();
            if (window == null) return;
            WindowManager.LayoutParams params = window.getAttributes();
            if (params == null) return;
            float previous = params.preferredRefreshRate;
            // Skips setAttributes when the change is under 0.5 Hz, including a zero target against
            // an existing zero.
            if (Math.abs(previous - target) < 0.5f) return;

            params.preferredRefreshRate = target;
            window.setAttributes(params);
            Log.i(LOG_TAG, "preferredRefreshRate " + previous + " -> " + target
                    + " fps_limit=" + fpsLimit + " policy=" + POLICY_NAME);
        } catch (Throwable e) {
            try {
                Log.w(LOG_TAG, "applyNow failed", e);
            } catch (Throwable ignored) {
            }
        }
    }

    private static float targetRate(Activity activity, int intendedFps) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();

        Display.Mode[] modes = display.getSupportedModes();
        float[] rates = new float[modes.length];
        int count = 0;
        for (Display.Mode mode : modes) {
            // Only modes at the current physical resolution are kept, so choosing a rate does not
            // switch resolution. Only the first count entries of rates are filled.
            if (mode.getPhysicalWidth() == width && mode.getPhysicalHeight() == height) {
                rates[count++] = mode.getRefreshRate();
            }
        }
        return pickRate(rates, count, intendedFps, POLICY);
    }

    /**
     * nativeMax is the highest rate, or 0 when it is not above 60.5. Policy 3 returns it directly,
     * policy 1 needs an intended rate above 60, and policy 2 raises the floor to at least 60.
     * Otherwise the smallest rate at or above floor minus 0.5 wins. With rates {60, 90, 120}, 90
     * gives 90, 144 falls back to 120, and 30 under policy 1 gives 0, which means no preference.
     */
    static float pickRate(float[] rates, int count, int intendedFps, int policy) {
        final float EPS = 0.5f;

        float nativeMax = 0f;
        for (int i = 0; i < count; i++) {
            if (rates[i] > nativeMax) nativeMax = rates[i];
        }
        if (!(nativeMax > 60.0f + EPS)) nativeMax = 0f;
        if (policy == 3) return nativeMax;

        int floor;
        if (policy == 1) {
            if (intendedFps <= 60) return 0f;
            floor = intendedFps;
        } else if (policy == 2) {
            floor = Math.max(intendedFps, 60);
        } else {
            return 0f;
        }

        float lowerBound = floor - EPS;
        float chosen = Float.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            float r = rates[i];
            if (r >= lowerBound && r < chosen) chosen = r;
        }
        return chosen < Float.POSITIVE_INFINITY ? chosen : nativeMax;
    }

}
