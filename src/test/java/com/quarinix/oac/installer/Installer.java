package com.quarinix.oac.installer;

import static org.junit.Assert.fail;

import android.content.Intent;

import com.quarinix.oac.Host;
import com.quarinix.oac.RouteUi;
import com.quarinix.oac.Screen;
import com.quarinix.oac.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Runs GameInstaller as the launcher starts it, against the stand-ins, screen by screen. */
public final class Installer {
    /**
     * The path the content server serves the archive under; download tests match request lines
     * against it.
     */
    public static final String ARCHIVE = "assets/client_assets_rc32r2_v1.zip";
    /**
     * The name the archive is saved under in the data folder; tests read it or seed a partial copy
     * under it.
     */
    public static final String SAVED_ARCHIVE = "GameAssets-rc40-112.zip";

    public final GameInstaller activity;
    public final File data;

    private Installer(GameInstaller activity, File data) {
        this.activity = activity;
        this.data = data;
    }

    /** Made-up game data (not the real resources, so the pins refuse it), about 1 MB zipped. */
    public static byte[] archive() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // A fixed seed and a fixed entry time make every call return identical bytes, so a saved
        // file can be compared with a fresh archive().
        Random random = new Random(7);
        for (String name : new String[] {"res.bin", "tables.bin"}) {
            // Random bytes barely compress, so two 512 KB entries give about 1 MB zipped.
            byte[] content = new byte[512 * 1024];
            random.nextBytes(content);
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(946684800000L);
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** Starts the installer on a phone with freeMB of storage, with or without a network. */
    public static Installer launch(int freeMB, boolean network) throws Exception {
        // Each launch resets the server to no throttling and honoured Range headers, whatever an
        // earlier test set.
        StandIns.put(ARCHIVE, archive());
        StandIns.content().slowDown(0);
        StandIns.content().ignoreRanges(false);
        File data = Host.storage(freeMB);
        Host.network(network);
        // These statics outlive an activity within one JVM; clearing them makes the route dialog
        // show again for this test.
        ReflectionHelpers.setStaticField(RouteUi.class, "applied", false);
        ReflectionHelpers.setStaticField(RouteUi.class, "choosing", false);
        GameInstaller.sbStarted = false;
        // Clears earlier dialogs so getLatestDialog only sees this test's.
        ShadowDialog.reset();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.context().getPackageName());
        return new Installer(Robolectric.buildActivity(GameInstaller.class, launch).setup().get(), data);
    }

    /** Launches and continues past the route dialog with route 1. */
    public static Installer started(int freeMB, boolean network) throws Exception {
        Installer installer = launch(freeMB, network);
        installer.await("Connection route");
        installer.press("Continue to login");
        return installer;
    }

    public Screen screen() {
        return Screen.of(activity);
    }

    /** Waits until the screen shows this text. */
    public Screen await(String text) {
        // Polls for up to 20 s, idling 50 ms each round so background work and posted UI updates
        // can run.
        long end = System.currentTimeMillis() + 20000;
        Screen screen = screen();
        while (!screen.text.contains(text)) {
            if (System.currentTimeMillis() > end) fail("no \"" + text + "\" on screen:\n" + screen.text);
            Host.idle(50);
            screen = screen();
        }
        return screen;
    }

    public void press(String button) {
        // press returns null when no button carries that label.
        if (screen().press(button) == null) fail("no button " + button + " on:\n" + screen().text);
        Host.idle(20);
    }

    /** Ends the installer's loop, so no thread of this test goes on into the next. */
    public void stop() {
        ReflectionHelpers.setField(activity, "shouldExit", true);
    }

    public File file(String name) {
        return new File(data, name);
    }
}
