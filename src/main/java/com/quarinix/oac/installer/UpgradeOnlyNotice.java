/*
 * Shows a blocking dialog saying this small update needs an installed, working Full client, and
 * closes the activity once the user acknowledges it. show logs a warning and then posts the dialog
 * to the UI thread, so callers need not be on it. The message is picked from the default locale's
 * language: Chinese, Russian or Turkish, with English for any other. The dialog cannot be
 * cancelled, so the OK button, which finishes the activity, is the way to dismiss it.
 */
package com.quarinix.oac.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.Locale;

public final class UpgradeOnlyNotice {

    /**
     * The private constructor keeps the class static-only.
     */
    private UpgradeOnlyNotice() { }

    public static void show(final Activity activity) {
        Log.w("RC49Update", "UPDATE_ONLY_FULL_REQUIRED; no resource download started");
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // The activity may start finishing between posting and running; the dialog is
                // skipped then, as its window is being torn down.
                if (activity.isFinishing()) return;
                String message;
                // Only the language code is compared, so any region, such as zh_TW or zh_CN,
                // selects the Chinese text.
                String language = Locale.getDefault().getLanguage();
                if ("zh".equals(language)) {
                    message = "此小更新包仅用于已安装且可正常运行的RC49完整版。现有资源缺失或不完整，请保留数据并联系管理员修复资源，或使用同版本号及以上的Full包恢复，不要卸载游戏。此更新包不会自动下载大型资源包。";
                } else if ("ru".equals(language)) {
                    message = "Для этого небольшого обновления нужна установленная рабочая полная версия RC49. Ресурсы отсутствуют или повреждены. Не удаляйте игру. Обратитесь к администратору для восстановления ресурсов или Full с тем же либо более высоким номером сборки. Большой архив не будет загружен автоматически.";
                } else if ("tr".equals(language)) {
                    message = "Bu küçük güncelleme, kurulu ve çalışan RC49 Full sürümünü gerektirir. Kaynaklar eksik veya bozuk. Oyunu kaldırmayın. Kaynak onarımı veya aynı ya da daha yüksek derleme numaralı Full paketi için yöneticiye başvurun. Büyük arşiv otomatik indirilmeyecektir.";
                } else {
                    message = "This small update requires an installed, working RC49 Full client. Existing resources are missing or incomplete. Keep your game data and contact the administrator for resource repair or a Full package with the same or a higher build number. Do not uninstall. This update will not download the large resource archive.";
                }
                new AlertDialog.Builder(activity)
                        .setTitle("RC49 Update")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Finishing the activity is the sole action on OK; nothing else is
                            // started.
                            @Override public void onClick(DialogInterface dialog, int which) { activity.finish(); }
                        })
                        .show();
            }
        });
    }
}
