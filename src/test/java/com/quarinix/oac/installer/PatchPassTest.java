package com.quarinix.oac.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.quarinix.oac.Host;
import com.quarinix.oac.R;
import com.quarinix.oac.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatchPassTest {
    /**
     * Manifest and patch files live under this server path; requests() counts GETs by this prefix.
     */
    private static final String PATCHES = "assets/patches/rc32r2/";
    /**
     * The test deletes it first so it holds only the lines of this run.
     */
    private static final File FAILURE_LOG = new File("/sdcard/android/media/com.quarinix.lab/patch_failures.log");

    /**
     * The same size and seed always give the same bytes, so expected content and its CRC can be
     * rebuilt.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** An installer resting on its question, with the manifest and files on the content server. */
    private static Installer ready(String manifest) throws Exception {
        // The manifest must be on the server before the installer starts.
        StandIns.put(PATCHES + "manifest.txt", manifest.getBytes("UTF-8"));
        Installer installer = Installer.started(4096, true);
        installer.await("The game needs");
        return installer;
    }

    /** Enters the patch pass as the success screen's OK does, and waits for its end screen. */
    private static void patch(Installer installer, String endText) throws Exception {
        installer.activity.handleButtonClick(R.id.bt_ly_success_downloaded_ok);
        installer.await(endText);
    }

    private static int requests(String path) {
        return (int) StandIns.contentRequests().stream().filter(r -> r.startsWith("GET /" + PATCHES + path)).count();
    }

    @Test
    public void changedFilesAreResumedCheckedReplacedAndCached() throws Exception {
        byte[] fresh = bytes(200000, 1), current = bytes(1000, 2);
        StandIns.put(PATCHES + "a.dat", fresh);
        // a.dat's local copy is wrong and must be fetched, ok.dat matches its CRC and is skipped;
        // the empty line, the line without "=" and the ../ path must be skipped without any
        // request.
        Installer installer = ready("a.dat=" + crc(fresh) + "\nok.dat=" + crc(current) + "\n\nno-crc-line\n../outside.dat=1\n");
        write(installer.file("a.dat"), bytes(5000, 3));
        write(installer.file("ok.dat"), current);
        // 50000 right bytes already in the .patchtmp file, so the fetch resumes with Range
        // bytes=50000-.
        write(installer.file("a.dat.patchtmp"), Arrays.copyOf(fresh, 50000));

        patch(installer, "The download failed");

        assertArrayEquals(fresh, Files.readAllBytes(installer.file("a.dat").toPath()));
        assertFalse(installer.file("a.dat.patchtmp").exists());
        assertTrue(StandIns.contentRequests().contains("GET /" + PATCHES + "a.dat Range:bytes=50000-"));
        assertEquals(0, requests("ok.dat") + requests("../outside.dat"));
        // The CRC and mtime are cached per file name in preferences named after the patch set.
        SharedPreferences cache = Host.context().getSharedPreferences("patch_crc_cache_rc32r2", 0);
        assertEquals(crc(fresh), cache.getLong("a.dat_crc", -1));
        assertEquals(installer.file("a.dat").lastModified(), cache.getLong("a.dat_mtime", -1));

        // A second pass: once the manifest is fetched again, a.dat must not be, since its cached
        // CRC and mtime still match.
        int manifests = requests("manifest.txt"), fetched = requests("a.dat");
        installer.activity.handleButtonClick(R.id.bt_ly_success_downloaded_ok);
        while (requests("manifest.txt") == manifests) Host.idle(50);
        installer.await("The download failed");
        assertEquals(fetched, requests("a.dat"));
        installer.stop();
    }

    @Test
    public void aServerThatIgnoresTheRangeRestartsTheFile() throws Exception {
        byte[] fresh = bytes(100000, 4);
        StandIns.put(PATCHES + "b.dat", fresh);
        Installer installer = ready("b.dat=" + crc(fresh) + "\n");
        write(installer.file("b.dat.patchtmp"), bytes(1000, 5));
        // The server now sends the whole file despite a Range; the next request must be a plain
        // GET and the file must not be appended to.
        StandIns.content().ignoreRanges(true);

        patch(installer, "The download failed");

        List<String> log = StandIns.contentRequests();
        int ranged = log.lastIndexOf("GET /" + PATCHES + "b.dat Range:bytes=1000-");
        assertTrue(ranged >= 0);
        assertEquals("GET /" + PATCHES + "b.dat", log.get(ranged + 1));
        assertArrayEquals(fresh, Files.readAllBytes(installer.file("b.dat").toPath()));
    }

    @Test
    public void aCrcMismatchIsLoggedEndsOnTheErrorScreenAndTheNextPassFetchesAgain() throws Exception {
        FAILURE_LOG.delete();
        byte[] right = bytes(3000, 8);
        // The served content has a different CRC from the manifest's, so neither the file nor its
        // partial copy may remain.
        StandIns.put(PATCHES + "c.dat", bytes(3000, 6));
        Installer installer = ready("c.dat=" + crc(right) + "\n");

        patch(installer, "The download failed");

        assertFalse(installer.file("c.dat").exists());
        assertFalse(installer.file("c.dat.patchtmp").exists());
        String log = new String(Files.readAllBytes(FAILURE_LOG.toPath()), "UTF-8");
        // Exactly one line: a bracketed timestamp, then the file name with the expected and actual
        // CRC.
        assertTrue(log, log.matches("(?s)\\[[-0-9 :.]+\\] verify c\\.dat - CRC mismatch expected=" + crc(right) + " actual=\\d+\n"));

        StandIns.put(PATCHES + "c.dat", right);
        installer.activity.handleButtonClick(R.id.bt_ly_success_downloaded_ok);
        // Polls up to 200 rounds of 50 ms for the corrected file.
        for (int wait = 0; wait < 200 && !installer.file("c.dat").exists(); wait++) Host.idle(50);
        assertArrayEquals(right, Files.readAllBytes(installer.file("c.dat").toPath()));
        installer.stop();
    }

    @Test
    public void cancelKeepsThePartialFile() throws Exception {
        // 1.5 MB at slowDown(100) keeps the pass running while cancel is pressed.
        byte[] fresh = bytes(1500000, 7);
        StandIns.put(PATCHES + "d.dat", fresh);
        Installer installer = ready("d.dat=" + crc(fresh) + "\n");
        StandIns.content().slowDown(100);

        patch(installer, "remaining");
        installer.press("Cancel");
        installer.await("Stop the download?");
        installer.press("Yes");
        installer.await("download the game data anytime");

        // Cancel keeps the partial .patchtmp for a later resume and never installs d.dat.
        long kept = installer.file("d.dat.patchtmp").length();
        assertTrue(kept > 0 && kept < fresh.length);
        assertFalse(installer.file("d.dat").exists());
        installer.stop();
    }
}
