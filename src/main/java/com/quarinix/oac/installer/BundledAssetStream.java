package com.quarinix.oac.installer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Provides the APK-bundled resource ZIP as a bounded sequential stream.
 *
 * The APK is read sequentially through a ZIP parser and positioned at the embedded resource
 * entry, so only the parser's buffers are held in memory instead of the whole file.
 */
public final class BundledAssetStream {
    private static final String ENTRY_NAME = "assets/client_assets_public_v2.zip";

    /**
     * Returns the APK stream already positioned at the start of ENTRY_NAME's data. Reading it ends
     * at that entry's end, and the caller must close it, which also closes the APK file.
     */
    public static InputStream open(Context context) throws IOException {
        String apkPath = context.getApplicationInfo().sourceDir;
        FileInputStream fileStream = new FileInputStream(apkPath);
        // A 64 KiB buffer keeps the entry-by-entry header scan from doing many small file reads.
        BufferedInputStream buffered = new BufferedInputStream(fileStream, 64 * 1024);
        ZipInputStream zip = new ZipInputStream(buffered);
        try {
            ZipEntry entry;
            // Each local entry is walked in APK order until the first exact name match.
            while ((entry = zip.getNextEntry()) != null) {
                if (ENTRY_NAME.equals(entry.getName())) {
                    Log.d("GameInstaller", "Bundled resources: bounded sequential stream (no whole-file mmap).");
                    return zip;
                }
            }
            throw new FileNotFoundException("Embedded resource ZIP not found in APK");
        } catch (Throwable throwable) {
            // On any failure the APK handle is closed before rethrowing. A failure during close
            // still surfaces the original error.
            try {
                zip.close();
            } catch (Throwable closeFailure) {
                throw throwable;
            }
            throw throwable;
        }
    }
}
