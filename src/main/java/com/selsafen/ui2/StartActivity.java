/*
 * Runs the login screen that turns an opcode, username and password into stored SIP settings.
 * onCreate starts the SipEngine service, loads saved login and audio settings into statics, copies
 * manifest meta-data into preferences, and may skip straight to MainActivity. submit saves the
 * form and asks for permissions; once they are granted and the network is up, it hands the
 * prefixed opcode to SipEngine. Results come back through the OpcodeListener methods, which record
 * the opcode locally, store the server addresses and texts, open MainActivity and dismiss the
 * progress dialog. Those callbacks rely on the static instance, opcode, userName and password set
 * in onCreate or submit.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import app.dialer.saharavoicetelecom.R;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.SipEngine;
import com.selsafen.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.zoolu.b.f.e;

public class StartActivity extends Activity implements OpcodeListener {

	EditText usernameField;
	EditText passwordField;
	EditText displayNameField;
	EditText opTextField;
	private CheckBox autoLoginBox = null;
	ProgressDialog progressDialog;
	String fullOpcode;
	/**
	 * Shared with the listener callbacks. These are filled from preferences in onCreate and from
	 * the form in submit, where opcode already carries AppConfig.opcodePrefix.
	 */
	public static String opcode;
	public static String userName;
	public static String displayName;
	public static String password;
	SharedPreferences prefs = null;
	CallLogStore dbHelper;
	public static Context appContext;
	String savedHost = null;
	boolean autoLogin = false;
	Button opButton;
	/**
	 * Set in onCreate, and every callback posts its UI work through this reference, so it must be
	 * assigned before any callback arrives.
	 */
	public static StartActivity instance;
	/**
	 * Stays null unless the manifest marks the build as platinum. When set, it replaces the typed
	 * opcode in submit and the opcode field is hidden.
	 */
	String opOverride = null;
	String brand = null;
	String pendingSetting = null;
	ApplicationInfo appInfo;
	private CheckBox showPasswordBox = null;

	@Override
	public void onServerResponse(final e response) {
		// Records the opcode for this user in the local opcode table, with values quoted by
		// sqlEscapeString. A row marked serverSent "pending" with the current time is inserted
		// only when the count is 0, so repeated responses add no duplicates.
		CallLogStore logStore = new CallLogStore(StartActivity.instance);
		String opCode = opcode;
		String userName = StartActivity.userName;
		logStore.query = "select * from opcode where opcode="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(opCode))
				+ " and userName="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(userName));
		logStore.openDatabase();
		Cursor cur = logStore.rawQuery(logStore.query);
		int count = cur.getCount();
		cur.close();
		logStore.helper.close();
		if (count == 0) {
			ContentValues value = new ContentValues();
			value.put("opcode", opCode);
			value.put("userName", userName);
			value.put("serverSent", "pending");
			value.put("time",
					Long.valueOf(System.currentTimeMillis()));
			logStore.openDatabase();
			logStore.insertRow("opcode", value);
			logStore.helper.close();
		}
		// The strings taken from the response under these labels become, below, the outbound
		// address, balance URL, server address, and header and footer texts.
		final String outBound = response.e("out").e();
		final String balanceUrl = response.e("bal").e();
		final String serverInfo = response.e("si").e();
		final String headerText = response.e("hd").e();
		final String footerText = response.e("ft").e();
		// Preference writes and the start of MainActivity run on the UI thread, whatever thread
		// delivered the response.
		instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(instance);
					SharedPreferences.Editor editor = prefs.edit();

					// A "host:port" value is split at the colon, so "host:5070" stores the host
					// and port 5070. Without a colon only the host is stored and the port keeps
					// its old value, which loadConfig sets to 5060 if it is empty. For "host:" the
					// split has no second part, and since the port is written first, neither entry
					// is stored.
					if (serverInfo.indexOf(":") != -1) {
						try {
							editor.putString(AppConfig.portPrefKey, serverInfo
									.split(":")[1]);
							editor.putString(AppConfig.hostKey, serverInfo
									.split(":")[0]);
						} catch (Exception e) {
						}
					} else {
						editor.putString(AppConfig.hostKey, serverInfo);
					}
					// Here the host is written first, so "host:" stores the outbound host but
					// leaves the outbound port unchanged; loadConfig turns an empty outbound port
					// into 345.
					if (outBound.indexOf(":") != -1) {
						try {
							editor.putString(AppConfig.outboundHostKey,
									outBound.split(":")[0]);
							editor.putString(AppConfig.outboundPortKey,
									outBound.split(":")[1]);
						} catch (Exception e) {
						}
					} else {
						editor.putString(AppConfig.outboundHostKey, outBound);
					}
					editor.putString(AppConfig.footerTextKey, footerText);
					editor.putString(AppConfig.headerTextKey, headerText);
					editor.putString(AppConfig.balanceUrlKey, balanceUrl);
					// Saving the statics rather than the form fields keeps the stored login equal
					// to what was sent with the opcode.
					editor.putString(AppConfig.opcodeKey, opcode);
					editor.putString(AppConfig.userNamePrefKey, StartActivity.userName);
					editor.putString(AppConfig.passwordPrefKey, password);

					editor.commit();
					editor.apply();

					if (serverInfo != null) {
						// Yes server attributes found
						Intent i = new Intent(instance,
								MainActivity.class);
						instance.startActivity(i);
					}
					// Dismissal is posted as a further UI task, so it runs after this one has
					// started MainActivity.
					if (instance.progressDialog != null) {
						instance.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								instance.progressDialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					// Any failure above, such as a null server string, ends here with the dialog
					// dismissed. If it happens before the commit, nothing is saved and
					// MainActivity isn't opened.
					if (instance.progressDialog != null) {
						instance.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								instance.progressDialog.dismiss();
							}
						});
					}
					e.printStackTrace();
				}
			}
		});
	}

	Handler handler;
	Runnable callbackTask;

	@Override
	protected void onPause() {
		// Drops a pending callbackTask so that it doesn't run while the screen is paused.
		if (handler != null) {
			handler.removeCallbacks(callbackTask);
		}
		super.onPause();
	}

	@Override
	public void onInvalidOpcode() {
		// Both failure callbacks only dismiss the progress dialog and show a toast; saved
		// preferences and the opcode table stay unchanged.
		instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (instance.progressDialog != null) {
					instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							instance.progressDialog.dismiss();
						}
					});
				}
				Toast.makeText(appContext, "Invalid opcode!", Toast.LENGTH_SHORT)
						.show();

			}
		});

	}

	@Override
	public void onConnectionTimeout() {
		instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (instance.progressDialog != null) {
					instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							instance.progressDialog.dismiss();
						}
					});
				}
				Toast.makeText(appContext, "Connection Timeout!",
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startactivity);
		/**
		 * Lifts all StrictMode thread checks.
		 * */
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The SIP service is started before the form is set up, and its intent is kept in
		// AppConfig.
		AppConfig.sipServiceIntent = new Intent(this, SipEngine.class);
		startService(AppConfig.sipServiceIntent);
		appContext = getApplicationContext();
		instance = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		savedHost = prefs.getString(AppConfig.hostKey, null);
		// A null opcode means no login was ever saved; it decides both auto-login and whether the
		// form is prefilled.
		opcode = prefs.getString(AppConfig.opcodeKey, null);

		showPasswordBox = findViewById(R.id.showpassword);

		usernameField = findViewById(R.id.username);
		passwordField = findViewById(R.id.password);

		autoLoginBox = findViewById(R.id.autologin);
		opButton = findViewById(R.id.opButton);
		opTextField = findViewById(R.id.opTxt);
		displayNameField = findViewById(R.id.dispName);

		AppConfig.volBoosterEnabled = prefs.getBoolean(
				AppConfig.volBoosterKey, false);
		AppConfig.spkBoosterEnabled = prefs
				.getBoolean(AppConfig.spkBoosterKey, false);
		// Stored volume strings are divided by 1000 and added to 1, so the default "100" gives 1.1
		// and "500" gives 1.5. A non-numeric value throws NumberFormatException out of onCreate.
		double micGain = Double.parseDouble(prefs.getString(
				AppConfig.micVolumeKey, "100")) / 1000;
		AppConfig.micGain = 1 + micGain;
		double spkGain = Double.parseDouble(prefs.getString(
				AppConfig.spkVolumeKey, "100")) / 1000;
		AppConfig.spkGain = 1 + spkGain;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(StartActivity.this);
		autoLogin = prefs.getBoolean(AppConfig.autoLoginKey, false);
		userName = prefs.getString(AppConfig.userNamePrefKey, "");
		password = prefs.getString(AppConfig.passwordPrefKey, "");
		displayName = prefs.getString(AppConfig.displayNameKey, "");

		dbHelper = new CallLogStore(this);

		// The auto-login choice is saved as soon as the box changes, not only on submit.
		autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(StartActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				if (isChecked) {
					editor.putBoolean(AppConfig.autoLoginKey, true);
				} else {
					editor.putBoolean(AppConfig.autoLoginKey, false);
				}
				editor.commit();
				editor.apply();
			}
		});

		showPasswordBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							passwordField.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}

					}
				});

		// Reads build options from manifest meta-data. Only NameNotFoundException is caught, so a
		// missing bgColor, platinum or settings entry makes toString() throw out of onCreate.
		try {
			appInfo = getApplicationContext()
					.getPackageManager()
					.getApplicationInfo(
							getApplicationContext().getPackageName(),
							PackageManager.GET_META_DATA);
			String bgColor = appInfo.metaData.get("bgColor").toString();
			String isSemiPlat = appInfo.metaData.get("platinum").toString().trim();
			brand = appInfo.metaData.getString("brand");
			String settings = appInfo.metaData.get("settings").toString().trim();

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(StartActivity.this).edit();
			// Only the exact text "true", after trimming, enables platinum mode, and that mode
			// also needs an "op" entry.
			if (isSemiPlat.equals("true")) {
				opOverride = appInfo.metaData.get("op").toString();
				editor.putBoolean(AppConfig.semiPlatinumKey, true);
				editor.commit();
			} else {
				editor.putBoolean(AppConfig.semiPlatinumKey, false);
				editor.commit();
			}
			editor.apply();
			
			if (bgColor != null && !bgColor.equals("null")) {
				editor.putString(AppConfig.bgColorKey, bgColor);
				editor.commit();
			} else {
				editor.putString(AppConfig.bgColorKey, null);
				editor.commit();
			}
			editor.apply();
			
			// With an override set, submit ignores the opcode field, so the field is hidden.
			if(null!=opOverride){
			 opTextField.setVisibility(View.GONE);
			}
			if(settings.equals("true")) {
				editor.putBoolean(AppConfig.settingsKey, true);
				editor.commit();
			} else {
				editor.putBoolean(AppConfig.settingsKey, false);
				editor.commit();
			}
			editor.apply();

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Auto-login needs the saved flag, a saved opcode and requestPermissions reporting true.
		// It goes straight to MainActivity without sending the opcode again, and the code below
		// still runs.
		if (autoLogin && opcode != null
				&& NetworkUtils.requestPermissions(appContext, instance)) {
			instance.finish();
			Intent i = new Intent(instance, MainActivity.class);
			instance.startActivity(i);
		}
		if (opcode != null) {
			displayNameField.setText(displayName);
			// Drops the three characters that submit prepended, so a saved "3101234" shows as
			// "1234". A saved opcode shorter than three characters throws here.
			opTextField.setText(opcode.substring(3, opcode.length()));
			usernameField.setText(userName);
			passwordField.setText(password);
		}
	}

	@Override
	public void onDestroy() {
		// Closes the call log helper and dismisses any open progress dialog so its window doesn't
		// outlive the activity.
		dbHelper.helper.close();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		switch (requestCode) {
		// Only request code 106 is handled; any other code is ignored.
		case 106: {

			// Prefilled as granted, so a permission missing from the results counts as granted in
			// the check below.
			Map<String, Integer> perms = new HashMap<String, Integer>();
			perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
			perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
			perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

			// On API level M and later, once all three permissions are granted the flow resumes. A
			// saved opcode with a nonblank username and password goes straight to MainActivity;
			// otherwise submit(null) runs again with the form contents.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					if (opcode != null && userName != null && password != null
							&& !userName.trim().equals("") && !password.trim().equals("")) {
						finish();
						Intent i = new Intent(StartActivity.this,
								MainActivity.class);
						startActivity(i);
					} else {
						StartActivity.this.submit(null);
					}
				}
			}

			// The two arrays are read pairwise by index, so permissions and grantResults must have
			// the same length.
			if (grantResults.length > 0) {
				// Fill with actual results from user
				for (int i2 = 0; i2 < permissions.length; i2++)
					perms.put(permissions[i2], grantResults[i2]);
				if (perms.get(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
						|| perms.get(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
						|| perms.get(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

					// Permission Denied
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							this, android.Manifest.permission.READ_CONTACTS)
							&& !ActivityCompat
									.shouldShowRequestPermissionRationale(
											this,
											android.Manifest.permission.RECORD_AUDIO)
							&& !ActivityCompat
									.shouldShowRequestPermissionRationale(
											this,
											android.Manifest.permission.READ_PHONE_STATE)) {
						// When no rationale should be shown for any of the three permissions, the
						// system dialog won't appear again, so only a hint to use settings is
						// shown.
						Toast.makeText(this,
								"Go to settings and enable permissions",
								Toast.LENGTH_LONG).show();
					} else {
						// In the dialog, OK requests the permissions again through NetworkUtils,
						// and Cancel just closes it.
						DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									NetworkUtils.requestPermissions(
											appContext, instance);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setMessage(
								"Contacts,Audio,PhoneState Permission required for this app")
								.setPositiveButton("OK", alertListener)
								.setNegativeButton("Cancel", alertListener)
								.create().show();
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The opcode comes from the manifest override if there is one, else from the field.
	 * AppConfig.opcodePrefix is added in both cases, so a typed "1234" becomes "3101234".
	 */
	public void submit(View v) {
		fullOpcode = "";
		if (null!=opOverride){
			fullOpcode = opOverride;
		} else {
			fullOpcode = opTextField.getText().toString();
		}
		// An empty username or password only shows an info dialog; nothing is saved or sent.
		if (usernameField.getText().toString().equals("")
				|| passwordField.getText().toString().equals("")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Info");
			alert.setMessage("Please enter credentials !")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			alert.create().show();
			return;
		}

		boolean permission = NetworkUtils.requestPermissions(appContext, instance);
		// Without permissions yet, the form is saved without the auto-login choice and the method
		// returns. onRequestPermissionsResult later continues from the saved values or calls
		// submit again.
		if (!permission) {
			fullOpcode = AppConfig.opcodePrefix + fullOpcode;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(StartActivity.this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(AppConfig.opcodeKey, fullOpcode);
			editor.putString(AppConfig.displayNameKey, displayNameField
					.getText().toString());
			editor.putString(AppConfig.userNamePrefKey, usernameField.getText()
					.toString());
			editor.putString(AppConfig.passwordPrefKey, passwordField.getText()
					.toString());
			editor.commit();
			editor.apply();
			return;
		} else {
			fullOpcode = AppConfig.opcodePrefix + fullOpcode;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(AppConfig.opcodeKey, fullOpcode);
			editor.putString(AppConfig.displayNameKey, displayNameField
					.getText().toString());
			editor.putString(AppConfig.userNamePrefKey, usernameField.getText()
					.toString());
			editor.putString(AppConfig.passwordPrefKey, passwordField.getText()
					.toString());
			if (autoLoginBox.isChecked()) {
				editor.putBoolean(AppConfig.autoLoginKey, true);
			} else {
				editor.putBoolean(AppConfig.autoLoginKey, false);
			}
			editor.commit();
			editor.apply();
			// The dialog stays up until a listener callback or the network check below dismisses
			// it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Please wait loading...");
			progressDialog.show();
			opcode = fullOpcode;
			userName = usernameField.getText().toString();
			password = passwordField.getText().toString();
			displayName = displayNameField.getText().toString();
			// With no connected, available network the dialog is closed and nothing is sent.
			// Otherwise the opcode is stored in AppConfig.opcodeToFetch, busy is cleared and
			// SipEngine sends it.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()
					&& netInfo.isAvailable()) {
				AppConfig.opcodeToFetch = opcode;
				AppConfig.busy = false;
				SipEngine.getInstance().sendOpcode(opcode);
			} else {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"Please Check your Internet Connection",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
