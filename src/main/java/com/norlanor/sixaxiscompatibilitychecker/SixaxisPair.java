/*
 * Writes a host address into Sony controllers connected over USB. updateMaster stores the address,
 * scans the attached devices for the vendor id and three product ids, and asks permission for each
 * match. The system answers with a broadcast handled by mUsbReceiver, which opens the device,
 * claims its interface and sends a HID SET_REPORT feature report. The constructor registers the
 * receiver and destroy unregisters it. Outcomes reach the user through the application's
 * sendMessage.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class SixaxisPair {

	// defines for PS3 controller
	private static final int VID = 0x054C;
	private static final int PS3_PID = 0x0268;
	
	// defines for PS4 controller
	private static final int PS4_PID = 0x05C4;
	
	// defines for Navigation controller
	private static final int NAV_PID = 0x042f;	
	
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
	private PendingIntent mPermissionIntent;
	private Context mContext;
	private byte[] mMacAddress;
	
	/**
	 * Runs once per permission answer, so two matching controllers get two writes, both using the
	 * address from the latest updateMaster call; a denial or null device ends silently.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if(device != null){
							// get interface
							if (device.getInterfaceCount() != 1) {
				                sendMessage("Could not find USB interface");
				                return;
				            }
							UsbInterface intf = device.getInterface(0);
							
							// open device
							UsbManager usbman = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
							UsbDeviceConnection deviceConnection = usbman.openDevice(device);
							if (deviceConnection == null) {
								return;
							}
							
							// Passing true forces any kernel driver off the interface so the
							// transfer can go through.
							boolean success = deviceConnection.claimInterface(intf, true);
							if (!success) {
								deviceConnection.close();
								return;
							}

							// Request type 0x21 with request 9 is a class SET_REPORT to the
							// interface; wValue 0x0313 selects feature report 0x13, whose payload
							// carries the address bytes in reverse order followed by fixed bytes.
							if (device.getProductId() == PS4_PID) {
								// PS4 specify needed data.
								byte[] buf = { 0x13, mMacAddress[5], mMacAddress[4], mMacAddress[3], mMacAddress[2], mMacAddress[1], mMacAddress[0], 0x56, (byte) 0xe8, (byte) 0x81, 0x38, 0x08, 0x06, 0x51, 0x41, (byte) 0xc0, 0x7f, 0x12, (byte) 0xaa, (byte) 0xd9, 0x66, 0x3c, (byte) 0xce};
								
								// send data
								deviceConnection.controlTransfer(0x21, 9, 0x313, 0, buf, buf.length, 0);
							} else {
								// Other controllers take feature report 0xf5, with the six address
								// bytes in their given order, so macAddr must hold at least six
								// bytes.
								byte[] buf = { 0x01, 0x00, mMacAddress[0], mMacAddress[1], mMacAddress[2], mMacAddress[3], mMacAddress[4], mMacAddress[5] };
	
								// send data
								deviceConnection.controlTransfer(0x21, 9, 0x03f5, 0, buf, buf.length, 0);
							}
							
							// release interface
							deviceConnection.releaseInterface(intf);

							// close device
							deviceConnection.close();
							
							sendMessage("Master address updated");
						}
					}
				}
			}
		}
	};
	
	public SixaxisPair(Context c) {
		mContext = c;
		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		mContext.registerReceiver(mUsbReceiver, filter);
	}
	
	private void sendMessage(String message) {
		SixaxisApplication app = (SixaxisApplication)mContext.getApplicationContext();
		app.sendMessage(message);
	}
	
	public void destroy() {
		mContext.unregisterReceiver(mUsbReceiver);
	}
	
	/**
	 * The address is stored before requesting permission because the receiver reads it later,
	 * asynchronously.
	 */
	public void updateMaster(byte[] macAddr) {
		boolean deviceFound = false;
		
		// store address
		mMacAddress = macAddr;
		
		UsbManager usbman = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbman.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if (device.getVendorId() != VID) {
				continue;
			}
			if (device.getProductId() != PS3_PID && device.getProductId() != PS4_PID && device.getProductId() != NAV_PID) {
				continue;
			}
			// The result comes back as the ACTION_USB_PERMISSION broadcast built in the
			// constructor.
			usbman.requestPermission(device, mPermissionIntent);
			deviceFound = true;
        }
		
		if (!deviceFound) {
			sendMessage("No controller found - please connect it via USB cable");
		}
	}
}
