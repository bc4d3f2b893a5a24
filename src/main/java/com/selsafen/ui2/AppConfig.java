/*
 * Holds the app's shared settings as static fields: preference key names, server defaults,
 * broadcast action strings, audio gain values, a table from numeric event codes to status texts,
 * and one kept CallMediaManager. loadConfig turns the default SharedPreferences into a
 * ConnectionConfig. Before parsing, it writes a value into either port entry that is empty, so the
 * integer parsing always has a number to read. Other screens read and write these statics
 * directly. The booster flags and gain values keep the defaults set here until StartActivity's
 * onCreate loads the stored values into them.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.selsafen.config.ConnectionConfig;
import com.selsafen.sip.media.CallMediaManager;

import java.util.ArrayList;

public final class AppConfig extends Activity {
    public static String userNamePrefKey = "userName_preference";
    public static String passwordPrefKey = "userName_password";
    public static String displayNameKey = "display_name";
    public static String hostKey = "user_host";
    public static String portPrefKey = "userName_port";
    public static String outboundHostKey = "outbound_host";
    public static String outboundPortKey = "outbound_port";
    public static String realmKey = "realm";
    public static String opcodeKey = "opcode";
    public static String uniqueIdUrl = "https://acmetel.example/uniqueid?";
    public static String volBoosterKey = "ena_vol_booster";
    public static String spkBoosterKey = "ena_spk_booster";
    public static String micVolumeKey = "mic_volume";
    public static String spkVolumeKey = "spk_volume";
    public static String headerTextKey = "header_text";
    public static String footerTextKey = "footer_text";
    public static String autoLoginKey = "user_autologin";
    public static String bgColorKey = "bgColor";
    public static String settingsKey = "settings";
    public static String semiPlatinumKey = "semiplatinum";
    public static String balanceUrlKey = "balance_url";

    /**
     * Defaults until StartActivity.onCreate reads the two booster preferences into them.
     */
    public static boolean volBoosterEnabled = false;
    public static boolean spkBoosterEnabled = false;

    public static ArrayList<String> pendingList = new ArrayList<String>();
    public static String opcodeToFetch = "fetch_opcode";

    public static String primaryServer = "203.0.113.8:3001";
    public static String secondaryServer = "203.0.113.110:3002";

    /**
     * Prepended to the typed opcode in StartActivity.submit, and StartActivity strips exactly
     * three characters back off when it refills the opcode field, so the length of this prefix
     * matters.
     */
    public static String opcodePrefix = "310";
    public static String userAgent = "acmetel-android";
    public static Boolean debugEnabled = true;
    public static String sipEngineAction = "com.vays.broadcast.sipengine";
    public static String mainAction = "com.vays.broadcast.main";

    public static String defaultOpcode = "001:ccxxxx:16";
    private static CallMediaManager mediaInstance = new CallMediaManager();

    public static Intent sipServiceIntent;
    /**
     * Replaced at start-up by 1 plus the stored mic_volume or spk_volume value divided by 1000.
     * The default stored "100" gives 1.1, so 1.0 only holds before StartActivity runs.
     */
    public static double micGain = 1.0;
    public static double spkGain = 1.0;

    /**
     * Only calls through to Activity; nothing here sets up a view, and the class is reached
     * through its static members.
     */
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Filled by the static block below and keyed by event code. Several codes share one text; for
     * example, 2006 and 6004 both map to "Timeout".
     */
    static SparseArray<String> statusMessages = new SparseArray<String>();

    /**
     * Always returns a config object, but loaded is true only when every step inside the try
     * finished.
     */
    public static ConnectionConfig loadConfig(final Context context) {

        ConnectionConfig config = new ConnectionConfig();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = null;
        // These reads sit outside the try, so they are filled even when port parsing later fails;
        // missing entries become empty strings.
        config.username = prefs.getString(userNamePrefKey, "");
        config.password = prefs.getString(passwordPrefKey, "");
        config.displayName = prefs.getString(displayNameKey, "");
        config.domain = prefs.getString(hostKey, "");
        try {
            // An empty outbound port is stored as "345" and an empty port as "5060". The same
            // default preferences are then read back, so an unset outbound port yields proxyPort
            // 345.
            if ("".equals(prefs.getString(outboundPortKey, ""))) {
                editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(outboundPortKey, "345");
                editor.commit();
                editor.apply();
            }
            if ("".equals(prefs.getString(AppConfig.portPrefKey, ""))) {
                editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(AppConfig.portPrefKey, "5060");
                editor.commit();
                editor.apply();
            }

            // A non-numeric stored port throws NumberFormatException, which the empty catch
            // absorbs. The returned config then has username, password, display name and domain,
            // but loaded stays false and the later fields keep their defaults.
            config.port = Integer.parseInt(prefs.getString(AppConfig.portPrefKey, "5060"));
            config.proxyHost = prefs.getString(AppConfig.outboundHostKey, "");
            config.proxyPort = Integer.parseInt(prefs.getString(AppConfig.outboundPortKey, "2005"));
            config.opcode = prefs.getString(opcodeKey, "");
            config.displayName = prefs.getString(AppConfig.displayNameKey, "");
            config.realm = prefs.getString(realmKey, "");
            config.loaded = true;
        } catch (Exception e) {
        }
        return config;
    }

    /**
     * Returns the one shared manager. The field is filled at class load, and a new manager is
     * created only if the field is ever null.
     */
    public static CallMediaManager getCallMediaManager() {
        if (mediaInstance == null) {
            mediaInstance = new CallMediaManager();
        }
        return mediaInstance;
    }

    /**
     * StartActivity.submit clears this just before it sends an opcode.
     */
    public static boolean busy;

    static {
        // Status texts by event code
        statusMessages.put(1000, "Ready");
        statusMessages.put(1001, "Offline");
        statusMessages.put(2008, "Connected");
        statusMessages.put(2007, "Refused");
        statusMessages.put(2009, "Ringing");
        statusMessages.put(2004, "Bye");
        statusMessages.put(2002, "Disconnected");
        statusMessages.put(2006, "Timeout");
        statusMessages.put(6004, "Timeout");
        statusMessages.put(6002, "Connected");
        statusMessages.put(2010, "Trying...");
        statusMessages.put(2011, "Incoming call...");
        statusMessages.put(2003, "Call terminated...");
        statusMessages.put(2012, "Ringing...");
        statusMessages.put(403, "Forbidden");
    }

}
