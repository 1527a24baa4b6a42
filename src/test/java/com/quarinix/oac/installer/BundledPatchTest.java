package com.quarinix.oac.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.quarinix.oac.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundledPatchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void aBundledArchiveOnDataThatIsNeitherCurrentNorLegacyShowsTheUpdateOnlyNotice() throws Exception {
        // Builds an APK holding only a manifest entry and assets/client_assets_public_v2.zip,
        // which contains Installer.archive().
        File apk = folder.newFile("app.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("assets/client_assets_public_v2.zip"));
        zip.write(Installer.archive());
        zip.closeEntry();
        zip.close();
        ApplicationInfo info = Host.context().getApplicationInfo();
        String resources = info.sourceDir;
        // The installer reads the bundled archive from sourceDir. The finally block restores it so
        // later tests see the original.
        info.sourceDir = apk.getPath();
        try {
            Installer installer = Installer.launch(4096, true);
            installer.press("Continue to login");
            installer.await("This small update requires an installed, working RC49 Full client");
            // The state stays 0 while the update-only notice shows.
            assertEquals(0, IncrementalResourcePatch.getState());
            installer.press("OK");
            // Pressing OK finishes the installer.
            assertTrue(installer.activity.isFinishing());
            installer.stop();
        } finally {
            info.sourceDir = resources;
        }
    }

    @Test
    public void theTermsFlagIsSetAtInstallerStartAndOtherSettingsStay() throws Exception {
        Installer installer = Installer.launch(4096, true);
        // Written after launch but before continuing. Only the responsibility value changes, and
        // the other lines and their order stay.
        write(installer.file("LocalConfig.cnfg"), "sound 1\nresponsibility 0\nlang en\n");
        installer.press("Continue to login");
        assertEquals("sound 1\nresponsibility 1\nlang en\n", read(installer.file("LocalConfig.cnfg")));
        assertEquals(0, IncrementalResourcePatch.getState());
        installer.await("The game needs");
        installer.stop();

        File fresh = folder.newFolder("fresh");
        // With no config present, the file is created as responsibility 1 followed by version
        // 0.0.1.
        TermsPageDisabler.ensureDisabled(fresh.getPath());
        assertEquals("responsibility 1\nversion 0.0.1\n", read(new File(fresh, "LocalConfig.cnfg")));
        // A tab-separated "responsibility\t0" ends up identical to the fresh file.
        write(new File(fresh, "LocalConfig.cnfg"), "responsibility\t0\n");
        TermsPageDisabler.ensureDisabled(fresh.getPath());
        assertEquals("responsibility 1\nversion 0.0.1\n", read(new File(fresh, "LocalConfig.cnfg")));
        // For a missing folder nothing is created and nothing is thrown.
        TermsPageDisabler.ensureDisabled(new File(fresh, "missing").getPath());
        assertFalse(new File(fresh, "missing").exists());
    }
}
