/*
 * Static helpers for networking and permissions: non-repeating random numbers, a random port, a
 * permission request, the device's first IPv4 address and a balance lookup. fetchBalance reads the
 * balance URL and credentials from the default shared preferences of MainActivity.appContext. It
 * posts them as a Base64 form field and turns the Base64 reply into display text. randomInt keeps
 * its generator and last result in static fields, so all callers share one sequence.
 */
package com.selsafen.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class NetworkUtils {
    /**
     * Defaults to 0, so the very first randomInt call never returns 0.
     */
    static int lastRandom;
    static Random random;

    /**
     * Draws from 0 to max inclusive and retries while the draw equals the previous result, so two
     * calls in a row never return the same value; this needs max of at least 1.
     */
    public static int randomInt(int max) {
        int min = 0;
        if (random == null) random = new Random();
        int r;
        do {
            r = random.nextInt(max - min + 1) + min;
        } while (r == lastRandom);
        lastRandom = r;
        return r;
    }

    /**
     * Returns "$:" whenever the request fails, throws, or gets a status other than 200.
     */
    public static String fetchBalance() {

        String local_balance = "$:";

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        final String balanceUrl = preferences.getString(AppConfig.balanceUrlKey, "").trim();
        final String opcode = preferences.getString(AppConfig.opcodeKey, "").trim();
        final String pin = preferences.getString(AppConfig.userNamePrefKey, "").trim();
        final String password = preferences.getString(AppConfig.passwordPrefKey, "").trim();
        try {

            // The credentials go into a brace-delimited text with the opcode unquoted and pin and
            // password in single quotes, with no escaping of their contents.
            String str = "{code:" + opcode + ",pin:'" + pin + "',password:'" + password + "'}";

            // The text is Base64-encoded and sent as the single form field key.
            byte[] data = ("key="
                    + Base64.encodeToString(str.getBytes(), Base64.DEFAULT))
                    .getBytes();

            int data_len = data.length;

            URL url = new URL(balanceUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply counts as a failure and the default is
            // kept.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(data_len));
            conn.setUseCaches(false);
            DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
            writer.write(data);
            writer.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the reply is read and Base64-decoded.
                String line = reader.readLine();
                reader.close();
                String fullresp = new String(Base64.decode(line, Base64.DEFAULT));
                // Short replies are treated as a bare amount and get a currency prefix, so a
                // decoded "12.50" becomes "$ 12.50". Replies longer than 16 characters are shown
                // unchanged.
                if (fullresp.length() <= 16) {
                    local_balance = "";
                    String strCurrency = "$ " + fullresp;
                    local_balance += strCurrency;
                } else {
                    local_balance = fullresp;
                }
            }
            conn.disconnect();
        } catch (Exception e) {
        }
        return local_balance;
    }

    /**
     * Returns true only when all three permissions are already granted. Otherwise it asks for just
     * the missing ones with request code 106 and returns false. The user's answer then arrives
     * through the activity's permission result callback.
     */
    public static boolean requestPermissions(Context context, Activity activity) {
        int readContactPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        int recordAudioPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        int rPhoneStatePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (readContactPerm != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        if (recordAudioPerm != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if(rPhoneStatePerm != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 106);
            return false;
        }
        return true;
    }

    public static String getLocalIpAddress() {
        try {
            for (Iterator<NetworkInterface> en = Collections.list(
                    NetworkInterface.getNetworkInterfaces()).iterator(); en.hasNext(); ) {
                NetworkInterface intf = en.next();
                for (Iterator<InetAddress> enumIpAddr = Collections.list(intf.getInetAddresses())
                        .iterator(); enumIpAddr.hasNext(); ) {
                    InetAddress inetAddress = enumIpAddr.next();
                    if (!inetAddress.isLoopbackAddress()) {
                        String host = inetAddress.getHostAddress();
                        boolean isIPv4 = host.indexOf(':') < 0;
                        if (isIPv4) {
                            return host;
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return "127.0.0.1";
    }

    public static int randomPort() {
        int blockRange = 3001;
        int blockStart = 3000;
        // Math.random() times 3001 truncates to 0 through 3000, so the port is 3000 through 6000
        // inclusive.
        return ((int) (Math.random() * blockRange)) + blockStart;
    }
}
