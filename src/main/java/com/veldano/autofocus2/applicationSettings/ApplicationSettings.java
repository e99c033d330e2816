/*
 * Reads the "settings" preferences once, in the constructor, into fields. The activated flag and
 * the licence key can then change in memory, and they reach storage only through
 * writeNewSettings(). Share and the server address stay as read for the object's whole life.
 */
package com.veldano.autofocus2.applicationSettings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences: read when constructed, changed in memory by the
 * setters and stored by writeNewSettings().
 */
public class ApplicationSettings {
    private final SharedPreferences preferences;
    private final boolean share;
    private boolean activatedState;
    private String licenseKey;
    private final String licenseServer;

    public ApplicationSettings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Keys that were never stored fall back to these defaults: sharing on, not activated, no
        // licence key, and the built-in server address.
        share = preferences.getBoolean("share", true);
        activatedState = preferences.getBoolean("activated", false);
        licenseKey = preferences.getString("licenseKey", null);
        licenseServer = preferences.getString("licenseServer", "https://licenses.example");
    }

    public boolean getShare() {
        return share;
    }

    public void setActivatedState(boolean activatedState) {
        this.activatedState = activatedState;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /** base address of the licence server, without a trailing slash */
    public String getLicenseServer() {
        return licenseServer;
    }

    /**
     * Only the two setter-backed values are written; share and licenseServer are never written
     * back. apply() updates memory at once and the disk asynchronously.
     */
    public void writeNewSettings() {
        preferences.edit()
                .putBoolean("activated", activatedState)
                .putString("licenseKey", licenseKey)
                .apply();
    }
}
