/*
 * Shows a maintenance notice fetched as JSON from a URL held in the app manifest meta-data, either
 * on its own after a short delay or on request from a tap on a fixed region of the login screen.
 * Every request goes through startFetch, which waits on the main looper and then runs
 * fetchAndMaybeShow on a daemon thread, which posts a dialog back to the UI thread. IN_FLIGHT
 * allows one fetch at a time, and MANUAL_PENDING remembers a forced request that arrived during a
 * fetch so it can be replayed afterwards. A notice shown without force appears once per revision,
 * tracked in private shared preferences.
 */
package com.quarinix.oac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MaintenanceNotice {
    private static final String META_URL = "com.quarinix.oac.MAINTENANCE_NOTICE_URL";
    private static final String PREFS = "oac_maintenance_notice";
    private static final String SEEN_REVISION = "seen_revision";
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);
    private static final AtomicBoolean MANUAL_PENDING = new AtomicBoolean(false);

    static {
        try {
            System.loadLibrary("maintenance_notice");
        } catch (Throwable ignored) {
        }
    }

    private MaintenanceNotice() {
    }

    public static void maybeShow(final Activity activity) {
        startFetch(activity, false, 1200L);
    }

    public static void showLatest(final Activity activity) {
        startFetch(activity, true, 0L);
    }

    /**
     * Returns true for every action inside the hit box, so the whole gesture is consumed, but only
     * ACTION_DOWN starts a fetch. The box is a fraction of the decor size: on a 2000x1000 decor it
     * spans x 1580 to 1740 and y 700 to 840.
     */
    public static boolean handleLoginNoticeTouch(final Activity activity, MotionEvent event) {
        if (activity == null || event == null) return false;

        try {
            if (!nativeIsLoginVisible()) return false;

            View decor = activity.getWindow().getDecorView();
            int width = decor.getWidth();
            int height = decor.getHeight();
            if (width <= 0 || height <= 0) return false;

            float x = event.getX();
            float y = event.getY();
            float left = width * 0.790f;
            float right = width * 0.870f;
            float top = height * 0.700f;
            float bottom = height * 0.840f;

            boolean insideNoticeText = x >= left && x <= right && y >= top && y <= bottom;
            if (!insideNoticeText) return false;

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                showLatest(activity);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void startFetch(final Activity activity, final boolean force, long delayMs) {
        if (activity == null || activity.isFinishing()) return;
        // A second caller loses this claim. A forced one is queued in MANUAL_PENDING and picked up
        // by the running fetch's finally block.
        if (!IN_FLIGHT.compareAndSet(false, true)) {
            if (force) {
                MANUAL_PENDING.set(true);
                // Covers the case where the running fetch cleared IN_FLIGHT and checked
                // MANUAL_PENDING before the flag above was set. Without it the tap would be lost.
                // The compareAndSet ensures only one of the two paths replays it.
                if (!IN_FLIGHT.get() && MANUAL_PENDING.compareAndSet(true, false)) {
                    startFetch(activity, true, 0L);
                }
            }
            return;
        }

        // IN_FLIGHT stays set through the delay. The network work runs on its own daemon thread,
        // never on the looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchAndMaybeShow(activity, force);
                    }
                }, "oac-maintenance-notice");
                thread.setDaemon(true);
                thread.start();
            }
        }, delayMs);
    }

    private static void fetchAndMaybeShow(final Activity activity, final boolean force) {
        HttpURLConnection connection = null;
        // Every exit from this try, including the early returns, passes through finally, so
        // IN_FLIGHT is always cleared.
        try {
            String endpoint = endpoint(activity);
            if (endpoint.isEmpty()) return;

            // The notice lives on the metadata host, which only the chosen route reaches.
            connection = (HttpURLConnection) RouteUi.openConnection(new URL(endpoint));
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            String json = readAll(connection.getInputStream());
            JSONObject notice = new JSONObject(json);
            if (!notice.optBoolean("active", false)) return;

            final String revision = notice.optString("revision", "").trim();
            final String title = notice.optString("title", "维护公告").trim();
            final String body = notice.optString("body", "").trim();
            // A notice with no revision or no body is dropped even when active. The title falls
            // back to the fixed default.
            if (revision.isEmpty() || body.isEmpty()) return;

            final SharedPreferences prefs =
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A forced request skips this check, so showLatest redisplays a notice already
            // acknowledged.
            if (!force && revision.equals(prefs.getString(SEEN_REVISION, ""))) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fetch may outlive the activity, so it is checked again here on the UI
                    // thread.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle(title.isEmpty() ? "维护公告" : title)
                            .setMessage(body)
                            .setCancelable(false)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The revision is stored only when OK is pressed. The dialog
                                    // cannot be cancelled, so this button is how it gets marked as
                                    // seen.
                                    prefs.edit().putString(SEEN_REVISION, revision).apply();
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            IN_FLIGHT.set(false);
            // Replays a forced request queued during this fetch, through showLatest, so it starts
            // with no delay.
            if (MANUAL_PENDING.compareAndSet(true, false)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLatest(activity);
                    }
                });
            }
        }
    }

    private static native boolean nativeIsLoginVisible();

    /**
     * Returns an empty string when meta-data is absent, the key is missing or lookup throws. The
     * caller treats that as no notice.
     */
    private static String endpoint(Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? "" : metaData.getString(META_URL, "").trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String readAll(InputStream input) throws Exception {
        final int maxChars = 20000;
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            char[] buffer = new char[2048];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                // Rejects bodies over 20000 chars. If every read returns 2048, nine reads reach
                // 18432 and a tenth would make 20480, so it throws. The caller's catch then shows
                // nothing.
                if (builder.length() + count > maxChars) {
                    throw new IllegalArgumentException("maintenance notice is too large");
                }
                builder.append(buffer, 0, count);
            }
        }
        return builder.toString();
    }
}
