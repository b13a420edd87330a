/*
 * Runs the driver end to end. Each test sets Robolectric's Bluetooth adapters and writes an events
 * file, then launches SixaxisActivity and presses Start. It then builds SixaxisService from the
 * start intent the app recorded, since Robolectric only records service starts. The driver works
 * on its own thread, so waitFor polls the output window while idling the main looper until the
 * expected text appears. The @After hook destroys any service still held and waits for
 * "Disconnected", so a driver started by a test is stopped before the next; tests whose driver
 * ends by itself clear mService first.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Runs the driver as the app joins it, against the driver stand-in in stubs/assets. */
@RunWith(RobolectricTestRunner.class)
public class SixaxisDriverTest {
	/**
	 * The address given to the adapters; tests expect it back in preferences, on screen and in the
	 * dialog.
	 */
	private static final String ADDRESS = "00:1A:7D:DA:71:13";
	/**
	 * Robolectric's application, cast to reach the driver-running flag and the message calls.
	 */
	private final SixaxisApplication mApp = (SixaxisApplication) RuntimeEnvironment.getApplication();
	private SixaxisActivity mActivity;
	/**
	 * Set by startDriver; null means driverEnds has nothing to destroy.
	 */
	private ServiceController<SixaxisService> mService;

	/** The phone's adapter on or off with the given address, the driver stand-in's events, the main screen. */
	private void launch(boolean bluetoothOn, String address, String... events) throws Exception {
		// Both the platform default adapter and the one SixaxisDriver reports get the same on/off
		// state and address, whichever one the code asks for.
		for (BluetoothAdapter adapter : Arrays.asList(BluetoothAdapter.getDefaultAdapter(), SixaxisDriver.getDefaultAdapter())) {
			shadowOf(adapter).setEnabled(bluetoothOn);
			shadowOf(adapter).setAddress(address);
		}
		// One event per line in "events" under the app's files directory; with no events the file
		// is empty.
		Files.write(new File(mApp.getFilesDir(), "events").toPath(), Arrays.asList(events));
		mActivity = Robolectric.setupActivity(SixaxisActivity.class);
	}

	/** Presses Start, answers Yes when Bluetooth is on, and creates the service the app started, as Android does. */
	private void startDriver() {
		mActivity.findViewById(R.id.start).performClick();
		// A confirmation dialog appears only with Bluetooth on, so only then is Yes pressed; with
		// it off, the service start is already recorded.
		if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		Intent intent = shadowOf(mApp).getNextStartedService();
		// startCommand reaches onStartCommand, which creates and starts the driver thread on the
		// first call only.
		mService = Robolectric.buildService(SixaxisService.class, intent).create().startCommand(0, 1);
	}

	/** The output window once it shows the text; the main looper runs meanwhile. */
	private String waitFor(String text) throws InterruptedException {
		// At most 1000 rounds, each with 16 ms of real sleep, so about 16 seconds of wall time
		// pass before the test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			String output = ((TextView) mActivity.findViewById(R.id.output)).getText().toString();
			if (output.contains(text)) {
				return output;
			}
			// Idling the looper only advances simulated time, so the real sleep is what gives the
			// driver thread time to write output.
			Thread.sleep(16);
		}
		fail("no " + text);
		// fail throws, so this return only satisfies the String result type.
		return null;
	}

	private void stopDriver() throws InterruptedException {
		// destroy reaches onDestroy, which stops the driver; clearing mService keeps driverEnds
		// from destroying it again.
		mService.destroy();
		mService = null;
		waitFor("Disconnected");
	}

	@After
	public void driverEnds() throws InterruptedException {
		if (mService != null) {
			stopDriver();
		}
	}

	@Test
	public void startAsksFirstWhenBluetoothIsOnThenRunsTheDriver() throws Exception {
		launch(true, ADDRESS);
		mActivity.findViewById(R.id.start).performClick();
		// Answering No must leave no recorded service start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(mApp).getNextStartedService());

		startDriver();
		String output = waitFor("Listening for controllers...");

		assertTrue(output.contains("Driver Starting...\n"));
		assertTrue(output.contains("Attempting connection type 1...\n"));
		assertTrue(mApp.isDriverRunning());
		assertFalse(mActivity.findViewById(R.id.start).isEnabled());
		assertTrue(mActivity.findViewById(R.id.stop).isEnabled());
		// Once the driver is listening, the adapter's address is found under
		// "real_bluetooth_address".
		assertEquals(ADDRESS, PreferenceManager.getDefaultSharedPreferences(mApp).getString("real_bluetooth_address", null));
	}

	@Test
	public void localAddressIsStoredShownAndAnnounced() throws Exception {
		launch(false, ADDRESS);
		startDriver();
		waitFor("Successfully configured bluetooth");

		assertEquals(ADDRESS, PreferenceManager.getDefaultSharedPreferences(mApp).getString("bluetooth_address", null));
		assertEquals("Local Bluetooth Address: " + ADDRESS, ((TextView) mActivity.findViewById(R.id.address)).getText().toString());
		// The latest dialog's message names the address set as master.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("master address to " + ADDRESS + " using"));
	}

	@Test
	public void controllerEventsBecomeMessagesAndAnalogDirectionsWaitForTheReturn() throws Exception {
		// Left stick X at the threshold (64), deeper, back short of threshold plus boundary (68),
		// deeper, back to 69, and at the threshold again: two messages.
		launch(false, ADDRESS, "02 00", "04 00 0e", "05 00 0e", "06 00 40 80 80 80", "06 00 10 80 80 80",
				"06 00 44 80 80 80", "06 00 10 80 80 80", "06 00 45 80 80 80", "06 00 40 80 80 80", "03 00");
		startDriver();
		// Waiting for the disconnect line means every earlier event has already become a message.
		String output = waitFor("Client disconnected: 1");

		// Checked as one contiguous block, so no other message came between these events.
		assertTrue(output.contains("Client connected: 1\nClient 0: Cross\nClient 0: Left Stick Left\nClient 0: Left Stick Left\nClient disconnected: 1\n"));
		assertEquals("Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void stopEndsTheDriverAndPutsBluetoothBack() throws Exception {
		launch(true, ADDRESS);
		startDriver();
		waitFor("Listening for controllers...");
		// While the driver runs, its adapter reads as disabled; the stop test below expects it
		// enabled again afterwards.
		assertFalse(SixaxisDriver.getDefaultAdapter().isEnabled());

		mActivity.findViewById(R.id.stop).performClick();
		// Stop only asks Android to stop the service, which Robolectric records, so stopDriver
		// destroys it by hand.
		assertEquals(SixaxisService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		stopDriver();

		assertFalse(mApp.isDriverRunning());
		assertTrue(mActivity.findViewById(R.id.start).isEnabled());
		assertFalse(mActivity.findViewById(R.id.stop).isEnabled());
		assertTrue(SixaxisDriver.getDefaultAdapter().isEnabled());
	}

	@Test
	public void driverExitingEndsTheRun() throws Exception {
		launch(false, ADDRESS);
		startDriver();
		waitFor("Listening for controllers...");
		// Kills the driver process by its full path in the app's files directory, so the run ends
		// without the service being destroyed.
		Runtime.getRuntime().exec(new String[] {"pkill", "-f", mApp.getFileStreamPath("sixaxis_driver").getPath()}).waitFor();
		waitFor("Disconnected");
		// The run ended by itself, so driverEnds must not destroy the service.
		mService = null;

		assertFalse(mApp.isDriverRunning());
		assertTrue(mActivity.findViewById(R.id.start).isEnabled());
	}

	@Test
	public void allZeroAddressTriesEachConnectionMethodThenStops() throws Exception {
		launch(false, null);
		startDriver();
		String output = waitFor("Disconnected");
		mService = null;

		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
		// occurrence, even one at the very end: four here, one per connection type 1 to 4.
		assertEquals(4, output.split("Error: Failed to configure bluetooth", -1).length - 1);
		assertTrue(output.contains("Attempting connection type 4..."));
		assertFalse(output.contains("Attempting connection type 5..."));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		// Failed configuration leaves no "bluetooth_address" stored.
		assertFalse(prefs.contains("bluetooth_address"));
		assertFalse(mApp.isDriverRunning());
	}

	@Test
	public void stopBroadcastStopsOnlyARunningDriver() {
		mApp.sendBroadcast(new Intent(SixaxisToggleService.EVENT_STOP));
		// Broadcast receivers run on the main looper, so it is idled before checking; the flag
		// starts false, so nothing may be stopped yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(mApp).getNextStoppedService());

		mApp.setIsDriverRunning(true);
		mApp.sendBroadcast(new Intent(SixaxisToggleService.EVENT_STOP));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SixaxisService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
	}
}
