/*
 * Stops SixaxisService when the stop broadcast arrives and the application reports the driver
 * running; any other action is ignored.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SixaxisToggleService extends BroadcastReceiver {	
	
	/**
	 * Senders must use this action for onReceive to act.
	 */
	public static final String EVENT_STOP = "com.norlanor.sixaxiscompatibilitychecker.STOP_SERVICE";	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SixaxisApplication app = (SixaxisApplication)context.getApplicationContext();
	    if (intent.getAction().equals(EVENT_STOP) && app.isDriverRunning()) {
	    	app.stopService(new Intent(context, SixaxisService.class));
	    }
	}
}
