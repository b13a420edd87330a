/*
 * Drives SixaxisActivity through Robolectric and reads its widgets back as strings. The tests
 * cover the fresh quick-start screen and its "Important" dialog, and how a stored address plus the
 * application's driver-running flag change the address label and the enabled buttons. They also
 * cover the options menu opening SixaxisHelpActivity, and the output log surviving recreation.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SixaxisActivityTest {

	/**
	 * The id must name a TextView; toString flattens any spans so equals and startsWith compare
	 * plain text.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launchedScreenShowsQuickStartButtonsAndImportantDialog() {
		SixaxisActivity activity = Robolectric.setupActivity(SixaxisActivity.class);

		assertTrue(text(activity, R.id.output).startsWith("Quick Start:\n"));
		assertEquals("Click start to show Local Bluetooth Address", text(activity, R.id.address));
		assertEquals("Pair", text(activity, R.id.pair));
		assertTrue(activity.findViewById(R.id.start).isEnabled());
		assertFalse(activity.findViewById(R.id.stop).isEnabled());
		assertFalse(activity.findViewById(R.id.input).isEnabled());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Important"));
	}

	@Test
	public void storedAddressAndRunningDriverShowOnLaunch() {
		SixaxisApplication app = (SixaxisApplication) RuntimeEnvironment.getApplication();
		// Set before setupActivity so both values are in place when the screen is first built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_address", "00:1A:7D:DA:71:13").commit();
		// With the flag set, Start is disabled and Stop enabled, the reverse of a fresh launch.
		app.setIsDriverRunning(true);

		SixaxisActivity activity = Robolectric.setupActivity(SixaxisActivity.class);

		assertEquals("Local Bluetooth Address: 00:1A:7D:DA:71:13", text(activity, R.id.address));
		assertFalse(activity.findViewById(R.id.start).isEnabled());
		assertTrue(activity.findViewById(R.id.stop).isEnabled());
		assertFalse(activity.findViewById(R.id.input).isEnabled());
	}

	@Test
	public void helpMenuItemOpensHelpText() {
		SixaxisActivity activity = Robolectric.setupActivity(SixaxisActivity.class);
		// Robolectric only records the start, so the intent is fetched and the help activity built
		// from it by hand.
		shadowOf(activity).clickMenuItem(R.id.about);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SixaxisHelpActivity.class.getName(), started.getComponent().getClassName());
		SixaxisHelpActivity help = Robolectric.buildActivity(SixaxisHelpActivity.class, started).setup().get();
		assertEquals(help.getString(R.string.sixaxis_help), text(help, R.id.help_text));
	}

	@Test
	public void recreationKeepsTheLog() {
		ActivityController<SixaxisActivity> controller = Robolectric.buildActivity(SixaxisActivity.class).setup();
		((SixaxisApplication) RuntimeEnvironment.getApplication()).sendMessage("Driver Starting...");
		// Advancing the main looper 32 ms lets the message reach the output window before the
		// activity is rebuilt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));

		// recreate destroys the activity and builds a new one, so the line checked next must
		// survive in saved state or the application, not in the old view.
		controller.recreate();

		assertTrue(text(controller.get(), R.id.output).endsWith("Driver Starting...\n"));
	}
}
