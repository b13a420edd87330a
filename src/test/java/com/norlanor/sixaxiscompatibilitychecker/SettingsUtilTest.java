/*
 * Checks, under Robolectric, several small helpers. MessageReporter turns a line into a broadcast
 * intent. SettingsUtil parses colon-separated or bare hex addresses into six bytes and reads the
 * stored "bluetooth_address" preference. StreamGobbler passes the lines of one stream into the
 * application's message queue while only draining a second stream that has no application. Each
 * test builds its input directly and asserts on the returned bytes, the recorded broadcasts or the
 * application's queue.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilTest {
	/**
	 * The six bytes expected for "00:1A:7D:DA:71:13"; 0xDA is above the signed byte range, so it
	 * needs the cast.
	 */
	private static final byte[] ADDRESS = {0x00, 0x1A, 0x7D, (byte) 0xDA, 0x71, 0x13};
	/**
	 * Six zero bytes: what parsing returns for malformed text, and what the validity check
	 * rejects.
	 */
	private static final byte[] ZERO = new byte[6];

	@Test
	public void messageReporterBroadcastsTheText() {
		Application app = RuntimeEnvironment.getApplication();
		new MessageReporter(app).sendMessage("Master address updated");

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.norlanor.sixaxiscompatibilitychecker.message", sent.get(0).getAction());
		assertEquals("Master address updated", sent.get(0).getStringExtra("text"));
	}

	@Test
	public void addressesParseWithOrWithoutColonsAndBadOnesAreZeroAndInvalid() {
		assertArrayEquals(ADDRESS, SettingsUtil.getBluetoothAddress("00:1A:7D:DA:71:13"));
		assertArrayEquals(ADDRESS, SettingsUtil.getBluetoothAddress("001a7dda7113"));
		assertTrue(SettingsUtil.isValidBluetoothAddress(ADDRESS));
		// Only five groups, so parsing yields all zeros, as with the non-hex "1G" on the next
		// line.
		assertArrayEquals(ZERO, SettingsUtil.getBluetoothAddress("00:1A:7D:DA:71"));
		assertArrayEquals(ZERO, SettingsUtil.getBluetoothAddress("00:1A:7D:DA:71:1G"));
		assertFalse(SettingsUtil.isValidBluetoothAddress(ZERO));
		assertFalse(SettingsUtil.isValidBluetoothAddress(new byte[5]));
	}

	@Test
	public void addressIsReadFromTheStoredSetting() {
		Application app = RuntimeEnvironment.getApplication();
		// No preference is stored yet, so the context overload gives zeros; committing one changes
		// the result.
		assertArrayEquals(ZERO, SettingsUtil.getBluetoothAddress(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_address", "00:1A:7D:DA:71:13").commit();
		assertArrayEquals(ADDRESS, SettingsUtil.getBluetoothAddress(app));
	}

	@Test
	public void processErrorLinesReachTheMessageQueueAndOutputIsDrained() throws Exception {
		SixaxisApplication app = (SixaxisApplication) RuntimeEnvironment.getApplication();
		ByteArrayInputStream err = new ByteArrayInputStream("driver: no adapter\nexit\n".getBytes());
		ByteArrayInputStream out = new ByteArrayInputStream("started\n".getBytes());
		StreamGobbler errGobbler = new StreamGobbler(err, app);
		// With no application, this gobbler only reads its stream to the end, which
		// out.available() being 0 confirms.
		StreamGobbler outGobbler = new StreamGobbler(out);
		errGobbler.start();
		outGobbler.start();
		// Joining both threads means every line has been read and queued before the queue is
		// inspected.
		errGobbler.join();
		outGobbler.join();

		// Lines come out of the queue in stream order, and the queue is empty after both.
		assertEquals("driver: no adapter", app.takeNextMessage());
		assertEquals("exit", app.takeNextMessage());
		assertFalse(app.hasMessage());
		assertEquals(0, out.available());
	}
}
