package com.quarinix.oac.installer;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings a data folder that holds a legacy upgrade baseline to the current resources, from the
 * archive bundled in the APK.
 */
public final class IncrementalResourcePatch {
    private static final int STATE_IDLE = 0;
    static final int STATE_RUNNING = 1;
    static final int STATE_DONE = 2;
    private static final int STATE_FAILED = 3;

    private static final String LOG_TAG = "GameInstaller";
    private static final String COPY_NAME = "bundled_patch.zip";

    private static volatile int sState = STATE_IDLE;

    private IncrementalResourcePatch() {}

    public static int getState() {
        return sState;
    }

    public static void startIfEligible(final Activity activity, final String dataPath) {
        TermsPageDisabler.ensureDisabled(dataPath);

        final InputStream bundled;
        try {
            bundled = BundledAssetStream.open(activity);
        } catch (Exception e) {
            Log.d(LOG_TAG, "No bundled patch archive: " + e.getMessage());
            return;
        }

        if (ResourceIntegrityGate.isLegacyUpgradeBaseline(dataPath)) {
            sState = STATE_RUNNING;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sState = install(bundled, dataPath) ? STATE_DONE : STATE_FAILED;
                }
            }, "oac-incremental-patch").start();
            return;
        }

        close(bundled);
        if (!ResourceIntegrityGate.isValid(dataPath)) {
            UpgradeOnlyNotice.show(activity);
        }
    }

    /** Copies the bundled archive into the data folder, installs it and deletes the copy. */
    private static boolean install(InputStream bundled, String dataPath) {
        File copy = new File(dataPath, COPY_NAME);
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = bundled.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
            return ResourceIntegrityGate.extractAtomic(copy.getAbsolutePath(), dataPath);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Incremental patch failed: " + e.getMessage());
            return false;
        } finally {
            close(bundled);
            copy.delete();
        }
    }

    private static void close(InputStream stream) {
        try { stream.close(); } catch (Exception ignored) {}
    }
}
