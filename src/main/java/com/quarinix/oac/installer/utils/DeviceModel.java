package com.quarinix.oac.installer.utils;

/**
 * One entry of raw/gi_settings: a manufacturer, a model (empty for the manufacturer's own entry)
 * and the texture formats it supports.
 */
public class DeviceModel {
    private String manufacturer;
    private String model;
    private boolean pvrtTextures;
    private boolean atcTextures;
    private boolean dxtTextures;

    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    public void setPvrtTextures(boolean pvrtTextures) { this.pvrtTextures = pvrtTextures; }

    public boolean isAtcTextures() { return atcTextures; }
    public void setAtcTextures(boolean atcTextures) { this.atcTextures = atcTextures; }

    public boolean isDxtTextures() { return dxtTextures; }
    public void setDxtTextures(boolean dxtTextures) { this.dxtTextures = dxtTextures; }
}
