package com.quarinix.oac.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.quarinix.oac.RootGuard;
import com.quarinix.oac.RouteUi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchGatesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theIntegrityPinsRefuseMadeUpDataAndKeepItUnmarked() throws Exception {
        File zipFile = folder.newFile("made-up.zip");
        FileOutputStream bytes = new FileOutputStream(zipFile);
        bytes.write(Installer.archive());
        bytes.close();
        File live = folder.newFolder("live");
        // A gl_res_ver marker that is already there must be removed when extraction fails, so
        // refused data never stays marked.
        new File(live, "gl_res_ver").createNewFile();

        assertFalse(ResourceIntegrityGate.extractAtomic(zipFile.getPath(), live.getPath()));
        assertFalse(new File(live, "gl_res_ver").exists());
        // The staging folder is the target's name plus .rc25-staging and must be gone after a
        // failure.
        assertFalse(new File(live, "live.rc25-staging").exists());
        assertFalse(new File(live, "res.bin").exists());

        File unsafe = folder.newFile("unsafe.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsafe));
        // A ../ entry would resolve outside the target folder; extraction must refuse and write
        // nothing there.
        zip.putNextEntry(new ZipEntry("../../escaped.bin"));
        zip.closeEntry();
        zip.close();
        assertFalse(ResourceIntegrityGate.extractAtomic(unsafe.getPath(), live.getPath()));
        assertFalse(new File(folder.getRoot(), "escaped.bin").exists());

        // Files with the right names but empty contents still fail validation, the baseline check
        // and the commit, which writes no marker.
        new File(live, "res.bin").createNewFile();
        new File(live, "tables.bin").createNewFile();
        assertFalse(ResourceIntegrityGate.isValid(live.getPath()));
        assertFalse(ResourceIntegrityGate.isLegacyUpgradeBaseline(live.getPath()));
        assertFalse(ResourceIntegrityGate.commitVersion(live.getPath()));
        assertFalse(new File(live, "gl_res_ver").exists());
    }

    @Test
    public void routeRootAndRuntimeGatesRefuseHere() throws Exception {
        Installer installer = Installer.launch(4096, true);
        // ensureLaunch refuses until a route is confirmed and allows once Continue is pressed.
        assertFalse(RouteUi.ensureLaunch(installer.activity));
        installer.press("Continue to login");
        assertTrue(RouteUi.ensureLaunch(installer.activity));

        // Clearing sBlocked lets detect and the block dialog run again; here detect reports a path
        // finding.
        ReflectionHelpers.setStaticField(RootGuard.class, "sBlocked", false);
        assertTrue(RootGuard.detect(installer.activity).startsWith("path:"));
        assertFalse(RootGuard.allowLaunch(installer.activity));
        AlertDialog blocked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cannot run on this device", shadowOf(blocked).getTitle());
        // A second call while blocked keeps the same dialog instead of stacking another.
        assertFalse(RootGuard.allowLaunch(installer.activity));
        assertTrue(blocked == ShadowDialog.getLatestDialog());
        ReflectionHelpers.setStaticField(RootGuard.class, "sBlocked", false);
        // The dialog title follows the default locale; it is put back in finally so later tests
        // keep US text.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            assertFalse(RootGuard.allowLaunch(installer.activity));
        } finally {
            Locale.setDefault(Locale.US);
        }
        assertEquals("\u65E0\u6CD5\u5728\u6B64\u8BBE\u5907\u4E0A\u8FD0\u884C",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // RuntimeSecurityGate also refuses here and says so in a toast mentioning Root.
        assertFalse(RuntimeSecurityGate.allowLaunch(installer.activity));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Root"));
        installer.stop();
    }
}
