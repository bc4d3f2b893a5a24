/*
 * Shows the incoming-call screen over the lock screen and plays the default ringtone through
 * AppConfig's shared CallMediaManager. Accepting looks up the caller's contact name, counts the
 * call in the local call log, stops the ringtone and tells SipEngine's listener to accept. It then
 * sets MainActivity.resumeFlag to "2" and brings MainActivity forward. Rejecting sets the flag to
 * "3", stops the ringtone, rejects through the same listener and finishes. The caller's number
 * comes from the static SipCallHandler.remoteUser, and onCreate must have run first so that
 * hostName and callLogStore are set.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.dialer.saharavoicetelecom.R;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.SipCallHandler;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.CallMediaManager;

/**
 * IncomingCallActivity is shown for an incoming call. Answering the call
 * opens the MainActivity; rejecting it finishes this activity.
 */

public final class IncomingCallActivity extends Activity {

	/**
	 * Static handle to the most recently created screen, assigned in onCreate.
	 */
	public static IncomingCallActivity instance;
	String hostName;
	CallLogStore callLogStore;
	public static String userHostKey = "user_host";

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(app.dialer.saharavoicetelecom.R.layout.activity_incoming_call);

		// These flags let the screen appear and wake the display when a call arrives while the
		// device is locked.
		final Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		CallMediaManager mediaManager = AppConfig.getCallMediaManager();
		Uri uri = Settings.System.DEFAULT_RINGTONE_URI;

		// Uses MainActivity's stored context. If the player can't be created or started, the error
		// is only printed, so the screen still shows without sound.
		try {
			mediaManager.player = MediaPlayer.create(MainActivity.appContext,
					uri);
			mediaManager.player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Call log rows are matched on caller and this host, so the same number is counted
		// separately per host.
		hostName = prefs.getString(userHostKey, "");

		callLogStore = new CallLogStore(this);

	}

	/**
	 * Left empty so the call can't be dismissed with Back; the user has to accept or reject.
	 */
	@Override
	public final void onBackPressed() {
		// Do nothing, do not handle BACK construct
	}

	public final void onAcceptClick(final View view) { 

		String user = SipCallHandler.remoteUser;
		Cursor displayNameNumber = this.getApplicationContext().getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(user)),
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

		// A null cursor leaves displayName null; only a cursor that finds no matching contact
		// yields "Unknown".
		String displayName = null;
		// Best tried with contacts then unknown
		if (displayNameNumber != null) {
			if (displayNameNumber.moveToFirst()) {
				int nameFieldColumnIndex = displayNameNumber.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				displayName = displayNameNumber.getString(nameFieldColumnIndex);
			}
			if (displayNameNumber != null && !displayNameNumber.isClosed()) {
				displayNameNumber.close();
			}
			if (displayName == null) {
				displayName = "Unknown";
			}
		}
		try {
				String caller_log = "2";
				int previousCallCount = callLogStore.getCallCount(user,
						caller_log, hostName);
				// A result of -1 from getCallCount means there is no row yet, so a row with count
				// "1" is inserted. Otherwise the count is raised, e.g. 3 becomes 4, and the
				// duration is reset to "0:0". Failures are printed and don't stop the answer.
				if (previousCallCount == -1) {
					callLogStore.insertContactLog(user, caller_log, "1",
							displayName, hostName, "" + '0' + ":" + '0');
				} else {
					ContentValues values = new ContentValues();
					values.put("noOfTimes", String.valueOf(previousCallCount + 1));
					values.put("totalMin", "" + '0' + ":" + '0');
					// updateRows works on a database opened here, and the helper is closed right
					// after.
					callLogStore.openDatabase();
					callLogStore.updateRows("contacts_log", values,
							"contact_id=? and loggedHost=?",
							new String[] { user, hostName });
					callLogStore.helper.close();
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The ringtone is stopped before the call is accepted.
		AppConfig.getCallMediaManager().stopRingtone();

		SipEngine.getInstance().sipListener.acceptCall();

		MainActivity.resumeFlag = "2";

		Intent activityIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one,
		// and removes the activities above it in the task.
		activityIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(activityIntent);
	}

	public final void onRejectClick(final View view) {
		  MainActivity.resumeFlag = "3";
		  AppConfig.getCallMediaManager().stopRingtone();
		  SipEngine.getInstance().sipListener.rejectCall();
		 
		  AppConfig.getCallMediaManager().stopRingtone();

		  this.finish();
	}
}
