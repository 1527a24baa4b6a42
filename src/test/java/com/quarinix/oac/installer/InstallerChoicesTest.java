package com.quarinix.oac.installer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.quarinix.oac.Host;
import com.quarinix.oac.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallerChoicesTest {
    /**
     * Brings a started installer to its progress screen; slowDown(200) keeps the download running
     * long enough to act on it.
     */
    private static void downloading(Installer installer) {
        installer.await("The game needs");
        StandIns.content().slowDown(200);
        installer.press("Yes");
        installer.await(" MB of ");
    }

    @Test
    public void noLeadsToDownloadAnytimeAndOkCloses() throws Exception {
        Installer installer = Installer.started(4096, true);
        installer.await("The game needs");
        installer.press("No");
        installer.await("download the game data anytime");
        installer.press("OK");
        assertTrue(installer.activity.isFinishing());
    }

    @Test
    public void cancellingADownloadAsksFirst() throws Exception {
        Installer installer = Installer.started(4096, true);
        downloading(installer);
        installer.press("Cancel");
        installer.await("Stop the download?");
        installer.press("Yes");
        installer.await("download the game data anytime");
        installer.stop();
    }

    @Test
    public void tooLittleSpaceShowsTheSpaceScreenAndOkCloses() throws Exception {
        Installer installer = Installer.started(0, true);
        installer.await("not enough free space");
        installer.press("OK");
        assertTrue(installer.activity.isFinishing());
    }

    @Test
    public void withoutANetworkYesWaitsAndDownloadsWhenOneComes() throws Exception {
        Installer installer = Installer.started(4096, false);
        installer.await("No network was found");
        installer.press("Yes");
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof NetworkMonitorReceiver)) {
            if (System.currentTimeMillis() > end) fail("the installer does not wait for a network");
            Host.idle(50);
        }
        // The network comes up before the broadcast, so any check made on receiving it finds one.
        Host.network(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        installer.await("The game needs");
        installer.stop();
    }

    @Test
    public void withoutANetworkNoAsksAboutMobileData() throws Exception {
        // Two installers in one test: No to mobile data leads to the info screen, Yes with a
        // network present leads on to the data question.
        Installer refused = Installer.started(4096, false);
        refused.await("No network was found");
        refused.press("No");
        refused.await("Download over mobile data?");
        refused.press("No");
        refused.await("download the game data anytime");
        refused.stop();

        Installer accepted = Installer.started(4096, false);
        accepted.await("No network was found");
        accepted.press("No");
        accepted.await("Download over mobile data?");
        Host.network(true);
        accepted.press("Yes");
        accepted.await("The game needs");
        accepted.stop();
    }

    @Test
    public void airplaneModeDuringADownloadEndsOnTheErrorScreen() throws Exception {
        Installer installer = Installer.started(4096, true);
        downloading(installer);
        // An airplane-mode broadcast with state true during a download must end on the error
        // screen rather than wait.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.AIRPLANE_MODE").putExtra("state", true));
        installer.await("The download failed");
        installer.stop();
    }
}
