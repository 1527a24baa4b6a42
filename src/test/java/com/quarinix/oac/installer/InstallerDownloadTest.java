package com.quarinix.oac.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarinix.oac.StandIns;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallerDownloadTest {
    @Test
    public void downloadedDataThatFailsThePinsEndsOnTheErrorScreen() throws Exception {
        Installer installer = Installer.started(4096, true);
        // The size question gives whole MB; progress shows two decimals of each figure.
        assertTrue(installer.await("The game needs").text.matches("(?s).*The game needs \\d+ MB of data.*"));
        // Slows the transfer so the progress text stays up long enough for await to see it.
        StandIns.content().slowDown(40);
        installer.press("Yes");
        assertTrue(installer.await(" MB of ").text.matches("(?s).*Downloading \\d+\\.\\d\\d MB of \\d+\\.\\d\\d MB.*"));
        installer.await("The download failed");

        // The archive is saved in full though its contents are refused, and nothing is extracted,
        // marked or left in staging.
        assertArrayEquals(Installer.archive(), Files.readAllBytes(installer.file(Installer.SAVED_ARCHIVE).toPath()));
        assertFalse(installer.file("res.bin").exists());
        assertFalse(installer.file("gl_res_ver").exists());
        assertFalse(installer.file(installer.data.getName() + ".rc25-staging").exists());
        installer.stop();
    }

    @Test
    public void aPartialArchiveIsResumedWithARange() throws Exception {
        // launch, not started: the partial file must be on disk before Continue starts the
        // download.
        Installer installer = Installer.launch(4096, true);
        byte[] archive = Installer.archive();
        FileOutputStream partial = new FileOutputStream(installer.file(Installer.SAVED_ARCHIVE));
        // With 300000 bytes on disk the request asks for bytes=300000-, and the joined file must
        // equal the whole archive.
        partial.write(Arrays.copyOf(archive, 300000));
        partial.close();
        installer.press("Continue to login");
        installer.await("The game needs");
        installer.press("Yes");
        installer.await("The download failed");

        List<String> requests = StandIns.contentRequests();
        assertTrue(requests.contains("GET /" + Installer.ARCHIVE + " Range:bytes=300000-"));
        assertArrayEquals(archive, Files.readAllBytes(installer.file(Installer.SAVED_ARCHIVE).toPath()));
        installer.stop();
    }

    @Test
    public void retryWithTheWholeArchiveOnDiskVerifiesItAndAsksAgain() throws Exception {
        Installer installer = Installer.started(4096, true);
        installer.await("The game needs");
        installer.press("Yes");
        installer.await("The download failed");
        assertTrue(installer.file(Installer.SAVED_ARCHIVE).exists());

        // With the complete archive already on disk, retry verifies instead of downloading, and
        // the refused archive is deleted before the question returns.
        installer.press("Yes");
        installer.await("Verifying the game files");
        installer.await("The game needs");
        assertFalse(installer.file(Installer.SAVED_ARCHIVE).exists());
        installer.stop();
    }
}
