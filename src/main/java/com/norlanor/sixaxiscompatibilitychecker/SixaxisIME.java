/*
 * Input method that turns broadcasts into key events for the currently focused field. onCreate
 * registers three permission-guarded receivers: key-down and key-up broadcasts carry a key_code
 * extra that is sent as a KeyEvent, and a switch broadcast carries an ime_id passed to
 * switchInputMethod. onDestroy unregisters all three.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

public class SixaxisIME extends InputMethodService {
	/*
	 * Senders of key and switch broadcasts must hold this signature permission
	 */
	private static final String PERMISSION = "com.norlanor.sixaxiscompatibilitychecker.permission.INPUT";
	
	private BroadcastReceiver keyDownHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int kc;
			InputConnection ic;
			KeyEvent kevent;
			
			// A missing key_code yields 0; the event is dropped when no field is bound and
			// getCurrentInputConnection returns null.
			kc = intent.getIntExtra("key_code", 0);
			ic = getCurrentInputConnection();
			
			if(ic != null) {
				kevent = new KeyEvent(KeyEvent.ACTION_DOWN, kc);
				ic.sendKeyEvent(kevent);
			}
		}
	};

	private BroadcastReceiver keyUpHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int kc;
			InputConnection ic;
			KeyEvent kevent;
			
			kc = intent.getIntExtra("key_code", 0);
			ic = getCurrentInputConnection();
			
			if(ic != null) {
				kevent = new KeyEvent(KeyEvent.ACTION_UP, kc);
				ic.sendKeyEvent(kevent);
			}
		}
	};
	
	private BroadcastReceiver switchHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id;
			
			id = intent.getStringExtra("ime_id");
			switchInputMethod(id);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// The third argument makes the system deliver only broadcasts whose sender holds
		// PERMISSION.
		registerReceiver(keyDownHandler, new IntentFilter("com.norlanor.sixaxiscompatibilitychecker.keydown"), PERMISSION, null);
		registerReceiver(keyUpHandler, new IntentFilter("com.norlanor.sixaxiscompatibilitychecker.keyup"), PERMISSION, null);
		registerReceiver(switchHandler, new IntentFilter("com.norlanor.sixaxiscompatibilitychecker.switchdefault"), PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Must mirror the three registrations in onCreate, or a receiver stays registered after
		// the service is gone.
		unregisterReceiver(keyDownHandler);
		unregisterReceiver(keyUpHandler);
		unregisterReceiver(switchHandler);

		keyDownHandler = null;
		keyUpHandler = null;
		switchHandler = null;
	}
}
