/*
 * MainActivity is the dialer and in-call screen of a SIP phone app, and it swaps between the
 * activity_main and activity_aftercall layouts as calls start and end. Keypad presses build a
 * number, and onCallClick logs that number in CallLogStore, switches to the in-call layout and
 * asks SipEngine's listener to place the call. statusReceiver takes integer status broadcasts and
 * uses them to update the status text and icon, end the call, start the timer, or start a
 * reconnect by sending the stored opcode. The OpcodeListener callbacks save the server settings
 * that come back, restart the session, clear the reconnect flags and dismiss the progress dialog
 * that the reconnect opened. The static instance and appContext fields let BalanceLoader and these
 * callbacks reach the live activity, and onCallEnd runs onCreate again to rebind the restored
 * views.
 */
package com.selsafen.ui2;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.dialer.saharavoicetelecom.R;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.SipCallHandler;
import com.selsafen.sip.SipConfig;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.CallMediaManager;
import com.selsafen.sip.media.MediaControl;
import com.selsafen.utils.NetworkUtils;
import com.selsafen.utils.ProximityService;
import com.selsafen.utils.ServiceUtils;

import java.util.HashMap;
import java.util.Map;

import org.zoolu.b.f.e;

/**
 * Each of the three OpcodeListener callbacks does its work inside a runOnUiThread runnable,
 * because they update views, dialogs and toasts.
 */
public class MainActivity extends Activity implements OpcodeListener {
	/**
	 * onResume treats "2" as a call that is already up and redraws the in-call state; it then
	 * resets the flag to "1", so that redraw happens once for each time the flag is set.
	 */
	public static String resumeFlag = "1";
	public static String opcodeName = "opcode";
	/**
	 * The opcode is loaded from the opcodeKey preference in onCreate, sent by sendOpcode when a
	 * 2018 or 2019 reconnect starts, and written back to preferences in onServerResponse.
	 */
	public static String opcode;
	/**
	 * Both flags keep a second reconnect from starting while one is pending. The receiver sets
	 * them, and onServerResponse (when si is non-null), onConnectionTimeout and onInvalidOpcode
	 * clear them.
	 */
	public static boolean reconnectingPrimary = false;
	public static boolean reconnectingSecondary = false;

	public static Context appContext = null;
	/**
	 * onCreate sets this field. The static BalanceLoader and the OpcodeListener callbacks use it
	 * to reach the current screen.
	 */
	public static MainActivity instance = null;
	/**
	 * Request codes for startActivityForResult
	 */
	int requestPickContact = 1;
	/**
	 * These codes pick the branch in onActivityResult. onContactadd also starts its insert screen
	 * with requestPickContact, so its result goes through the contact-pick branch.
	 */
	int requestScan = 5;
	int requestCallLog = 4;
	int requestCall = 2;
	int requestAddContact = 3;

	TextView balanceView;

	public static boolean dialingEnabled;
	/* selection start and selection end */
	int selectionStart, selectionEnd;
	/* holds the text before deletion */
	String textBeforeDelete;
	/**
	 * onCreate creates the generator on STREAM_DTMF and releases the old one first, because
	 * onCallEnd runs onCreate again.
	 */
	ToneGenerator toneGenerator;
	public static int defaultVolume = 1;
	public static int fallbackVolume = 2;
	
	EditText dialedNumberField;
	Chronometer callTimer;
	TableRow beforeDialRow, afterDialRow;
	TextView statusView, footerView;
	static TextView footerTextView;
	static String userPhone;
	String hostName;
	CallLogStore database;
	/**
	 * bluetoothOn mirrors the Bluetooth SCO state that onBluetooth toggles. onCallEnd turns SCO
	 * off and resets it.
	 */
	boolean autoLogin = false, bluetoothOn = false;

	AudioManager audioManager = null;
	SharedPreferences prefs = null;
	Dialog dialog = null;
	ImageView statusImageView = null;
	boolean autoCallEnabled = false;	
	ProgressDialog progressDialog = null;
	static String savedUsername;
	Intent pendingIntent = null;
	Intent startIntent = null;
	/**
	 * A key is accepted only while the field holds fewer than 16 characters. With 15 characters
	 * one more is added, and later presses do nothing. The alpha animation fades the key out over
	 * 100 ms and then reverses once, so it flashes for about 200 ms.
	 */
	public void numberOnClick(View v) {
		if (dialedNumberField.getText().toString().length() < 16) {
			Animation anim = new AlphaAnimation(1.00f, 0.00f);
			anim.setDuration(100);
			anim.setInterpolator(new LinearInterpolator());

			anim.setBackgroundColor(Color.WHITE);

			anim.setRepeatCount(1);
			anim.setRepeatMode(Animation.REVERSE);

			v.startAnimation(anim);

			// The switch maps the pressed view's id to its key string; any other view id adds
			// nothing.
			switch (v.getId()) {
			case R.id.num_one:
				pressDialKey("1");
				break;
			case R.id.num_two:
				pressDialKey("2");
				break;
			case R.id.num_three:
				pressDialKey("3");
				break;
			case R.id.num_four:
				pressDialKey("4");
				break;
			case R.id.num_five:
				pressDialKey("5");
				break;
			case R.id.num_six:
				pressDialKey("6");
				break;
			case R.id.num_seven:
				pressDialKey("7");
				break;
			case R.id.num_eight:
				pressDialKey("8");
				break;
			case R.id.num_nine:
				pressDialKey("9");
				break;
			case R.id.num_star:
				pressDialKey("*");
				break;
			case R.id.num_zero:
				pressDialKey("0");
				break;
			case R.id.num_hash:
				pressDialKey("#");
				break;
			}
		}
	}
	/**
	 * With finishOnOk false the dialog only closes. With true, OK also turns off auto-login and
	 * SipConfig.connectionEnabled, finishes this screen and opens StartActivity. Status 2017 uses
	 * false and 2016 uses true.
	 */
	public final void showMessageDialog(String message, final boolean finishOnOk) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(true);

		alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				if (finishOnOk) {
					final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
					editor.putBoolean(AppConfig.autoLoginKey, false);
					editor.commit();
					editor.apply();
					SipConfig.connectionEnabled = false;
					MainActivity.this.finish();
					Intent i = new Intent(MainActivity.this, StartActivity.class);
					startActivity(i);
				}
			}
		});
		alertDialog.create().show();
	}

	/**
	 * The view argument is not read, which is why onActivityResult and onResume pass null; the
	 * method only swaps the dial button for the end-call button.
	 */
	public void onCallStatus(View v) {
		ImageButton dialerButton, endCallButton;
		dialerButton = findViewById(R.id.phone_dial);
		endCallButton = findViewById(R.id.phone_end);

		dialerButton.setVisibility(View.GONE);
		endCallButton.setVisibility(View.VISIBLE);
	}
	

	/**
	 * The work is posted to the UI thread so any caller can start the timer. Setting the base to
	 * elapsedRealtime makes the chronometer count from zero again, and a failure such as a missing
	 * view is only printed.
	 */
	public final void startCallTimer() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					callTimer.setBase(SystemClock.elapsedRealtime());
					callTimer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * When no call is up, the key is inserted at the cursor and a local tone plays. During a call
	 * the key is sent as DTMF through the SIP listener and the field is left unchanged.
	 */
	private void pressDialKey(String key) {
		if (!inCall) {
			String editTextNumber = dialedNumberField.getText().toString();
			selectionStart = dialedNumberField.getSelectionStart();
			
			// The star key uses TONE_DTMF_S and the hash key uses TONE_DTMF_P. A digit is parsed
			// to an int, which matches ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9 values of 0 to
			// 9. A plus sign, which comes from a long press on zero, plays no tone.
			if (key.equals("#")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
			} else if (key.equals("*")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
			} else if (!key.equals("+")) {
				toneGenerator.startTone(Integer.parseInt(key), 100);
			}
			// Example: the text is "123" with the cursor at 1 and the key is "9". The result is
			// "1" + "9" + "23" = "1923", and the cursor moves to 2, just after the new digit.
			editTextNumber = editTextNumber.substring(0, selectionStart)
					+ key
					+ editTextNumber.substring(selectionStart,
							editTextNumber.getBytes().length);
			
			selectionStart++;
			dialedNumberField.setText(editTextNumber);
			dialedNumberField.setSelection(selectionStart);
			return;
		}
		// DTMF is sent only when the listener reports a call in progress, and any exception from
		// the engine is dropped.
		try {
			if (SipEngine.getInstance().sipListener.isInCall() == true) {
				SipEngine.getInstance().sipListener.sendDtmf(key);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * onCreate registers this receiver for AppConfig.mainAction, and it reads the integer extra
	 * "status". A missing extra reads as -1 and is ignored. AppConfig.opcodeToFetch is set from
	 * opcode before any check.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppConfig.opcodeToFetch=opcode;
			try{
				if(intent.getIntExtra("status", -1)==-1)
					return;
				updateStatus(SettingsPreferenceActivity.getStatusText(intent.getIntExtra("status",-1)));
				// The icon changes only while idle: 1001 and 403 show the disconnect image, 1000
				// shows the online image, and other codes leave it as it is.
				if(SipEngine.getInstance().sipListener.isInCall()==false) {
					statusImageView = findViewById(R.id.imageView1);					
					if(intent.getIntExtra("status", -1)==1001){
						statusImageView.setImageResource(R.drawable.disconnect);
					}
					if(intent.getIntExtra("status", -1)==403){
						statusImageView.setImageResource(R.drawable.disconnect);
					}
					if (intent.getIntExtra("status", -1)==1000){					
						statusImageView.setImageResource(R.drawable.online);
					}
				}

				int status = intent.getIntExtra("status", -1);
				switch (status) {
				// Status 2011 restarts the service through ServiceUtils, then sends a broadcast
				// with a custom action and no extras.
				case 2011:
					ServiceUtils.restartService(MainActivity.appContext);
					Intent incomingIntent = new Intent();
					incomingIntent.setAction("com.tutorialspoint.CUSTOM_INTENT");
					MainActivity.this.sendBroadcast(incomingIntent);
					break;
				case 2013:
					// reset the call timer display
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								callTimer.setText("0:00");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					break;
				// Statuses 2003, 2004, 2005 and 2007 all end the call on this screen. For 2005,
				// the incoming-call screen and the settings instance are first closed when an
				// incoming screen is open.
				case 2003:
					onCallEnd(null);
					break;
				case 2004:
					onCallEnd(null);
					break;
				case 2005:
					try{
						
						if(IncomingCallActivity.instance!=null){
							IncomingCallActivity.instance.finish();
							SettingsPreferenceActivity.getInstance().close();
						}
					}catch(Exception e){

					}
					onCallEnd(null);
					break;
				case 2007:
					onCallEnd(null);
					break;
				// Status 2008 routes the volume keys to the voice call stream and starts the call
				// timer from zero. Status 2009 only changes the stream.
				case 2008:
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					startCallTimer();
					break;
				case 2009:
					
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					break;
				// A primary reconnect starts only while idle, with no primary reconnect pending
				// and an active connected network. It turns off the SIP connection, marks the app
				// busy, shows a progress dialog that cannot be cancelled, and sends the opcode; an
				// OpcodeListener callback later dismisses the dialog. Without a network only a
				// toast appears and the flag stays false, so a later 2018 can try again.
				case 2018:
					if(SipEngine.getInstance().sipListener.isInCall()==false && !reconnectingPrimary) {
						final ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
						final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
						if (ni != null && ni.isConnected() && ni.isAvailable()) {
							SipConfig.connectionEnabled=false;
							AppConfig.busy=true;
							reconnectingPrimary = true;
							progressDialog = new ProgressDialog(MainActivity.this);
							progressDialog.setTitle("Loading");
							progressDialog.setCancelable(false);
							progressDialog.setMessage("Please wait loading...");
							progressDialog.show();						
							SipEngine.getInstance().sendOpcode(opcode);
						} else {
							Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
						}

					}

					break;
				// This mirrors 2018 but uses its own flag, so a 2019 reconnect can start while a
				// 2018 one is still pending, and the second progress dialog replaces the reference
				// to the first.
				case 2019:
					if(SipEngine.getInstance().sipListener.isInCall()==false && !reconnectingSecondary) {
						final ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
						final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
						if (ni != null && ni.isConnected() && ni.isAvailable()) {
							SipConfig.connectionEnabled=false;
							AppConfig.busy=true;
							reconnectingSecondary = true;
							progressDialog = new ProgressDialog(MainActivity.this);
							progressDialog.setTitle("Loading");
							progressDialog.setCancelable(false);
							progressDialog.setMessage("Please wait loading...");
							progressDialog.show();
							SipEngine.getInstance().sendOpcode(opcode);
						} else {
							Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
						}
					}					
					break;
				// Status 2017 shows a notice that only closes. Status 2016 sends the user back to
				// the start screen once OK is pressed.
				case 2017:
						showMessageDialog("Call Limit Exceed!",false);					
					break;
				case 2016:
					showMessageDialog("Please Contact Administrator",true);
					break;
				default:
					break;

				}
			}catch (Exception e){
			}
		}
	
	};
	
	/**
	 * A null status, or the literal text "null", leaves the view unchanged. When idle the text is
	 * drawn black, so a colour set during a call does not carry over.
	 */
	private void updateStatus(final String status) {
		if (status == null || status.equals("null")) {
			return;
		}
		
		if(SipEngine.getInstance().sipListener.isInCall()==true) {
			if(status=="Connected"){
				statusView.setTextColor(Color.parseColor("green"));
				statusView.setText(status);
			}
			if(status!="Registered") {
				statusView.setText(status);
				return;
			}					
		} else if(!SipEngine.getInstance().sipListener.isInCall()) {
			statusView.setText(status);
			statusView.setTextColor(Color.parseColor("black"));
		}
	}

	private void clearDialedNumber() {
		dialedNumberField.setText("");
	}
	/**
	 * The balance is fetched in the background and written to whichever activity instance is
	 * current when the fetch completes.
	 */
	private static void loadBalance() {
		new BalanceLoader().execute();		
	}

	/**
	 * doInBackground calls fetchBalance off the UI thread, and onPostExecute writes the result on
	 * the UI thread. The class is static, so it holds no reference to an activity and finds the
	 * balance view through instance. A failure such as a missing view is printed, not thrown.
	 */
	static final class BalanceLoader extends AsyncTask<String, Double, String> {
		@Override
		protected String doInBackground(String... args) {
			
			return NetworkUtils.fetchBalance();
		}

		@Override
		protected void onPostExecute(final String balance) {			
			try {	
				
				TextView balanceText = instance.findViewById(R.id.balance);										
				balanceText.setText(balance);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	final CharSequence[] optimizationOptions = {
			"No Optimzation", "Optimization 1", "Optimization 2" };

	/**
	 * onCallClick sets inCall to true and onCallEnd sets it to false. It chooses between local
	 * entry and DTMF in pressDialKey, and it gates the options menu.
	 */
	boolean inCall = false, keypadVisible = false, speakerOn = false,
			muted = false;

	/**
	 * onCreate captures this value before setContentView. onCallEnd and the exit path restore it,
	 * so the volume keys return to their stream from before the call.
	 */
	int previousVolumeStream;
	boolean menuItemVisible = false;
	String initialPhoneNumber, logoText = null, balanceUrl = null;
	TableLayout dtmfTable;

	
	/**
	 * The number from a call-log pick or a scan replaces the field text. Contact picks and call
	 * results are handled in the branches below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent results) {			
		if (requestCode == requestCallLog && resultCode == Activity.RESULT_OK) {
			String phoneNumber = results.getStringExtra("result");			
			dialedNumberField.setText(phoneNumber);
		}
		if (requestCode == requestScan && resultCode == Activity.RESULT_OK) {
			String scanResult = results.getStringExtra("result");			
			dialedNumberField.setText(scanResult);
		}
		// A pick with null results falls through to the call checks below. For a contact with
		// HAS_PHONE_NUMBER "1", every matching phone row overwrites the field, so the last row
		// returned wins.
		if (requestCode == requestPickContact && results != null) {
			if (resultCode == Activity.RESULT_OK) {
					clearDialedNumber();
					
					Uri contactData = results.getData();
					Cursor c = getContentResolver().query(contactData, null,
							null, null, null);
					if (c != null && c.moveToFirst()) {
						String id = c
								.getString(c
										.getColumnIndex(ContactsContract.Contacts._ID));

						String hasPhone = c
								.getString(c
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						boolean hasPhoneNumber = (Boolean.parseBoolean(hasPhone
								.equalsIgnoreCase("1") ? "true" : "false"));

						if (hasPhoneNumber) {
							Cursor phones = getContentResolver().query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone._ID
											+ " = ?", new String[] { id }, null);

							while (phones.moveToNext()) {
								// Every run of characters that are not letters or digits is
								// removed, so "+1 (555) 010-0199" becomes "15550100199".
								String number = phones
										.getString(phones
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(
														"[^a-zA-Z0-9]+", "");
								dialedNumberField.setText(number);
							}
							phones.close();
						}
					}					
					if (c != null) {
						c.close();
					}
			}
			// The return stops a contact-pick result from reaching the call branches, even when
			// the pick was cancelled.
			return;
		}
		// An OK result on requestCall re-invites the call, clears the field and shows the end-call
		// button. A cancelled result puts the call on hold. A requestAddContact result disconnects
		// the stack and starts a new session.
		if (requestCode == requestCall && Activity.RESULT_OK == resultCode) {
			SipEngine.getInstance().sipListener.reinvite();
			clearDialedNumber();			
			onCallStatus(null);
		} else if (requestCode == requestCall && resultCode == Activity.RESULT_CANCELED) {
			SipEngine.getInstance().sipListener.hold();
		} else if (requestCode == requestAddContact) {
			SipEngine.getSipStack().disconnect();
			SipEngine.getInstance().startSession();
		}

	}

	/**
	 * Back is handled only when no call is up; during a call the press is consumed and nothing
	 * happens. Confirming signs out: it disconnects the stack, restores the volume stream,
	 * releases call media, and then shuts down on a worker thread.
	 */
	@Override
	public void onBackPressed() {
		if(SipEngine.getInstance().sipListener.isInCall()==false) {
			new AlertDialog.Builder(this)
					.setTitle("Exit")
					.setMessage("Do you want to Exit ?")
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1){
							SipEngine.getSipStack().disconnect();
							final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
							progressDialog.setMessage("Please wait Signing out...");
							progressDialog.show();
							setVolumeControlStream(previousVolumeStream);
							CallMediaManager.release();
							new Thread() {
								public void run() {
									try{
										SipEngine.getInstance().stopForeground(true);										
										// Every phone_book row is marked offline. Errors here are
										// swallowed so the shutdown steps below still run.
										ContentValues cv = new ContentValues();
										cv.put("status", "offline");
										database.openDatabase();
										database.updateRows("phone_book", cv, null, null);
										database.helper.close();
									}catch (Exception e){

									}
									// After a two-second pause the session and SIP service stop,
									// the dialog closes, the task finishes, and the process is
									// killed.
									try {										
										Thread.sleep(2000);
										SipEngine.getInstance().stopSession();
										MainActivity.this.stopService(AppConfig.sipServiceIntent);
										progressDialog.dismiss();
										MainActivity.this.finish();
										MainActivity.this.finishAffinity();
										android.os.Process.killProcess(android.os.Process.myPid());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}.start();
							
						}
					}).create().show();
		}

	}
	/**
	 * The button toggles Bluetooth SCO audio and its icon. If an AudioManager call throws, the
	 * error is ignored and bluetoothOn keeps its old value.
	 */
	public void onBluetooth(View v) {
		ImageButton bluetoothBtn=findViewById(R.id.call_bluetooth);
					
			try{
				if(!bluetoothOn){
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
					bluetoothOn=true;
					bluetoothBtn.setImageResource(R.drawable.ic_bluetooth_on);
				}else{
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
					bluetoothOn=false;
					bluetoothBtn.setImageResource(R.drawable.ic_bluetooth);
				}
			}catch(Exception e){
				
			}
		}		

	/**
	 * No call is placed while the status text equals the text for 403, 1001 or 2018.
	 */
	public void onCallClick(View v) {		
		if(statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusText(403)) || statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusText(1001)) ||statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusText(2018))){
			return;
		}
		speakerOn = false;
		muted = false;

		String dialedNumber = "";
		dialedNumber = dialedNumberField.getText().toString();
		// With an empty field, the newest contacts_log row's number is loaded into the field and
		// the method returns; a second press then places the call.
		if ("".equals(dialedNumber)) {
			database.query = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
			database.openDatabase();
			Cursor dataCursor   = database.rawQuery(database.query);
			if (dataCursor != null) {
				//check to see,row is present 
				if(dataCursor.moveToFirst()){
					try{
						String entry = dataCursor.getString(dataCursor.getColumnIndex("contact_id"));
						dialedNumberField.setText(entry);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				dataCursor.close();
		}
			database.helper.close();
			return;
		}

		// If users havent granted the required permissions then request them
		if (!NetworkUtils.requestPermissions(MainActivity.appContext, instance)) {

			return;
		}
		String contactName = null;
		if ("".equals(dialedNumber)) {
			return;
		}
		// inCall is set before the lookup and logging, so from here keypad presses go to
		// pressDialKey's DTMF path.
		inCall = true;
		if (!dialedNumber.equals("false") || dialedNumber.length() > 0) {
			Cursor contacts = getApplicationContext().getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dialedNumber)),
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME},null,null,null);									
			if (contacts != null) {
				if (contacts.moveToFirst()) {
					contactName = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
				if (contacts != null && !contacts.isClosed()) {
					contacts.close();
				}
				if (contactName == null) {
					contactName = "Unknown";
				}				
			}

			// Whitespace is stripped before logging and dialing, so "555 0100" is stored and
			// called as "5550100". The contact lookup above uses the text before stripping.
			dialedNumber = dialedNumber.replaceAll("\\s", "");
			try {																
					// getCallCount returns -1 for a number with no row, which inserts a count of
					// "1". Otherwise the old row is deleted and a new one is inserted with the
					// count plus one, for example 3 becomes "4". Because the new row gets the
					// highest _id, the empty-field recall above picks it. sqlEscapeString quotes
					// the number inside the delete clause.
					int callCount=database.getCallCount(dialedNumber,"1",hostName);
					if(callCount == -1){					
						 database.insertContactLog(dialedNumber, "1", "1", contactName, hostName, "00.00");
					}else{
						database.openDatabase();
						database.deleteRows("contacts_log", "contact_id="+DatabaseUtils.sqlEscapeString(dialedNumber));
						database.helper.close();
						database.insertContactLog(dialedNumber, "1", String.valueOf(callCount+1), contactName, hostName, "00.00");
					}													
			} catch (Exception e) {
				e.printStackTrace();
			}								
		}

		// A contact not found in the address book is shown with the app name instead of "Unknown";
		// the call log above still stores "Unknown".
		if ( contactName.equals("Unknown") ) {
			contactName = getResources().getString(R.string.app_name);
		}

		// The in-call layout replaces the dialer views, so statusView, dtmfTable and callTimer are
		// bound again here. Views found before this point belong to the old layout.
		setContentView(R.layout.activity_aftercall);
		ImageView callerImageView = findViewById(R.id.caller_imageview);
		Bitmap contactPhoto = loadContactPhoto(dialedNumber);
		callerImageView.setImageBitmap(contactPhoto);		
		statusView = findViewById(R.id.statusMsg);
		
		dtmfTable = findViewById(R.id.dtmf_Num_layout);	
		
		TextView dialedNumberView = findViewById(R.id.phno);
		// The number is drawn on a second line under the name, centred, at 60% size and in white.
		Spannable numberText = new SpannableString(dialedNumber);		
		
		numberText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		numberText.setSpan(new RelativeSizeSpan(0.6f), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		numberText.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dialedNumberView.setText(TextUtils.concat(contactName, "\n" , numberText));		 
		callTimer = findViewById(R.id.callTimer);
		SipEngine.getInstance().sipListener.makeCall(dialedNumber);
	}

	/**
	 * The contact's PHOTO_URI is looked up through PhoneLookup for the dialed number. The default
	 * unknown drawable is returned when no contact matches, when it has no photo, or when loading
	 * the image fails. The cursor is closed in the finally block.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap loadContactPhoto(String dialedNumber) {
			ContentResolver contacts = getContentResolver();
			String[] projection = { ContactsContract.Contacts.PHOTO_URI };
			Cursor cursor = contacts.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	                Uri.encode(dialedNumber)),projection, null, null, null);
			try{
				if(cursor.moveToFirst()){
					String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
					if(photoUri!=null && !photoUri.equals("")){
						try{
							Uri uri = Uri.parse(photoUri);
							return MediaStore.Images.Media.getBitmap(contacts, uri);
						}catch(Exception e){

						}
					}
				}
			}finally{
				cursor.close();
			}
			return BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
	}
	public void onCallConf(View v) {

	}

	/**
	 * Steps in order: close the booster dialog, clear inCall, stop ProximityService, restore the
	 * volume stream, end the call on a worker thread, restore the dialer layout and reload the
	 * balance. Bluetooth SCO is then turned off.
	 */
	public void onCallEnd(View v) {		
		onSettingsPad(null);
		inCall = false;
		Context context = MainActivity.appContext;
		context.stopService(new Intent(context,ProximityService.class));
		setVolumeControlStream(previousVolumeStream);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// endCall runs on its own thread, and an error from it is only printed.
					SipEngine.getInstance().sipListener.endCall();
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
		}).start();
		
		setContentView(R.layout.activity_main);		
		loadBalance();
		if(bluetoothOn){
			bluetoothOn=false;
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		// onCreate is called directly to rebind the views of the restored activity_main layout and
		// start the session again. It registers the status receiver again, so it is unregistered first.
		unregisterReceiver(statusReceiver);
		onCreate(new Bundle());
	}

	/**
	 * The screen opens only once permissions are granted; the number chosen there comes back
	 * through the requestCallLog branch of onActivityResult.
	 */
	public void onCallHistoryClick(View v) {
		// If users havent granted permission for contacts then request
		// permission//	
		if (!NetworkUtils.requestPermissions(MainActivity.appContext, instance)) {
			return;
		}
		startActivityForResult(new Intent(this, ListCallLogs.class),requestCallLog);

	}

	public void onCallHold(View v) {
	}

	/**
	 * ADJUST_SAME leaves the music volume unchanged and only brings up the system volume panel.
	 * The speakerphone and its icon then toggle together with speakerOn.
	 */
	public void onCallLoud(View v) {
		
		ImageButton speaker;
		speaker = findViewById(R.id.call_loud);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		if (!speakerOn) {
			speakerOn = true;
			audioManager.setSpeakerphoneOn(true);
			speaker.setImageResource(R.drawable.speakerloud);
		}else{
			speakerOn = false;
			audioManager.setSpeakerphoneOn(false);
			speaker.setImageResource(R.drawable.speaker);
		}

	}

	/**
	 * MediaControl.muted follows the local muted flag, so silence is sent while the button shows
	 * muted.
	 */
	public void onCallmute(View v) {
		
		ImageButton muteButton;
		muteButton = findViewById(R.id.call_mute);
		if (!muted) {
			MediaControl.muted = true;		
			muted = true;
			muteButton.setImageResource(R.drawable.muted);
		} else {
			MediaControl.muted = false;
			muted = false;
			muteButton.setImageResource(R.drawable.mutee);
		}
		
	}

	/**
	 * The picker is limited to phone-number entries and opens only when permissions are already
	 * granted.
	 */
	public void onContactClick(View arg0) {
		// If users havent granted the required permissions then request them
		if (NetworkUtils.requestPermissions(MainActivity.appContext, instance)) {
			Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(pickContactIntent, requestPickContact);
		}
	}

	MainActivity selfActivity = null;
	/**
	 * The insert screen is prefilled with the field's number and asked to finish once saved. It is
	 * started through selfActivity, which onCreate sets to this activity.
	 */
	public void onContactadd(View arg0) {		
		String phone = null;
		phone = dialedNumberField.getText().toString();

		Intent insertIntent = new Intent(
		Intent.ACTION_INSERT);
		// assign values
		insertIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		insertIntent.putExtra("finishActivityOnSaveCompleted",
		true);
		insertIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		selfActivity.startActivityForResult(insertIntent, requestPickContact);
	}

	/**
	 * This runs both when the activity is created and again from onCallEnd.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		previousVolumeStream = getVolumeControlStream();
		super.onCreate(savedInstanceState);
		// On API 33 and later the receiver is registered as not exported, so apps other than this
		// one cannot deliver to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(statusReceiver, new IntentFilter(AppConfig.mainAction), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(statusReceiver, new IntentFilter(AppConfig.mainAction));
		}
		MainActivity.instance=this;
		StartActivity.appContext=getApplicationContext();
		setContentView(R.layout.activity_main);		
		balanceView = findViewById(R.id.balance);
		database = new CallLogStore(this);
		// permitAll removes StrictMode's disk and network checks on the main thread, where this
		// screen runs database queries such as the call-log updates.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);					
			
		selfActivity = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String  footerMessage = prefs.getString(AppConfig.footerTextKey,null);	
		
		// The launch screen is finished once this screen is up. The call repeats each time
		// onCallEnd runs onCreate again.
		StartActivity.instance.finish();
		
		hostName=prefs.getString(AppConfig.hostKey,null);
		balanceUrl=prefs.getString(AppConfig.balanceUrlKey,null);
		autoLogin=prefs.getBoolean(AppConfig.autoLoginKey,false);
		// Read again with "" as the default, so the call log never gets a null host.
		hostName=prefs.getString(AppConfig.hostKey,"");
		
		autoCallEnabled=prefs.getBoolean(AppConfig.semiPlatinumKey,false);
		// userPhone and opcode are both read from the same opcodeKey preference.
		userPhone=prefs.getString(AppConfig.opcodeKey,null);
		logoText=prefs.getString(AppConfig.headerTextKey,null);
		menuItemVisible = prefs.getBoolean(AppConfig.settingsKey,false);	
		opcode=prefs.getString(AppConfig.opcodeKey,null);
		footerView = findViewById(R.id.footer);
		footerTextView = findViewById(R.id.footer_txt);
		footerTextView.setSelected(true);
		// The action bar's built-in title, logo and home icon are hidden, and actionbar_layout
		// fills the whole bar. Its logo button shows the header text preference when that text is
		// set.
		ActionBar actBar = getActionBar();
		actBar.setDisplayHomeAsUpEnabled(false);
		actBar.setDisplayShowHomeEnabled(false);
		actBar.setDisplayShowTitleEnabled(false);
		actBar.setDisplayUseLogoEnabled(false);
		actBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);														
		actBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_bg));
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View v = inflater.inflate(R.layout.actionbar_layout, null);
		Button title =  v.findViewById(R.id.logo1);																
		if(logoText!=null)
			title.setText(logoText);																														
		actBar.setCustomView(v, lp);		
		// onCallEnd runs onCreate again, so the previous generator is released first.
		if (toneGenerator != null) {
			toneGenerator.release();
		}
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 0);
		appContext = getApplicationContext();
		CallMediaManager.init();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		beforeDialRow = findViewById(R.id.beforeDialRow);
		afterDialRow = findViewById(R.id.afterDialRow);
		callTimer = findViewById(R.id.callTimer);

		LinearLayout numZero = findViewById(R.id.num_zero);
		ImageButton backDelete = findViewById(R.id.backDelete);
		dialedNumberField = findViewById(R.id.dailedNumber);
		// The "PhoneNumber" extra from the starting intent prefills the field; without it the
		// field is set to null, which shows as empty.
		initialPhoneNumber = getIntent().getStringExtra("PhoneNumber");		
		dialedNumberField.setText(initialPhoneNumber);
		statusView = findViewById(R.id.statusMsg);

		try {			
			// The footer shows the stored message unless it is missing or the literal "null". The
			// SIP session is started next, and any exception from either step is ignored.
			if (footerMessage!=null && !footerMessage.equals("null")) {
					footerTextView.setVisibility(View.VISIBLE);
					footerTextView.setText(footerMessage);
			 	}else{
					footerTextView.setText("");
				}
			SipEngine.getInstance().startSession();			
		} catch (Exception e) {
		}
		// With the cursor at 0 and no selection, nothing is deleted. A collapsed cursor deletes
		// the character before it: "1234" with the cursor at 2 becomes "134" with the cursor at 1.
		// A selection removes the selected range and leaves the cursor at its start.
		backDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    /* get the selection start and selection end */
				selectionStart = dialedNumberField.getSelectionStart();
				selectionEnd = dialedNumberField.getSelectionEnd();
				/* holds the dialed number */
				textBeforeDelete = dialedNumberField.getText().toString();				
				String remainingNumber = textBeforeDelete;
				if (selectionStart != 0 || selectionEnd != 0) {
					if (selectionStart == selectionEnd && selectionStart > 0) {
						/* assign the number before the cursor to a String */				  
						String beforeCursor = textBeforeDelete.substring(0, selectionStart);
						/* assign the number after the cursor to a String */
						String afterCursor = textBeforeDelete.substring(selectionStart,textBeforeDelete.getBytes().length);
						remainingNumber=beforeCursor.substring(0,beforeCursor.getBytes().length-1)+afterCursor;
						selectionStart--;
					} else if ((selectionStart != selectionEnd)) {						
						remainingNumber=textBeforeDelete.substring(0,selectionStart)+textBeforeDelete.substring(selectionEnd,textBeforeDelete.getBytes().length);
					}
				}
				dialedNumberField.setText(remainingNumber);
				dialedNumberField.setSelection(selectionStart);
			}
		});
		
		
		// Long press on zero enters a plus
		numZero.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				pressDialKey("+");
				return true;
			}
		});
		// Delete All characters on long press
		backDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clearDialedNumber();
				return true;
			}
		});
		
	}

	/**
	 * The first menu item is shown only when the settingsKey preference is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		if (menuItemVisible) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}		
		return true;
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered; that exception is ignored so
	 * super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {	
		try {
			unregisterReceiver(this.statusReceiver);
		} catch (Exception e) {			
		}		
		super.onDestroy();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items do nothing during a call, and the method returns true in both cases.
		if (!inCall) {
			switch (item.getItemId()) {
			case R.id.action_settings:
				Intent serverIntent = new Intent(this, SettingsPreferenceActivity.class);				
				startActivity(serverIntent);
				break;
			case R.id.action_signout:		
				// These resets are written before the dialog appears. Even when the user answers
				// No, auto-login stays off, the host and outbound host are blank, and the ports
				// become 5060 and 345.
				final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putBoolean(AppConfig.autoLoginKey, false);
				editor.putString(AppConfig.portPrefKey, "5060");
				editor.putString(AppConfig.hostKey, "");
				editor.putString(AppConfig.outboundHostKey, "");
				editor.putString(AppConfig.outboundPortKey, "345");
				editor.commit();
				editor.apply();
				new AlertDialog.Builder(this)
				.setTitle("Reset Username/Password")
				.setMessage("Do you want to Reset?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0,
									int arg1) {
								// Yes also stops the session and SIP service, then returns to
								// StartActivity.
								final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
								editor.putBoolean(AppConfig.autoLoginKey, false);
								editor.commit();
								editor.apply();
								SipConfig.connectionEnabled = false;
								SipEngine.getInstance().stopSession();
								MainActivity.this.stopService(AppConfig.sipServiceIntent);
								MainActivity.this.finish();
								Intent i = new Intent(MainActivity.this, StartActivity.class);
								startActivity(i);
							}
						}).create().show();
				break;
			case R.id.action_menu_policy:
				Intent privacyPolicy = new Intent(this, privacy_policy.class);
				startActivity(privacyPolicy);
				break;
			default:
				break;
			}
		}
		return true;
	}
	/**
	 * Only request code 106 is handled. The map starts with all three permissions granted, so one
	 * missing from the result counts as granted. An empty grantResults, as when the request is
	 * cancelled, does nothing.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 106) {

			Map<String, Integer> perms = new HashMap<>();
			// Initialize the map with the three permissions
			perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

			// Check for the three permissions
			if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						perms.put(permissions[i], grantResults[i]);
					}
				if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.READ_PHONE_STATE)
						== PackageManager.PERMISSION_GRANTED) {
				} else {

					// When a rationale can be shown for any of the three, OK requests them again
					// and Cancel does nothing. Otherwise a toast tells the user to enable them in
					// settings.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
						//Show Information about why you need the permission
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// ask for the permissions again
										NetworkUtils.requestPermissions(appContext, instance);
										break;
								}
							}
						};
						new AlertDialog.Builder(this)
								.setMessage("Contacts,Audio,PhoneState Permission required for this app")
								.setPositiveButton("OK", listener)
								.setNegativeButton("Cancel", listener)
								.create()
								.show();
					}else{
						Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Each resume checks permissions and refreshes the balance. For resumeFlag "2", it shows the
	 * in-call rows, puts the remote user into the field and restarts the call timer from zero.
	 */
	@Override
	protected void onResume() {
		NetworkUtils.requestPermissions(appContext, instance);
		loadBalance();
		if (resumeFlag.equals("2")) {
			 updateStatus("connected");
			beforeDialRow.setVisibility(View.GONE);
			afterDialRow.setVisibility(View.VISIBLE);
			clearDialedNumber();
			dialedNumberField.setText(SipCallHandler.remoteUser);
			onCallStatus(null);
			startCallTimer();
		}
		resumeFlag = "1";
		super.onResume();
	}


	/**
	 * A null view means close any open booster dialog, which is how onCallEnd uses it. Otherwise
	 * the volume booster dialog is built from stored preferences and shown.
	 */
	public void onSettingsPad(View v) {
		if(v==null){
			if (dialog!=null)
				dialog.dismiss();
			return;
		}
		dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.volume_booster_dialog,
				(ViewGroup) findViewById(R.id.vol_booster_layout));
		dialog.setTitle("Volume Booster");
		dialog.setContentView(layout);

		CheckBox chkbox_MicBooster = null;
		CheckBox checkbox_SpkBooster = null;
		SeekBar seek_vol = null;
		SeekBar seek_SpkVol=null;
		chkbox_MicBooster = dialog.findViewById(R.id.checkbox_MicBooster);
		checkbox_SpkBooster = dialog.findViewById(R.id.checkbox_SpkBooster);
		seek_vol = dialog.findViewById(R.id.seek_volume);
		seek_SpkVol=dialog.findViewById(R.id.seek_spk_volume);
		// The slider positions are stored as strings and parsed here, with "100" as the default
		// when no value is stored.
		seek_vol.setProgress(Integer.parseInt(prefs.getString(AppConfig.micVolumeKey, "100")));
		seek_SpkVol.setProgress(Integer.parseInt(prefs.getString(AppConfig.spkVolumeKey, "100")));
		// Each booster checkbox is checked, and its slider enabled, only when both the AppConfig
		// flag and its saved preference are true.
		if(AppConfig.volBoosterEnabled && prefs.getBoolean(AppConfig.volBoosterKey, false)){
			seek_vol.setEnabled(true);
			chkbox_MicBooster.setChecked(true);
		} else {
			seek_vol.setEnabled(false);
			chkbox_MicBooster.setChecked(false);
		}
		if(AppConfig.spkBoosterEnabled && prefs.getBoolean(AppConfig.spkBoosterKey, false)){
			checkbox_SpkBooster.setChecked(true);
			seek_SpkVol.setEnabled(true);
		} else {
			checkbox_SpkBooster.setChecked(false);
			seek_SpkVol.setEnabled(false);
		}
		// Each listener keeps its own editor and finds its views in the dialog when it is created.
		// A click sets the AppConfig flag, enables or disables the slider, and saves the
		// preference.
		chkbox_MicBooster.setOnClickListener(new View.OnClickListener() {			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
			CheckBox checkbox_MicBooster = dialog.findViewById(R.id.checkbox_MicBooster);
			SeekBar seek_vol = dialog.findViewById(R.id.seek_volume);
			boolean isChecked=true;
			@Override
			public void onClick(View v) {				
				isChecked = checkbox_MicBooster.isChecked();
				AppConfig.volBoosterEnabled = isChecked;
				seek_vol.setEnabled(isChecked);
				editor.putBoolean(AppConfig.volBoosterKey, isChecked);
				editor.commit();
				editor.apply();
			}
		});
		checkbox_SpkBooster.setOnClickListener(new View.OnClickListener() {			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
			CheckBox checkbox_SpkBooster = dialog.findViewById(R.id.checkbox_SpkBooster);
			SeekBar seek_SpkVol = dialog.findViewById(R.id.seek_spk_volume);
			boolean isChecked=true;
			@Override
			public void onClick(View v) {				
				isChecked = checkbox_SpkBooster.isChecked();
				AppConfig.spkBoosterEnabled = isChecked;
				seek_SpkVol.setEnabled(isChecked);
				editor.putBoolean(AppConfig.spkBoosterKey, isChecked);
				editor.commit();
				editor.apply();
			}
		});
		seek_vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The gain is progress divided by 1000, plus 1. A progress of 100 gives a mic gain
				// of 1.1, and 500 gives 1.5.
				double d=(double)seekBar.getProgress()/(double)1000;
				AppConfig.micGain=d+1;								
				editor.putString(AppConfig.micVolumeKey, String.valueOf(seekBar.getProgress()));
				editor.commit();
				editor.apply();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// The gain is updated live while dragging, but only saved when the touch ends.
				double d=(double)progress/(double)1000;
				AppConfig.micGain=d+1;
			}
		});
		seek_SpkVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// This uses the same mapping as the mic slider: progress 250 gives a speaker gain
				// of 1.25.
				double d=(double)seekBar.getProgress()/(double)1000;
				AppConfig.spkGain=d+1;								
				editor.putString(AppConfig.spkVolumeKey, String.valueOf(seekBar.getProgress()));
				editor.commit();
				editor.apply();
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				double d=(double)progress/(double)1000;
				AppConfig.spkGain=d+1;
			}
		});	
		dialog.show();
	}
	/**
	 * dtmfTable is bound in onCallClick, so this works on the in-call layout. Showing slides the
	 * table up from its own height over 500 ms. Hiding slides it down and sets it INVISIBLE, which
	 * keeps its space in the layout.
	 */
	public void showKeypadClick(View v) {
		ImageButton showkeypad = null;
		showkeypad = findViewById(R.id.show_dtmf);
		TranslateAnimation animate;
		
		if (!keypadVisible) {			
			dtmfTable.setVisibility(View.VISIBLE);
			animate = new TranslateAnimation(0, 0, dtmfTable.getHeight(),0);
			animate.setDuration(500);
			dtmfTable.startAnimation(animate);
			keypadVisible = true;			
			showkeypad.setImageResource(R.drawable.keypadiconon);
		} else {
			animate = new TranslateAnimation(0, 0, 0, dtmfTable.getHeight());
	        animate.setDuration(500);

	        dtmfTable.startAnimation(animate);
			dtmfTable.setVisibility(View.INVISIBLE);
			keypadVisible = false;
			showkeypad.setImageResource(R.drawable.keypadicon);
		}
	}
	@Override
	public void onServerResponse(e resp)
	{
		// The five strings are read on the calling thread; the preference writes and session
		// restart below run on the UI thread.
		final String out = resp.e("out").e();
		final String bal = resp.e("bal").e();
		final String si = resp.e("si").e();
		final String hd = resp.e("hd").e();
		final String ft = resp.e("ft").e();
		runOnUiThread(new Runnable() {
			@Override
        	public void run() {				
				try{					
					final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext).edit();
					if(si.indexOf(":") != -1){
						try{
							editor.putString(AppConfig.portPrefKey, si.split(":")[1]);
							editor.putString(AppConfig.hostKey, si.split(":")[0]);
						}catch(Exception e){
						}
					}else{
						editor.putString(AppConfig.hostKey, si);
					}
					if(out.indexOf(":") != -1){
						try{
							editor.putString(AppConfig.outboundHostKey, out.split(":")[0]);
							editor.putString(AppConfig.outboundPortKey, out.split(":")[1]);
						}catch(Exception e){
						}
					}else{
						editor.putString(AppConfig.outboundHostKey, out);
					}
					editor.putString(AppConfig.footerTextKey, ft);
					editor.putString(AppConfig.headerTextKey, hd);					
					editor.putString(AppConfig.balanceUrlKey, bal);
					// The current opcode is saved together with the returned footer, header and
					// balance URL.
					editor.putString(AppConfig.opcodeKey, opcode);
					editor.commit();
					editor.apply();				
					// When si is present, the reconnect flags are cleared, the saved settings are
					// applied, and a new session is started; a failure to start is ignored.
					if(si != null){
						reconnectingPrimary = false;
						reconnectingSecondary = false;
						AppConfig.busy=true;	
						SettingsPreferenceActivity.applySettings(MainActivity.appContext);
						try{
							SipEngine.getInstance().startSession();
						}catch(Exception e){

						}
					}
					
					// On success the dismiss is posted through StartActivity.instance. On an
					// exception it is posted through this activity, and the error is printed.
					if ( instance.progressDialog != null ) {
						StartActivity.instance.runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								instance.progressDialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					if ( instance.progressDialog != null ) {
						instance.runOnUiThread(new Runnable()
						{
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
  	
  	/**
  	 * Closes the progress dialog and shows a toast. The reconnecting flags are cleared, so a later
  	 * reconnect can try again.
  	 */
  	@Override
	public void onConnectionTimeout() {
	instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
			// The dismiss is posted as a second runnable, so it runs after the flags are cleared
			// and the toast is shown.
			if ( instance.progressDialog != null ) {
				instance.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						instance.progressDialog.dismiss();
					}
				});
				}
				reconnectingPrimary = false;
				reconnectingSecondary = false;
				Toast.makeText(appContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
			}
		});
	}	
	/**
	 * This works like onConnectionTimeout with a different toast: the dialog closes and both
	 * reconnect flags are cleared, so a later 2018 or 2019 status can try again.
	 */
	@Override
	public void onInvalidOpcode() {
		instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
			if ( instance.progressDialog != null ) {
				instance.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						instance.progressDialog.dismiss();
					}
				});
				}
				reconnectingPrimary = false;
				reconnectingSecondary = false;
				Toast.makeText(appContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
			}
		});
		
	}

}
