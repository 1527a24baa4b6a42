package com.quarinix.oac;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a player does, with Robolectric as its host: the stand-in servers on a
 * folder of files (-Doac.folder, or a small sample), a phone with storage and a network, then the
 * launcher activity. Screen by screen it prints what is shown and presses the next button of
 * -Doac.press (comma-separated button words, "positive" or "negative"; "positive" once the list
 * is used up), until the installer closes or -Doac.seconds pass. Last it prints the data folder
 * and the requests the stand-ins got. Not part of the test run: `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        String folder = System.getProperty("oac.folder", "");
        File root = StandIns.start(folder.isEmpty() ? sample() : new File(folder));
        System.out.println("stand-ins serving " + root);
        File data = Host.storage(4096);
        Host.network(true);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.context().getPackageName());
        ResolveInfo info = Host.context().getPackageManager().resolveActivity(launch, 0);
        System.out.println("launching " + info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Activity app = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(info.activityInfo.name), launch).setup().get();

        Deque<String> presses = new ArrayDeque<>(Arrays.asList(System.getProperty("oac.press", "").split(",")));
        presses.removeIf(String::isEmpty);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("oac.seconds", 60);
        Object shown = null, pressed = null;
        String printed = "";
        long stableSince = 0;
        while (!app.isFinishing() && System.currentTimeMillis() < end) {
            Host.idle(100);
            Screen screen = Screen.of(app);
            if (!screen.text.equals(printed)) {
                System.out.print("\n" + screen.text);
                printed = screen.text;
            }
            if (screen.key != shown) {
                shown = screen.key;
                stableSince = System.currentTimeMillis();
            }
            if (screen.hasButtons() && pressed != shown && System.currentTimeMillis() - stableSince > 1000) {
                String name = presses.isEmpty() ? "positive" : presses.peek();
                String button = screen.press(name);
                if (button != null) {
                    presses.poll();
                    pressed = shown;
                    System.out.println("> pressed " + button);
                }
            }
        }
        System.out.println(app.isFinishing() ? "\ninstaller closed" : "\ntime limit reached");
        System.out.println("data folder " + data + ":");
        list(data, "  ");
        System.out.println("content and tracking requests: " + StandIns.contentRequests());
        System.out.println("metadata requests: " + StandIns.metadataRequests());
    }

    private static void list(File dir, String indent) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : "  " + file.length() + " bytes"));
            if (file.isDirectory()) list(file, indent + "  ");
        }
    }

    /** A small folder of made-up content: it is not the real game data, so the pins refuse it. */
    private static File sample() throws Exception {
        File root = new File(new File(System.getProperty("oac.standin.keystore")).getParentFile(), "sample");
        File assets = new File(root, "assets/patches/rc32r2");
        assets.mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "assets/client_assets_rc32r2_v1.zip")));
        for (String name : new String[] {"res.bin", "tables.bin"}) {
            zip.putNextEntry(new ZipEntry(name));
            byte[] data = new byte[256 * 1024];
            Arrays.fill(data, (byte) name.length());
            zip.write(data);
            zip.closeEntry();
        }
        zip.close();
        write(new File(assets, "manifest.txt"), "res.bin=0\n");
        write(new File(root, "noop"), "");
        write(new File(root, "oac13/maintenance-notice.json"), "{\"active\":false}");
        return root;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
