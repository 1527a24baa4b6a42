package com.quarinix.oac;

import com.quarinix.oac.installer.GameInstaller;
import com.quarinix.oac.installer.Installer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.widget.ListView;
import android.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Game behind the gates, as the program reaches it: route S1 chosen in the installer, and
 * GameInstaller.sbStarted true as the installer leaves it. Reads what reached the engine stand-in.
 */
public final class GameRun {
    /**
     * The path comes from the OAC_ENGINE_LOG environment variable and is read once, when the class
     * loads.
     */
    private static final File ENGINE_LOG = new File(System.getenv("OAC_ENGINE_LOG"));

    private GameRun() {}

    /**
     * Runs the installer only when RouteUi's static state does not already show route 1 applied.
     * An earlier call in this JVM may have set it, and later calls then skip the installer.
     */
    public static ActivityController<Game> controller() throws Exception {
        Integer active = ReflectionHelpers.getStaticField(RouteUi.class, "active");
        if (!(Boolean) ReflectionHelpers.getStaticField(RouteUi.class, "applied") || active != 1) {
            Installer installer = Installer.launch(4096, true);
            // Item 0 of the route list is the S1 route named in the class comment.
            installer.await("Connection route");
            ((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 0, 0);
            installer.press("Continue to login");
            installer.stop();
        }
        Host.network(true);
        // Game hands over to GameInstaller when this is false, so it must be set before the
        // activity is built.
        GameInstaller.sbStarted = true;
        return Robolectric.buildActivity(Game.class).setup();
    }

    public static Game start() throws Exception {
        return controller().get();
    }

    /** Where the engine log ends now. */
    public static long mark() {
        return ENGINE_LOG.length();
    }

    /** The engine calls logged since the mark. */
    public static List<String> engine(long mark) throws Exception {
        byte[] all = ENGINE_LOG.exists() ? Files.readAllBytes(ENGINE_LOG.toPath()) : new byte[0];
        List<String> lines = new ArrayList<>();
        for (String line : new String(all, (int) mark, all.length - (int) mark, "UTF-8").split("\n")) {
            if (!line.isEmpty()) lines.add(line);
        }
        return lines;
    }
}
