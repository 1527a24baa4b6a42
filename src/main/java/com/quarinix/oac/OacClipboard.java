package com.quarinix.oac;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/** Host bridge: copies a name to the clipboard of {@link Game#getActivityContext()} on the UI thread. */
public final class OacClipboard implements Runnable {
  private final String mName;
  private final String mToast;

  public OacClipboard(String name, String toast) {
    mName = name;
    mToast = toast;
  }

  /** If this is a copy message, handle it and return true. */
  public static boolean handle(String msg) {
    if (msg == null || !msg.startsWith("\u0001OACCOPY:")) return false;
    try {
      String rest = msg.substring("\u0001OACCOPY:".length());
      String toast = "";
      int sep = rest.indexOf('\u0002');
      if (sep >= 0) {
        toast = rest.substring(sep + 1);
        rest = rest.substring(0, sep);
      }
      if (rest.length() == 0) return true;
      Activity ctx = Game.getActivityContext();
      if (ctx != null) ctx.runOnUiThread(new OacClipboard(rest, toast));
    } catch (Throwable ignored) {
    }
    return true;
  }

  @Override
  public void run() {
    try {
      Context ctx = Game.getActivityContext();
      if (ctx != null) {
        ClipboardManager cm =
            (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
          cm.setPrimaryClip(ClipData.newPlainText(mName, mName));
          Log.i("OAC_COPY", "name copied");
          // The in-app toast is shown only up to API 32.
          if (Build.VERSION.SDK_INT <= 32) {
            Toast.makeText(ctx, mToast + mName, Toast.LENGTH_SHORT).show();
          }
        }
      }
    } catch (Throwable t) {
      try {
        Log.w("OAC_COPY", "copy failed", t);
      } catch (Throwable ignored) {
      }
    }
  }
}
