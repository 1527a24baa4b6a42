package com.quarinix.oac.installer.utils;

import android.content.Context;

import com.quarinix.oac.R;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class DeviceConfig {

    private ArrayList<DeviceModel> deviceList;

    /**
     * If parsing fails the list stays empty, so isATC and isDXT then return false for every
     * device.
     */
    public DeviceConfig(Context context) {
        deviceList = new ArrayList<DeviceModel>();
        try {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            SAXParser saxP = saxPF.newSAXParser();
            DeviceSettingsHandler settingsHandler = new DeviceSettingsHandler();

            InputStream inputStream = context.getResources().openRawResource(R.raw.gi_settings);
            saxP.parse(new InputSource(inputStream), settingsHandler);
            deviceList = settingsHandler.getDeviceList();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lookup order: an entry for this exact model, then the manufacturer's entry with an empty
     * model, then the "default" entry, else false. Null arguments are treated as empty strings.
     */
    public boolean isATC(String manufacturer, String device) {
        if(manufacturer == null)
            manufacturer = "";
        else
            manufacturer = manufacturer.toLowerCase();
        if(device == null)
            device = "";
        else
            device = device.toLowerCase();

        for (DeviceModel deviceModel : deviceList) {
            if (deviceModel.getManufacturer().equalsIgnoreCase(manufacturer)) {
                // The isEmpty check keeps a manufacturer-wide entry from matching when the device
                // string is empty; those entries are only used in the second pass.
                if ((deviceModel.getModel().equalsIgnoreCase(device)) && (!deviceModel.getModel().isEmpty())) {
                    return deviceModel.isAtcTextures();
                }
            }
        }
        for (DeviceModel deviceModel : deviceList) {
            if (deviceModel.getManufacturer().equalsIgnoreCase(manufacturer) && deviceModel.getModel().isEmpty()) {
                return deviceModel.isAtcTextures();
            }
        }
        boolean supportATC = false;
        for (DeviceModel deviceModel : deviceList) {
            // The loop does not stop at the first match, so if several "default" entries exist the
            // last one wins.
            if (deviceModel.getManufacturer().equalsIgnoreCase("default")) {
                supportATC = deviceModel.isAtcTextures();
            }
        }
        return supportATC;
    }

    /**
     * Uses the same three-step lookup as isATC, reading the DXT flag instead.
     */
    public boolean isDXT(String manufacturer, String device) {
        if(manufacturer == null)
            manufacturer = "";
        else
            manufacturer = manufacturer.toLowerCase();
        if(device == null)
            device = "";
        else
            device = device.toLowerCase();

        for (DeviceModel deviceModel : deviceList) {
            if (deviceModel.getManufacturer().equalsIgnoreCase(manufacturer)) {
                if ((deviceModel.getModel().equalsIgnoreCase(device)) && (!deviceModel.getModel().isEmpty())) {
                    return deviceModel.isDxtTextures();
                }
            }
        }
        for (DeviceModel deviceModel : deviceList) {
            if ((deviceModel.getManufacturer().equalsIgnoreCase(manufacturer)) && deviceModel.getModel().isEmpty()) {
                return deviceModel.isDxtTextures();
            }
        }
        boolean supportDXT = false;
        for (DeviceModel deviceModel : deviceList) {
            if (deviceModel.getManufacturer().equalsIgnoreCase("default")) {
                supportDXT = deviceModel.isDxtTextures();
            }
        }
        return supportDXT;
    }
}
