/*
 * Decides whether the app may start by gathering named risk signals into comma-separated lists.
 * Blocking signals come from the debugger state, an installed package, substrings in this
 * process's memory map, the presence of root-related paths and the signing certificate digest. Any
 * blocking signal is logged, shown in a toast and stops the launch. The advisory list is only
 * built when nothing blocked, and it is only logged. Probes that throw are treated as finding
 * nothing, except the signature check, which then blocks.
 */
package com.quarinix.oac.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Checks the runtime environment before launch.  Debugger, hooking,
 * GameGuardian, root and signature signals block the launch; a virtual
 * container is only logged.
 */
public final class RuntimeSecurityGate {
    private static final String TAG = "OACSecurity";
    /**
     * Package name probed through the package manager; only its installation is checked.
     */
    private static final String GAME_GUARDIAN_PACKAGE = "catch_.me_.if_.you_.can_";
    /**
     * Lowercase hex digests, matching the output of toHex so a case-sensitive equals comparison
     * works.
     */
    private static final String RELEASE_CERT_SHA256 =
            "e8068b079f1e79fc29c71a13069e3f543911961705f67c742c72fd693ac88cb8";
    private static final String QA_CERT_SHA256 =
            "cab54f1bea3f61c493e757e67ee61e4f484da222b1ad3095b74a2afa4804318e";

    private RuntimeSecurityGate() {}

    /**
     * Returns false after logging every blocking signal found, for example "debugger,root", rather
     * than stopping at the first one.
     */
    public static boolean allowLaunch(Context context) {
        StringBuilder blocked = new StringBuilder();
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            appendSignal(blocked, "debugger");
        }
        if (isInstalled(context, GAME_GUARDIAN_PACKAGE)) {
            appendSignal(blocked, "gameguardian-package");
        }

        // Read once and lowercased, then searched by several pattern groups; each pattern is
        // written in lowercase to match.
        String maps = readSelfMaps();
        if (containsAny(maps, "frida", "gum-js-loop", "gadget.so")) {
            appendSignal(blocked, "frida-injection");
        }
        if (containsAny(maps, "xposed", "edxposed", "lsposed", "riru", "zygisk")) {
            appendSignal(blocked, "hook-framework");
        }
        if (containsAny(maps, "gameguardian", "gg-daemon", "libgg")) {
            appendSignal(blocked, "gameguardian-injection");
        }
        // Root is reported from either a filesystem probe or a substring in the memory map.
        if (hasRootSignal() || containsAny(maps, "magisk", "kernelsu", "ksud", "apatch")) {
            appendSignal(blocked, "root");
        }
        if (!hasExpectedSignature(context)) {
            appendSignal(blocked, "signature-mismatch");
        }

        // Blocking signals decide first; the virtual-container check runs only when nothing
        // blocked.
        if (blocked.length() != 0) {
            Log.e(TAG, "launch blocked: " + blocked);
            Toast.makeText(context, "检测到 Root、GameGuardian、调试或注入环境，游戏无法启动。", Toast.LENGTH_LONG).show();
            return false;
        }

        // Advisory signals never change the result; they only produce a warning log.
        StringBuilder advisory = new StringBuilder();
        if (hasVirtualContainerSignal(context)) {
            appendSignal(advisory, "virtual-container");
        }
        if (advisory.length() != 0) {
            Log.w(TAG, "non-blocking runtime risk signal: " + advisory);
        }
        return true;
    }

    /**
     * Hashes only the first signature returned. Release signing always passes, while the QA
     * certificate passes only in a debuggable build. Any error counts as a mismatch and blocks
     * launch.
     */
    @SuppressWarnings("deprecation")
    private static boolean hasExpectedSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                Log.e(TAG, "release signature unavailable");
                return false;
            }
            String actual = toHex(MessageDigest.getInstance("SHA-256")
                    .digest(signatures[0].toByteArray()));
            if (RELEASE_CERT_SHA256.equals(actual)) return true;
            // The QA certificate is accepted only in a debuggable build.
            boolean debuggableBuild =
                    (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            return debuggableBuild && QA_CERT_SHA256.equals(actual);
        } catch (Throwable ignored) {
            Log.e(TAG, "release signature check unavailable", ignored);
            return false;
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        } catch (Throwable suspicious) {
            // Errors other than a missing package are logged and reported as not installed, so an
            // unusable probe does not block launch.
            Log.w(TAG, "package visibility check unavailable", suspicious);
            return false;
        }
    }

    private static boolean hasVirtualContainerSignal(Context context) {
        return isInstalled(context, "com.lbe.parallel.intl") ||
               isInstalled(context, "com.parallel.space.lite") ||
               isInstalled(context, "com.excelliance.dualaid");
    }

    /**
     * Returns true as soon as any one listed path exists.
     */
    private static boolean hasRootSignal() {
        final String[] paths = {
                "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
                "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup",
                "/cache/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
                "/system/app/Superuser.apk", "/system/app/Magisk.apk",
                "/data/adb/magisk", "/sbin/.magisk", "/data/adb/modules",
                "/data/adb/ksu", "/data/adb/ap"
        };
        for (String path : paths) {
            try {
                // A probe that throws is skipped so the rest of the list is still checked.
                if (new File(path).exists()) return true;
            } catch (Throwable ignored) {
                // A probe that cannot be checked is skipped.
            }
        }
        return false;
    }

    /**
     * Returns whatever lines were read before an error, possibly an empty string, so a failed read
     * makes every map pattern check find nothing.
     */
    private static String readSelfMaps() {
        StringBuilder maps = new StringBuilder(4096);
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    maps.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (Throwable ignored) {
            Log.w(TAG, "process map check unavailable", ignored);
        }
        return maps.toString().toLowerCase(Locale.US);
    }

    /**
     * Plain substring search; the caller is responsible for matching case.
     */
    private static boolean containsAny(String value, String... patterns) {
        for (String pattern : patterns) {
            if (value.contains(pattern)) return true;
        }
        return false;
    }

    /**
     * Adds a comma only between entries, so a single signal has no leading separator.
     */
    private static void appendSignal(StringBuilder builder, String value) {
        if (builder.length() != 0) builder.append(',');
        builder.append(value);
    }

    /**
     * Converts each byte to two lowercase hex digits from its high and low nibbles.
     */
    private static String toHex(byte[] bytes) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking avoids sign extension; for 0xab the value is 171, giving alphabet[10] 'a'
            // and alphabet[11] 'b'.
            int value = bytes[i] & 0xff;
            out[i * 2] = alphabet[value >>> 4];
            out[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(out);
    }
}
