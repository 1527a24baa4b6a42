package com.quarinix.oac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Client-side root gate: blocks gameplay if the device looks rooted.
 * <p>
 * Call {@link #blockIfRooted(Activity)} from any entry; {@link #isBlocked()}
 * reports whether blocking already happened.
 * <p>
 * Heuristic only - a determined cheater can bypass this.
 */
public final class RootGuard {
  private RootGuard() {}

  private static final String TAG = "OACRoot";

  /** Once true, stays true for the process. */
  private static volatile boolean sBlocked = false;

  // Paths of su binaries and root-tool files (su, Magisk, KernelSU, APatch).
  static final String[] PATHS = {
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
    "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup",
    "/cache/su", "/data/local/su", "/data/local/bin/su",
    "/data/local/xbin/su", "/su/bin/su", "/vendor/bin/su",
    "/debug_ramdisk/su", "/system/app/Superuser.apk",
    "/system/app/Magisk.apk", "/data/adb/magisk",
    "/sbin/.magisk", "/data/adb/modules", "/data/adb/ksu", "/data/adb/ap"
  };

  static final String[] PACKAGES = {
    "com.topjohnwu.magisk", "io.github.vvb2060.magisk",
    "io.github.huskydg.magisk", "me.weishu.kernelsu", "me.bmax.apatch",
    "eu.chainfire.supersu", "com.koushikdutta.superuser",
    "com.noshufou.android.su", "com.thirdparty.superuser",
    "com.kingroot.kinguser", "com.kingo.root",
    "com.zhiqupk.root.global", "com.yellowes.su"
  };

  /**
   * Cheap root heuristic. Returns null if it seems clean, else a short
   * reason (logged when blocking).
   */
  public static String detect(Context ctx) {
    // 1) su binary in any common location
    for (String p : PATHS) {
      // Each probe swallows its own failure, so one unreadable path does not stop the remaining
      // checks.
      try { if (new File(p).exists()) return "path:" + p; }
      catch (Throwable ignored) {}
    }
    // 2) also check PATH entries for "su"
    try {
      String path = System.getenv("PATH");
      if (path != null) {
        for (String d : path.split(":")) {
          // Empty PATH entries, as in "a::b", are skipped because they would resolve against the
          // working directory.
          if (d.length() > 0 && new File(d, "su").exists())
            return "path:" + d + "/su";
        }
      }
    } catch (Throwable ignored) {}
    // 3) known root/Magisk-manager packages
    if (ctx != null) {
      PackageManager pm = ctx.getPackageManager();
      for (String pkg : PACKAGES) {
        try {
          // getPackageInfo throws when the package is absent, so reaching the return means it is
          // installed.
          pm.getPackageInfo(pkg, 0);
          return "package:" + pkg;
        } catch (Throwable ignored) {}
      }
    }
    // 4) insecure build property
    if ("0".equals(prop("ro.secure"))) return "prop:ro.secure=0";
    return null;
  }

  /** Read a system property via reflection; empty string on failure. */
  static String prop(String key) {
    // SystemProperties is not public API, so it is reached by reflection. Returning "" on failure
    // means the ro.secure check only fires on an explicit "0".
    try {
      Class<?> sp = Class.forName("android.os.SystemProperties");
      Object r = sp.getMethod("get", String.class).invoke(null, key);
      return r == null ? "" : r.toString();
    } catch (Throwable t) {
      return "";
    }
  }

  /**
   * If the device looks rooted: mark {@link #sBlocked} and show a blocking
   * dialog on the activity's UI thread. Returns true if gameplay should stay
   * blocked (blocked state was just set, or was already set).
   */
  public static boolean blockIfRooted(final Activity activity) {
    // Once a block has happened, this returns true at once, without detecting again or showing a
    // second dialog.
    if (sBlocked) return true;
    String reason = null;
    // A detection failure is treated the same as a clean result, so the device is not blocked.
    try { reason = detect(activity); } catch (Throwable ignored) {}
    // The test-keys build tag and ro.debuggable=1 are only logged here. They never block on their
    // own.
    if (reason == null) {
      String tags = Build.TAGS == null ? "" : Build.TAGS;
      if (tags.contains("test-keys") || "1".equals(prop("ro.debuggable"))) {
        Log.i(TAG, "not blocked; tags=" + tags + " debuggable=" + prop("ro.debuggable"));
      }
      return false;
    }
    // The flag is set before the dialog is scheduled, so any later call returns true even if the
    // dialog has not appeared yet.
    sBlocked = true;
    Log.w(TAG, "rooted device blocked: " + reason);
    final String[] m = messages();
    Runnable show = new Runnable() { @Override public void run() {
      try {
        // The dialog cannot be cancelled, so the button, which calls exit, is the only way out.
        new AlertDialog.Builder(activity)
            .setTitle(m[0])
            .setMessage(m[1])
            .setCancelable(false)
            .setPositiveButton(m[2], new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface d, int i) { exit(activity); }
            })
            .show();
      } catch (Throwable t) {
        exit(activity); // dialog failed - just close
      }
    }};
    // A dialog must be built on the main thread. If this call is already on it, the dialog is
    // shown directly; otherwise it is posted to the main looper.
    Looper ml = Looper.myLooper(), mm = Looper.getMainLooper();
    if (ml == mm) show.run();
    else new Handler(mm).post(show);
    return true;
  }

  /** Whether a rooted device has already been blocked in this process. */
  public static boolean isBlocked() { return sBlocked; }

  /**
   * Returns true only if the player may enter gameplay. With an Activity this
   * goes through {@link #blockIfRooted}; with only a Context it runs
   * {@link #detect} without showing anything.
   */
  public static boolean allowLaunch(Context ctx) {
    // Only the Activity path sets sBlocked and shows a dialog. A plain Context only gets detect's
    // verdict, and a detect failure allows the launch.
    if (ctx instanceof Activity) return !blockIfRooted((Activity) ctx);
    String r;
    try { r = detect(ctx); } catch (Throwable t) { return true; }
    return r == null;
  }

  /**
   * Finishes every activity in the task and then kills the process. System.exit runs only if
   * killProcess returns.
   */
  static void exit(Activity a) {
    try { a.finishAffinity(); } catch (Throwable ignored) {}
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  /** [title, body, button] by locale: zh, ru, or other (English). */
  static String[] messages() {
    // Only the language is compared, so every zh or ru region gets that text.
    String lang = Locale.getDefault().getLanguage();
    if ("zh".equals(lang)) {
      return new String[] {
        "\u65E0\u6CD5\u5728\u6B64\u8BBE\u5907\u4E0A\u8FD0\u884C",
        "\u68C0\u6D4B\u5230\u8FD9\u53F0\u8BBE\u5907\u5DF2\u83B7\u53D6 root \u6743\u9650\uFF08\u6216\u88C5\u6709 Magisk \u7B49 root \u5DE5\u5177\uFF09\u3002"
        + "\u4E3A\u4FDD\u8BC1\u516C\u5E73\uFF0C\u672C\u6E38\u620F\u4E0D\u652F\u6301\u5728 root \u8BBE\u5907\u4E0A\u8FD0\u884C\uFF0C\u8BF7\u6362\u7528\u672A root \u7684\u8BBE\u5907\u3002",
        "\u9000\u51FA"
      };
    } else if ("ru".equals(lang)) {
      return new String[] {
        "\u0417\u0430\u043F\u0443\u0441\u043A \u043D\u0435\u0432\u043E\u0437\u043C\u043E\u0436\u0435\u043D",
        "\u041D\u0430 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0435 \u043E\u0431\u043D\u0430\u0440\u0443\u0436\u0435\u043D\u044B root-\u043F\u0440\u0430\u0432\u0430 "
        + "(\u0438\u043B\u0438 Magisk \u0438 \u043F\u043E\u0434\u043E\u0431\u043D\u044B\u0435 \u0438\u043D\u0441\u0442\u0440\u0443\u043C\u0435\u043D\u0442\u044B). "
        + "\u0420\u0430\u0434\u0438 \u0447\u0435\u0441\u0442\u043D\u043E\u0439 \u0438\u0433\u0440\u044B \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0430 \u0441 root \u043D\u0435 \u043F\u043E\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u044E\u0442\u0441\u044F. "
        + "\u041F\u043E\u0436\u0430\u043B\u0443\u0439\u0441\u0442\u0430, \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439\u0442\u0435 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u043E \u0431\u0435\u0437 root.",
        "\u0412\u044B\u0445\u043E\u0434"
      };
    }
    return new String[] {
      "Cannot run on this device",
      "This device appears to be rooted (or has Magisk or a similar root tool). "
      + "To keep the game fair, rooted devices are not supported. Please use a device without root.",
      "Exit"
    };
  }
}
