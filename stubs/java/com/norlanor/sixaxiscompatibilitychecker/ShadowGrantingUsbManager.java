package com.norlanor.sixaxiscompatibilitychecker;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the user who allows a USB permission request, which Robolectric never answers: the
 * permission is granted and the given PendingIntent sent, as Android does.
 */
@Implements(UsbManager.class)
public class ShadowGrantingUsbManager extends ShadowUsbManager {

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
		grantPermission(device);
		intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
	}
}
