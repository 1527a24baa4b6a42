/*
 * Marks the Terms of Use as accepted in a client directory's LocalConfig.cnfg while keeping its
 * other lines. ensureDisabled first calls seedFirstRun, which writes a two-line default into a new
 * or empty file. It then reads the whole file, sets every responsibility line to 1, and writes the
 * file back only if the text changed. Exceptions raised during these steps are caught and logged
 * rather than passed to the caller.
 */
package com.quarinix.oac.installer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Disables the Terms of Use screen without overwriting the rest of the player
 * configuration stored in LocalConfig.cnfg.
 */
public final class TermsPageDisabler {

    public static void ensureDisabled(String clientDir) {
        // A null directory is ignored without logging.
        if (clientDir == null) return;
        try {
            File config = new File(clientDir, "LocalConfig.cnfg");
            // Seeding runs before the read, so a missing or zero-length file already holds the
            // default by then; a seeding failure lands in the catch below.
            seedFirstRun(config);
            if (!config.isFile()) return;

            FileInputStream input = new FileInputStream(config);
            // The whole file is read in one pass, with available() taken as its size. A short read
            // leaves the file untouched.
            int length = input.available();
            if (length <= 0) {
                input.close();
                return;
            }
            byte[] bytes = new byte[length];
            int offset = 0;
            while (offset < length) {
                int count = input.read(bytes, offset, length - offset);
                if (count <= 0) break;
                offset += count;
            }
            input.close();
            if (offset != length) return;

            String original = new String(bytes, "UTF-8");
            // (?m) lets ^ match at every line start, so each responsibility line is rewritten
            // whatever its value, e.g. "responsibility 0\nvolume 5" becomes "responsibility
            // 1\nvolume 5"; a bare "responsibility" with no value is left alone.
            String updated = original.replaceAll("(?m)^responsibility[ \\t]+[^\\r\\n]*",
                    "responsibility 1");
            // When the trimmed text is only that one line, a version line is added, e.g.
            // "responsibility 0" becomes "responsibility 1\nversion 0.0.1\n".
            boolean hasAccepted = updated.trim().equals("responsibility 1");
            if (hasAccepted) {
                updated = "responsibility 1\nversion 0.0.1\n";
            }
            // Text that is already correct is not rewritten.
            if (!original.equals(updated)) {
                try (FileOutputStream output = new FileOutputStream(config, false)) {
                    output.write(updated.getBytes("UTF-8"));
                    output.flush();
                }
                Log.d("GameInstaller", "Terms page disabled while preserving LocalConfig settings.");
            }
        } catch (Exception e) {
            Log.w("GameInstaller", "Unable to update Terms preference; leaving player config untouched.", e);
        }
    }

    private static void seedFirstRun(File file) {
        try {
            // createNewFile returns false for an existing file, which is then kept unless its
            // length is zero.
            if (!file.createNewFile() && file.length() != 0L) return;
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write("responsibility 1\nversion 0.0.1\n".getBytes("UTF-8"));
            }
            Log.d("GameInstaller", "First-run Terms flag created; existing settings never overwritten.");
        } catch (Throwable throwable) {
            // Checked exceptions such as IOException leave undeclared here and are caught by
            // ensureDisabled.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
