/*
 * Runs the main screen: start and stop buttons launch or stop SixaxisService, a pair dialog hands
 * a typed master address to SixaxisPair, and a text area shows messages along with the local
 * Bluetooth address. Messages wait in the application's shared queue, and a handler loop drains
 * them on the UI thread every 16 ms between onResume and onPause. Three broadcast receivers,
 * registered in onCreate and unregistered in onDestroy, refresh the buttons and the address text
 * and show dialogs when state, address or success intents arrive. Button state follows the
 * application's driver-running flag, and the address text follows the "bluetooth_address"
 * preference.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SixaxisActivity extends Activity implements View.OnClickListener {

	private static final int REQUEST_DISABLE_BT = 1;
	/**
	 * A pairing helper is created only after a valid address is confirmed in the pair dialog; any
	 * earlier instance is destroyed before it is replaced, and the current one is destroyed in
	 * onDestroy.
	 */
	private SixaxisPair mSixaxisPair = null;
	
	/**
	 * The cast assumes the application object is a SixaxisApplication; any other Application class
	 * makes it throw ClassCastException.
	 */
	private SixaxisApplication getSixaxisApplication() {
		return (SixaxisApplication)getApplicationContext();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout);
		
		Button start = (Button) findViewById(R.id.start);
		start.setOnClickListener(this);
		
		Button stop = (Button) findViewById(R.id.stop);
		stop.setOnClickListener(this);
		
		Button input = (Button) findViewById(R.id.input);
		input.setOnClickListener(this);
		
		// Below API level 12 the pair button is hidden and gets no listener, so pairing can only
		// start on newer releases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			Button pair = (Button) findViewById(R.id.pair);
			pair.setVisibility(View.GONE);
		} else { 
			Button pair = (Button) findViewById(R.id.pair);
			pair.setOnClickListener(this);
		}
		
		TextView helpText = (TextView) findViewById(R.id.output);
		helpText.setText("Quick Start:\n" +
				"- Pair controllers via USB using supplied utility\n" + 
				"- Use 'start' and 'stop' to toggle driver\n" +
				"- Press power button on controllers to activate\n" +
				"- Check 'help' menu for detailed instructions\n\n");
		
		// Both calls read current state, the preference and the application's flag, so the screen
		// is right at launch before any broadcast arrives.
		updateBluetoothAddressText();
		updateButtonState();
		
		// With false, preference defaults from R.xml.prefs are written only the first time, so
		// values that are already saved stay.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
		
		// The receivers stay registered from here until onDestroy, so they also fire while the
		// activity is paused, and onDestroy must unregister each of them.
		registerReceiver(stateChangeHandler, new IntentFilter("com.norlanor.sixaxiscompatibilitychecker.state"));
		registerReceiver(devAddressHandler, new IntentFilter("com.norlanor.sixaxiscompatibilitychecker.address"));
		registerReceiver(successHandler, new IntentFilter("com.norlanor.sixaxiscompatibilitychecker.success"));
		new AlertDialog.Builder(this)
			.setTitle("Important")
			.setMessage("This app will check your device for compatibility. If compatible, your phone's bluetooth address will appear at the bottom of the screen, and a dialog box will confirm compatibility. If you do not receive both of these, your device is currently incompatible.")
			.setPositiveButton("OK", null)
			.show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		TextView output = (TextView)findViewById(R.id.output);
		// Keeps the appended message log across recreation, such as rotation;
		// onRestoreInstanceState puts it back over the quick-start text set in onCreate.
		savedInstanceState.putCharSequence("output", output.getText());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TextView output = (TextView)findViewById(R.id.output);
		output.setText(savedInstanceState.getCharSequence("output"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops while the activity is in the background, and messages keep piling up in
		// the application's queue. The next onResume drains them and reposts the runnable, so only
		// one chain runs at a time.
		messageHandler.removeCallbacks(messageRunnable);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		 
		// Start the message runnable immediately
		messageHandler.postDelayed(messageRunnable, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(stateChangeHandler);
		unregisterReceiver(devAddressHandler);
		unregisterReceiver(successHandler);
		
		// Releases the pairing helper, if one was made, before the activity goes away.
		if (mSixaxisPair != null) {
			mSixaxisPair.destroy();
			mSixaxisPair = null;
		}
		
		stateChangeHandler = null;
		devAddressHandler = null;
		successHandler = null;
		
		// Also removes the polling callback here, so no repost outlives the activity.
		messageHandler.removeCallbacks(messageRunnable);
	}
	
	DialogInterface.OnClickListener mChangeIMEClickListener = new DialogInterface.OnClickListener() {
		// Positive opens the system input-method settings screen; negative only dismisses the
		// dialog.
		public void onClick(DialogInterface dialog, int which) {
		    switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		        	SixaxisActivity.this.startActivity(intent);
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		    }
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the about item opens a screen (the help activity), yet true is returned for every
	    // item, so any selection counts as handled.
	    switch (item.getItemId()) {
	    case R.id.about:
	    	Intent intent = new Intent(this, SixaxisHelpActivity.class);
			startActivity(intent);
	    	break;
	    }
	    return true;
	}

	public void onClick(View src) {
		switch (src.getId()) {
		case R.id.start:
			startServiceDriver();
			break;

		case R.id.stop:
			doStopService();
			break;
			
		case R.id.input:
			// Opens the system picker for choosing the active keyboard or input method.
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			im.showInputMethodPicker();
			break;
			
		case R.id.pair:
			showPairControllerDialog();
			break;
					
		default:
			break;
		}
	}

	public void showPairControllerDialog() {
		// The dialog opens prefilled with the stored address, so re-pairing needs no retyping.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String addrStr = prefs.getString("bluetooth_address", "");
	    
		AlertDialog.Builder alert = new AlertDialog.Builder(this); 

		alert.setTitle("Pair Controller"); 
		alert.setMessage("Connect a controller via USB cable to pair with your Android device. You can skip this step if you have already paired the controller using the software on your PC.\n"); 

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setText(addrStr);
		input.setGravity(Gravity.CENTER);
		alert.setView(input);

		alert.setPositiveButton("Pair", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String address = input.getText().toString().trim();
				// Trimmed text such as "00:1A:2B:3C:4D:5E" parses to six bytes; malformed or
				// all-zero input fails the check below.
				byte[] mac = SettingsUtil.getBluetoothAddress(address);
				if (SettingsUtil.isValidBluetoothAddress(mac)) {
					// Only one pairing helper is kept: the old one is destroyed before a new one
					// receives the six-byte master address.
					if (mSixaxisPair != null) {
						mSixaxisPair.destroy();
					}
					
					mSixaxisPair = new SixaxisPair(SixaxisActivity.this);
					mSixaxisPair.updateMaster(mac);
				} else {
					Toast.makeText(getApplicationContext(), "Please enter a valid bluetooth address", Toast.LENGTH_SHORT).show();
					// Reopens the dialog, prefilled again from the stored preference rather than
					// from the rejected text.
					showPairControllerDialog();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	void updateMessageWindow() {
		// The flag is read once before draining, so the scroll below runs only when something was
		// appended. Checking hasMessage before each take keeps take from waiting on an empty
		// queue, as long as this loop is the only reader.
		boolean hasMessage = getSixaxisApplication().hasMessage();
		while (getSixaxisApplication().hasMessage()) {
			String text = getSixaxisApplication().takeNextMessage();
			
			TextView output = (TextView)findViewById(R.id.output);
			output.append(text + "\n");
		}
		
		if (hasMessage) {
			final ScrollView scrollView = (ScrollView)findViewById(R.id.output_scroll);
			// The scroll is posted so it runs after the appended text is laid out, letting it
			// reach the true bottom.
			scrollView.post(new Runnable() {
		        public void run() {
		            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		        }
		    });
		}
	}
	
	private BroadcastReceiver stateChangeHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A state broadcast only re-reads the application's driver flag to enable start or
			// stop.
			updateButtonState();
		}
	};
	
	private BroadcastReceiver devAddressHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The address text is re-read from the preference, while the dialog shows the address
			// carried in the intent's "address" extra.
			updateBluetoothAddressText();
			updateButtonState();
			new AlertDialog.Builder(SixaxisActivity.this)
				.setTitle("Important")
				.setMessage("Your device appears to be supported.\n\n" +
						"To be sure, you should try connecting your controller. " + 
						"Before continuing, you must set its master address to " +
						intent.getStringExtra("address") + " using SixaxisPairTool, " + 
						"available from the website.")
				.setPositiveButton("OK", null)
				.show();
		}
	};
	
	private BroadcastReceiver successHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new AlertDialog.Builder(SixaxisActivity.this)
			.setTitle("Success")
			.setMessage("Congratulations, this device is compatible with your controller.\n\nDownload Sixaxis Controller from the Market now!")
			.setPositiveButton("OK", null)
			.show();
		}
	};
	
	/**
	 * The handler is created during construction on the main thread, so runnables posted to it run
	 * there and may touch views.
	 */
	private Handler messageHandler = new Handler();
	private Runnable messageRunnable = new Runnable() {
		public void run() {
			updateMessageWindow();
			// The runnable reposts itself every 16 ms, so messages appear about once a frame until
			// onPause or onDestroy removes the callback.
			messageHandler.postDelayed(this, 16);
		}
	};

	private void updateBluetoothAddressText() {
		TextView address = (TextView) findViewById(R.id.address);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String addrStr = prefs.getString("bluetooth_address", "");
		// Without a stored address, a prompt is shown instead.
		if (addrStr.length() > 0) {
			address.setText("Local Bluetooth Address: " + addrStr);
		} else {
			address.setText("Click start to show Local Bluetooth Address");
		}
	}

	private void updateButtonState() {
		SixaxisApplication app = (SixaxisApplication) getApplicationContext();
		Button start = (Button) findViewById(R.id.start);
		Button stop = (Button) findViewById(R.id.stop);
		// Exactly one of start and stop is enabled, following the application's driver-running
		// flag.
		if (app.isDriverRunning()) {
			start.setEnabled(false);
			stop.setEnabled(true);
		} else {
			start.setEnabled(true);
			stop.setEnabled(false);
		}
		
		Button input = (Button) findViewById(R.id.input);
		// The input button is disabled on every refresh, whatever the driver state.
		input.setEnabled(false);
	}

	private void doStartService() {
		Intent intent = new Intent(this, SixaxisService.class);
		startService(intent);
	}

	private void doStopService() {
		stopService(new Intent(this, SixaxisService.class));
	}

	DialogInterface.OnClickListener mDisableBluetoothClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which){
		    // Positive starts the service; negative leaves everything as it is.
		    switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	doStartService();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		    }
		}
	};

	private void startServiceDriver() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// When Bluetooth is on, the service starts only after the user confirms the warning
		// dialog; when it is off, the service starts at once.
		if (bluetoothAdapter.isEnabled()) {
			new AlertDialog.Builder(this)
				.setTitle("Important")
				.setMessage("Bluetooth will be disabled while using Sixaxis controller. Continue?")
				.setPositiveButton("Yes", mDisableBluetoothClickListener)
				.setNegativeButton("No", mDisableBluetoothClickListener)
				.show();
		} else {
			doStartService();
		}
	}
}
