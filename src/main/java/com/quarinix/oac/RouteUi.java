/*
 * Lets the player pick one of three connection routes before the game starts, then offers an
 * in-game button to switch routes on the login screen. ensureInstaller or ensureLaunch shows a
 * blocking chooser. Confirming it exports the route to an environment variable, saves it to
 * preferences and marks it applied. It then reflectively calls the activity method whose call it
 * had put off. attach must run after that selection: it loads the native library and adds a hidden
 * button, which onFrame shows or hides from a native login-screen probe. openConnection refuses
 * all connections until a route is applied.
 */
package com.quarinix.oac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public final class RouteUi {
  private static final String PREFS = "oac_login_routes_v1";
  private static final String ENV = "OAC_LOGIN_ROUTE_V1";

  /**
   * Route number in use for this process, 1 to 3; set only when the startup chooser is confirmed.
   */
  private static int active = 1;
  /**
   * applied marks a committed route; choosing stops a second chooser from opening while one is
   * pending. ensureSelected and its callbacks change both under the class lock.
   */
  private static boolean applied;
  private static boolean choosing;
  /**
   * Set by ensureInstaller from the package name and passed through to RouteHttp on every
   * connection.
   */
  private static boolean localQa;
  /**
   * onFrame does nothing until attach has loaded the library, so the native method is never called
   * before it is bound.
   */
  private static boolean bridgeLoaded;
  /**
   * Held weakly so this static field does not keep a finished activity in memory.
   */
  private static WeakReference<Activity> game =
      new WeakReference<>(null);
  private static Button routeButton;
  /**
   * Volatile because onFrame writes it and the UI-thread click handlers read it.
   */
  private static volatile boolean loginVisible;
  /**
   * Uptime of the last native probe, used to throttle onFrame.
   */
  private static long lastFrameCheck;

  private RouteUi() {
  }

  public static void attach(final Activity activity) {
    if (!applied) {
      throw new IllegalStateException(
          "Route must be selected before game startup");
    }
    game = new WeakReference<Activity>(activity);
    // The library must be loaded before onFrame may call nativeLoginVisible, which is why
    // bridgeLoaded is set only after this.
    System.loadLibrary("oacroute");
    bridgeLoaded = true;

    routeButton = new Button(activity);
    routeButton.setText(title() + "  S" + active);
    routeButton.setTextSize(13);
    routeButton.setTextColor(Color.WHITE);
    routeButton.setBackgroundColor(0xc0222933);
    // Hidden until onFrame sees the login screen.
    routeButton.setVisibility(View.GONE);
    loginVisible = false;
    lastFrameCheck = 0L;

    // Converts 8 dp to pixels with rounding, e.g. density 2.75 gives 22 + .5 = 22.5, truncated to
    // 22.
    int dp8 =
        (int) (8 * activity.getResources().getDisplayMetrics().density + .5f);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
    params.setMargins(dp8, dp8, dp8, dp8);
    activity.addContentView(routeButton, params);
    routeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View ignored) {
        // Clicks do nothing outside the login screen.
        if (!loginVisible || !alive(activity)) {
          return;
        }

        // A one-element array lets the list listener and the dialog callbacks share the pending
        // choice; it starts at the active route.
        final int[] selected = new int[] { RouteUi.active };
        new AlertDialog.Builder(activity)
            .setTitle(title())
            .setView(routeList(activity, selected))
            .setNegativeButton(text("Cancel", "取消", "Отмена", "İptal"), null)
            .setPositiveButton(text("Select", "选择", "Выбрать", "Seç"),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface ignored, int which) {
                    // Picking the route already in use closes without prompting.
                    if (!loginVisible || selected[0] == RouteUi.active) {
                      return;
                    }

                    // The new route cannot apply in this process because active and the
                    // environment variable are already fixed, so a restart is required.
                    new AlertDialog.Builder(activity)
                        .setTitle("S" + selected[0])
                        .setMessage(text(
                            "Exit and reopen the game to use this route. " +
                            "Your account and characters stay the same.",
                            "切换线路需要退出后重新打开游戏。账号和角色不变。",
                            "Для смены маршрута закройте и снова откройте игру. Аккаунт и персонажи не изменятся.",
                            "Bu yolu kullanmak için oyunu kapatıp yeniden açın. Hesabınız ve karakterleriniz değişmez."))
                        .setNegativeButton(text("Cancel", "取消", "Отмена", "İptal"), null)
                        .setPositiveButton(text("Save and exit", "保存并退出", "Сохранить и выйти", "Kaydet ve çık"),
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface ignored,
                              int which) {
                            if (!loginVisible) {
                              return;
                            }

                            // commit writes synchronously, so the route is stored before the
                            // process is killed below; on failure the game keeps running.
                            if (!prefs(activity).edit()
                                .putInt("route", selected[0]).commit()) {
                              Toast.makeText(activity, "Route could not be saved",
                                  Toast.LENGTH_LONG).show();
                              return;
                            }

                            // On the next launch applied is false again, so the chooser reopens
                            // with the saved route preselected.
                            activity.finishAffinity();
                            Process.killProcess(Process.myPid());
                          }
                        }).show();
                  }
                }).show();
      }
    });
  }

  public static boolean ensureInstaller(Activity activity) {
    localQa = "com.quarinix.qa".equals(activity.getPackageName());
    // Records the QA flag first so later connections see it, then defers "initializeGameInstaller"
    // until a route is chosen.
    return ensureSelected(activity, "initializeGameInstaller");
  }

  public static boolean ensureLaunch(Activity activity) {
    // Returns true only once a route is applied; on false the caller should stop, because the
    // chooser calls launchGame itself after confirmation.
    return ensureSelected(activity, "launchGame");
  }

  /**
   * Returns immediately, true if applied and otherwise false, and shows at most one chooser at a
   * time. continuation must name a no-argument method declared on the activity's own class.
   */
  private static synchronized boolean ensureSelected(final Activity activity,
      final String continuation) {
    if (applied) {
      return true;
    }

    if (choosing) {
      return false;
    }

    choosing = true;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Clears choosing so a later call can open the chooser again.
        if (!alive(activity)) {
          synchronized (RouteUi.class) {
            choosing = false;
          }
          return;
        }

        // Preselects the saved route, or 1 if none is valid.
        final int[] selected = new int[] { saved(activity) };
        new AlertDialog.Builder(activity)
            .setTitle(title() + " — " +
                text("Same realm", "同一个区", "Один мир", "Aynı dünya"))
            .setView(routeList(activity, selected))
            .setCancelable(false)
            .setNegativeButton(text("Exit", "退出", "Выход", "Çıkış"),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface ignored, int which) {
                    synchronized (RouteUi.class) {
                      choosing = false;
                    }
                    activity.finish();
                  }
                })
            .setPositiveButton(text("Continue to login", "继续登录", "Перейти ко входу", "Girişe devam et"),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface ignored, int which) {
                    try {
                      // Exported with overwrite before the flags are set, so code in this process
                      // that reads ENV sees the chosen number.
                      Os.setenv(ENV,
                          Integer.toString(selected[0]), true);
                      // apply is enough here because the process keeps running.
                      prefs(activity).edit()
                          .putInt("route", selected[0]).apply();
                      synchronized (RouteUi.class) {
                        active = selected[0];
                        applied = true;
                        choosing = false;
                      }

                      // Resume the activity step that waited for a route.
                      Method method =
                          activity.getClass().getDeclaredMethod(continuation);
                      method.setAccessible(true);
                      method.invoke(activity);
                    } catch (Exception e) {
                      synchronized (RouteUi.class) {
                        applied = false;
                        choosing = false;
                      }
                      new AlertDialog.Builder(activity)
                          .setTitle(title())
                          .setMessage(text(
                              "Could not select a route. Please reopen the game.",
                              "线路初始化失败，请重新打开游戏。",
                              "Не удалось выбрать маршрут. Перезапустите игру.",
                              "Bağlantı yolu seçilemedi. Oyunu yeniden açın."))
                          .setPositiveButton("OK", null).show();
                    }
                  }
                }).show();
      }
    });
    return false;
  }

  /**
   * Probes the native side at most once per 250 ms: calls at uptime 1000, 1100 and 1260 probe at
   * 1000 and 1260.
   */
  public static void onFrame() {
    if (!bridgeLoaded) {
      return;
    }

    long now = SystemClock.uptimeMillis();
    if (now - lastFrameCheck < 250L) {
      return;
    }
    lastFrameCheck = now;
    boolean visible = nativeLoginVisible();
    // UI work is queued only when visibility changes.
    if (visible == loginVisible) {
      return;
    }

    loginVisible = visible;
    final Activity activity = game.get();
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Checked again on the UI thread because attach may have replaced the activity or it may
        // have finished meanwhile.
        if (game.get() != activity || !alive(activity) || routeButton == null) {
          return;
        }

        // Reads loginVisible when it runs, so if it changed again before then, the latest value
        // wins.
        routeButton.setVisibility(loginVisible ? View.VISIBLE : View.GONE);
      }
    });
  }

  private static native boolean nativeLoginVisible();

  private static boolean alive(Activity activity) {
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  /**
   * Throws until a route has been applied, then opens through RouteHttp with the active route and
   * the QA flag.
   */
  public static URLConnection openConnection(URL url) throws IOException {
    if (!applied) {
      throw new IOException("Route not selected");
    }
    return RouteHttp.open(url, active, localQa);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Builds a single-choice list of routes 1 to 3 showing "testing" placeholders. It starts one
   * thread per route that measures latency and replaces that entry when done. Clicks write the
   * route number into selected[0].
   */
  private static ListView routeList(final Activity activity,
      final int[] selected) {
    final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
    for (int route = 1; route <= 3; ++route) {
      items.add(label(route, -2L));
    }

    final ArrayAdapter<CharSequence> adapter =
        new ArrayAdapter<CharSequence>(activity,
            android.R.layout.simple_list_item_single_choice, items);
    ListView list = new ListView(activity);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    list.setAdapter(adapter);
    // Row position is the route minus one, so selected[0] must already be 1 to 3.
    list.setItemChecked(selected[0] - 1, true);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> ignored, View ignored2,
          int position, long ignored3) {
        // Position 0 maps to route 1; valid keeps the result in range.
        selected[0] = valid(position + 1);
      }
    });

    for (int route = 1; route <= 3; ++route) {
      final int target = route;
      Thread checker = new Thread(new Runnable() {
        @Override
        public void run() {
          final long latency = RouteHttp.measure(target);
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Results arriving after the activity is finishing or destroyed are dropped.
              if (!alive(activity)) {
                return;
              }

              items.set(target - 1, label(target, latency));
              adapter.notifyDataSetChanged();
            }
          });
        }
      }, "oac-route-latency-" + route);
      // Daemon threads do not keep the runtime alive if a measurement hangs.
      checker.setDaemon(true);
      checker.start();
    }
    return list;
  }

  /**
   * -2 means not yet measured; any other negative is a timeout, colored as RouteHttp.color(501).
   * Otherwise RouteHttp.shown gives the displayed value and its color. Only the value after the
   * prefix is colored, e.g. "85ms" in "S2    85ms".
   */
  private static CharSequence label(int route, long latency) {
    String prefix = "S" + route + "    ";
    String value;
    int color;
    if (latency == -2L) {
      value = text("testing…", "测速中…",
          "проверка…", "ölçülüyor…");
      color = 0xff9e9e9e;
    } else if (latency < 0) {
      value = text("timeout", "超时", "нет ответа", "zaman aşımı");
      color = RouteHttp.color(501L);
    } else {
      long shown = RouteHttp.shown(latency);
      value = shown + "ms";
      color = RouteHttp.color(shown);
    }

    SpannableString spannable =
        new SpannableString(prefix + value);
    spannable.setSpan(new ForegroundColorSpan(color), prefix.length(),
        spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spannable;
  }

  private static int saved(Context context) {
    try {
      // Stored values outside 1 to 3 become 1; a RuntimeException, such as a value stored under
      // "route" with another type, also gives 1.
      return valid(prefs(context).getInt("route", 1));
    } catch (RuntimeException ignored) {
      return 1;
    }
  }

  private static int valid(int route) {
    // For example 0 or 4 becomes 1, while 2 stays 2.
    return route < 1 || route > 3 ? 1 : route;
  }

  private static String lang() {
    return Locale.getDefault().getLanguage();
  }

  /**
   * Chooses by the default locale's language code; any language other than zh, ru or tr gets
   * English.
   */
  private static String text(String en, String zh, String ru, String tr) {
    String code = lang();
    if ("zh".equals(code)) {
      return zh;
    }

    if ("ru".equals(code)) {
      return ru;
    }

    if ("tr".equals(code)) {
      return tr;
    }

    return en;
  }

  private static String title() {
    return text("Connection route", "登录线路",
        "Маршрут подключения", "Bağlantı yolu");
  }

}
