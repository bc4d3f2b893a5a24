/*
 * The static instance is set in onCreate and cleared in onDestroy, so getInstance returns null
 * unless a settings screen is alive, and close finishes that screen. applySettings does not need
 * the screen: it copies the stored booster values into AppConfig's static fields, which
 * AudioSession reads for every sample.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.dialer.saharavoicetelecom.R;

/**
 * The settings screen over AppConfig's preference keys; the next session reads what it stores.
 */
public class SettingsPreferenceActivity extends PreferenceActivity {
    private static SettingsPreferenceActivity instance = null;

    public static String getStatusText(int code) {
        return AppConfig.statusMessages.get(code);
    }

    public static SettingsPreferenceActivity getInstance() {
        return instance;
    }

    // The booster flags and gains, read as StartActivity.onCreate reads them.
    public static void applySettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppConfig.volBoosterEnabled = prefs.getBoolean(AppConfig.volBoosterKey, false);
        AppConfig.spkBoosterEnabled = prefs.getBoolean(AppConfig.spkBoosterKey, false);
        // The gain is 1 + stored / 1000: the default "100" gives 1.1, "250" gives 1.25 and "500"
        // gives 1.5. A non-numeric stored string throws NumberFormatException.
        AppConfig.micGain = 1 + Double.parseDouble(prefs.getString(AppConfig.micVolumeKey, "100")) / 1000;
        AppConfig.spkGain = 1 + Double.parseDouble(prefs.getString(AppConfig.spkVolumeKey, "100")) / 1000;
    }

    public void close() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
