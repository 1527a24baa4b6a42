package com.quarinix.oac.installer.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {
    @Test
    public void texturesComeFromTheExactModelThenTheManufacturerThenTheDefault() {
        DeviceConfig config = new DeviceConfig(RuntimeEnvironment.getApplication());

        // An exactly listed model wins over its manufacturer's default; an unknown maker falls
        // back to the default.
        assertTrue(config.isATC("HTC", "PG86100"));
        assertFalse(config.isATC("htc", "other"));
        assertTrue(config.isATC("nvidia", "Tegra-Note"));
        assertFalse(config.isDXT("nvidia", "tegra-note"));
        assertTrue(config.isDXT("NVIDIA", "shield"));
        // A null maker and model return false instead of throwing.
        assertFalse(config.isDXT(null, null));
        assertFalse(config.isATC("unknown", "phone"));
    }
}
