/*
 * Covers three features under Robolectric. Pairing: pressing Pair and confirming an address writes
 * it to each matching attached USB controller. SixaxisIME: keydown and keyup broadcasts become key
 * events only when the sender holds the INPUT permission. SixaxisIMESettings lists the other
 * enabled input methods. USB writes are captured by swapping UsbDeviceConnection's shadow for
 * RecordingUsbDeviceConnection, which appends each control transfer to the shared sTransfers list;
 * the pairing test clears that list first. Controllers are attached with
 * SixaxisHost.attachController.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pairing over USB, the input method and its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SixaxisPairTest.RecordingUsbDeviceConnection.class)
public class SixaxisPairTest {
	/**
	 * Static because Robolectric creates the shadow itself; it is shared by all tests, so a test
	 * clears it before use.
	 */
	static final List<int[]> sTransfers = new ArrayList<>();

	/** Records what controlTransfer was given: value, then the bytes. */
	@Implements(UsbDeviceConnection.class)
	public static class RecordingUsbDeviceConnection extends ShadowUsbDeviceConnection {
		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
			// Element 0 is the value argument; each buffer byte is masked to 0 to 255 so signed
			// bytes compare as unsigned ints.
			int[] transfer = new int[length + 1];
			transfer[0] = value;
			for (int i = 0; i < length; i++) {
				transfer[i + 1] = buffer[i] & 0xff;
			}
			sTransfers.add(transfer);
			// Returning length reports the whole buffer as sent.
			return length;
		}
	}

	private SixaxisActivity mActivity;

	/** Presses Pair, enters the address and confirms; returns the dialog used. */
	private AlertDialog pair(String address) {
		mActivity.findViewById(R.id.pair).performClick();
		// Pair shows a dialog whose view is the EditText that takes the address.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 32 ms of looper time lets posted messages reach the output window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));
		return dialog;
	}

	private String output() {
		return ((TextView) mActivity.findViewById(R.id.output)).getText().toString();
	}

	@Test
	public void pairWritesTheAddressToEachSonyControllerInItsReport() {
		sTransfers.clear();
		Context app = RuntimeEnvironment.getApplication();
		// Two id pairs the app accepts, then two with one id changed, which it must skip.
		SixaxisHost.attachController(app, 0x054c, 0x0268);
		SixaxisHost.attachController(app, 0x054c, 0x05c4);
		SixaxisHost.attachController(app, 0x1234, 0x0268);
		SixaxisHost.attachController(app, 0x054c, 0x1234);
		mActivity = Robolectric.setupActivity(SixaxisActivity.class);

		pair("00:1A:7D:DA:71:13");

		// Exactly one transfer per accepted controller.
		assertEquals(2, sTransfers.size());
		// The test does not rely on write order: it picks the transfer by its 0x0313 value and
		// takes the other as the 0x03f5 one.
		int ps4 = sTransfers.get(0)[0] == 0x0313 ? 0 : 1;
		// Only the first eight entries are compared: the value, one leading byte, then the address
		// bytes from last to first.
		assertArrayEquals(new int[] {0x0313, 0x13, 0x13, 0x71, 0xDA, 0x7D, 0x1A, 0x00}, Arrays.copyOf(sTransfers.get(ps4), 8));
		// Compared in full: the value, two bytes 0x01 0x00, then the address in its written order.
		assertArrayEquals(new int[] {0x03f5, 0x01, 0x00, 0x00, 0x1A, 0x7D, 0xDA, 0x71, 0x13}, sTransfers.get(1 - ps4));
		// Each controller written logs its own line.
		assertTrue(output().endsWith("Master address updated\nMaster address updated\n"));
	}

	@Test
	public void invalidAddressAsksAgainAndNoControllerIsReported() {
		mActivity = Robolectric.setupActivity(SixaxisActivity.class);
		// Only five groups, which is not a valid address.
		AlertDialog first = pair("00:1A:7D:DA:71");

		assertEquals("Please enter a valid bluetooth address", ShadowToast.getTextOfLatestToast());
		// A fresh dialog replaced the first one and is showing, so the address can be entered
		// again.
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		pair("00:1A:7D:DA:71:13");
		// No controller is attached in this test, so a valid address finds nothing to write to.
		assertTrue(output().endsWith("No controller found - please connect it via USB cable\n"));
	}

	@Test
	public void keyBroadcastsReachTheInputConnection() {
		// The service is created without binding; startInput then hands it a wrapper that records
		// each key event it sends.
		InputMethodService ime = Robolectric.buildService(SixaxisIME.class).create().get();
		List<KeyEvent> events = new ArrayList<>();
		((InputMethod) ime.onCreateInputMethodInterface()).startInput(new InputConnectionWrapper(null, false) {
			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				return events.add(event);
			}
		}, new EditorInfo());

		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.norlanor.sixaxiscompatibilitychecker.keydown").putExtra("key_code", KeyEvent.KEYCODE_BUTTON_B));
		shadowOf(Looper.getMainLooper()).idle();
		// The first broadcast came from an application without the permission and produced no
		// event.
		assertEquals("a sender without the permission", 0, events.size());

		// Granting the permission to the application lets the next broadcasts, sent by it,
		// through.
		shadowOf(app).grantPermissions("com.norlanor.sixaxiscompatibilitychecker.permission.INPUT");
		app.sendBroadcast(new Intent("com.norlanor.sixaxiscompatibilitychecker.keydown").putExtra("key_code", KeyEvent.KEYCODE_BUTTON_A));
		app.sendBroadcast(new Intent("com.norlanor.sixaxiscompatibilitychecker.keyup").putExtra("key_code", KeyEvent.KEYCODE_BUTTON_A));
		shadowOf(Looper.getMainLooper()).idle();

		// One down and one up event, in the order sent, both for BUTTON_A.
		assertEquals(2, events.size());
		assertEquals(KeyEvent.ACTION_DOWN, events.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, events.get(1).getAction());
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, events.get(1).getKeyCode());
	}

	@Test
	public void settingsListNoneAndOtherEnabledInputMethods() {
		Context app = RuntimeEnvironment.getApplication();
		// Two enabled methods: another keyboard and this app's own.
		shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(Arrays.asList(
				new InputMethodInfo("com.example.keyboard", "com.example.keyboard.Keyboard", "Keyboard", null),
				new InputMethodInfo(app.getPackageName(), SixaxisIME.class.getName(), "Sixaxis", null)));

		SixaxisIMESettings settings = Robolectric.setupActivity(SixaxisIMESettings.class);
		ListPreference list = (ListPreference) settings.findPreference("default_ime");

		assertArrayEquals(new CharSequence[] {"None", "Keyboard"}, list.getEntries());
		// The app's own method is left out, "None" with value "-1" comes first, and the other
		// method's value is its short component name, package then "/." and the class.
		assertArrayEquals(new CharSequence[] {"-1", "com.example.keyboard/.Keyboard"}, list.getEntryValues());
	}
}
