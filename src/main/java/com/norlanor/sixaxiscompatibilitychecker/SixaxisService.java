package com.norlanor.sixaxiscompatibilitychecker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the driver on its own thread while the service is started; destroying the service stops it.
 */
public class SixaxisService extends Service {
	private SixaxisDriver mDriver = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mDriver == null) {
			mDriver = new SixaxisDriver(this);
			new Thread(mDriver).start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDriver != null) {
			mDriver.stop();
		}
	}
}
