package com.quarinix.oac.installer.utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one DeviceModel per manufacturer element and one per model element. Texture elements set
 * a flag on whichever entry was opened most recently and has not yet been closed.
 */
public class DeviceSettingsHandler extends DefaultHandler {

    private ArrayList<DeviceModel> deviceList;
    private String currentModel = null;
    private String currentManufacturer = null;
    private DeviceModel currentDevice =  null;

    public DeviceSettingsHandler() {
        super();
        deviceList = new ArrayList<DeviceModel>();
    }

    public ArrayList<DeviceModel> getDeviceList() {
        return deviceList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (qName.equalsIgnoreCase("manufacturer")) {
            currentManufacturer = attributes.getValue("name");
            currentModel = "";
            // A manufacturer entry has an empty model and serves as the fallback for that
            // manufacturer's unlisted models.
            currentDevice = new DeviceModel();
            currentDevice.setManufacturer(currentManufacturer);
            currentDevice.setModel("");
        }
        else if (qName.equalsIgnoreCase("model")) {
            // The manufacturer's own entry is stored before a model entry takes its place.
            if (currentDevice != null) deviceList.add(currentDevice);
            // A model element without a name attribute gets a null model.
            currentModel = attributes.getValue("name");
            currentDevice = new DeviceModel();
            currentDevice.setManufacturer(currentManufacturer);
            currentDevice.setModel(currentModel);
        }
        else if (qName.equalsIgnoreCase("pvrt_textures")) {
            // Texture elements seen after an entry has been closed are ignored, because
            // currentDevice is null by then.
            if(currentDevice != null) currentDevice.setPvrtTextures(true);
        }
        else if (qName.equalsIgnoreCase("atc_textures")) {
            if(currentDevice != null) currentDevice.setAtcTextures(true);
        }
        else if (qName.equalsIgnoreCase("dxt_textures")) {
            if(currentDevice != null) currentDevice.setDxtTextures(true);
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equalsIgnoreCase("manufacturer") || qName.equalsIgnoreCase("model")) {
            if(currentDevice != null) {
                // Entries are added when their element closes. Clearing currentDevice keeps the
                // same entry from being added twice.
                deviceList.add(currentDevice);
                currentDevice = null;
            }
        }
    }

}
