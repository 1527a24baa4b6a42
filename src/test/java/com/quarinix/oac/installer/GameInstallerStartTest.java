package com.quarinix.oac.installer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerStartTest {
    @Test
    public void launcherIntentOpensTheInstallerOnItsLogoScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.quarinix.oac");
        // resolveActivity reads the manifest, so this checks that GameInstaller is the launcher
        // entry for the package.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(GameInstaller.class.getName(), info.activityInfo.name);

        GameInstaller installer = Robolectric.buildActivity(GameInstaller.class, launch).create().get();
        // The logo screen is the first child of the content view, and its first child holds the
        // title text.
        ViewGroup logo = (ViewGroup) ((ViewGroup) installer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Quarinix OAC", ((TextView) logo.getChildAt(0)).getText().toString());
    }
}
