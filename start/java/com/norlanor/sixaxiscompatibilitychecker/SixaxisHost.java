/*
 * Runs the app interactively inside one Robolectric test. main runs JUnit on this class, and run()
 * sets the driver's Bluetooth adapter from system properties, copies the events file and opens the
 * first activity. It then reads commands from standard input until "quit" or end of input. Each
 * command goes through tap, then settle runs the main looper for real time while acting as the
 * system for service starts, service stops and activity launches, and show prints the screen.
 * Activities live on a stack of controllers whose head is the one shown, and mService holds the
 * one SixaxisService.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start: plays Android's part for the app under Robolectric. It launches SixaxisActivity (or the
 * activity named by -Dactivity), keeps the main looper running, creates SixaxisService when the app
 * starts it and destroys it when the app stops it or it stops itself, and takes typed taps from
 * standard input, printing the screen after each. Settings: -Dbluetooth=on|off, -Daddress=(the
 * adapter's address, empty for none), -Devents=(a file of controller events for the driver stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SixaxisHost {
	/**
	 * The head is the activity shown; open pushes, back pops, and the bottom one is never popped.
	 */
	private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
	/**
	 * Null while no service exists; settle creates it on the first recorded start and destroys it
	 * on a stop.
	 */
	private ServiceController<SixaxisService> mService;
	/**
	 * The toast last printed, compared by identity so each toast is printed once.
	 */
	private Toast mLastToast;

	public static void main(String[] args) {
		// Running run() as a Robolectric test lets Android classes work in a plain Java process;
		// each failure's trace goes to standard error.
		Result result = JUnitCore.runClasses(SixaxisHost.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit status 0 only when the test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = SixaxisDriver.getDefaultAdapter();
		String address = System.getProperty("address", "00:1A:7D:DA:71:13");
		// An empty -Daddress leaves the adapter with no address.
		shadowOf(adapter).setAddress(address.isEmpty() ? null : address);
		// Bluetooth is on unless the property is exactly "off", so it is on when the property is
		// unset.
		shadowOf(adapter).setEnabled(!"off".equals(System.getProperty("bluetooth")));
		if (System.getProperty("events") != null) {
			// Files.copy throws if the target file already exists.
			Files.copy(Paths.get(System.getProperty("events")), new File(app.getFilesDir(), "events").toPath());
		}
		open(System.getProperty("activity", "SixaxisActivity"));
		// 300 ms lets launch-time work and dialogs appear before the first printout.
		settle(300);
		show();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			// The limit of 2 keeps the rest of the line, spaces included, as one argument, so
			// "type hello world" sets the text "hello world".
			String[] words = line.trim().split(" ", 2);
			String arg = words.length > 1 ? words[1] : "";
			System.out.println("> " + line.trim());
			try {
				tap(app, words[0], arg);
			} catch (IllegalArgumentException e) {
				System.out.println(e.getMessage());
			}
			settle(300);
			show();
		}
		// Destroying the service stops the driver; then up to 100 rounds of 100 ms, about 10
		// seconds, wait for the running flag to drop before the test returns.
		if (mService != null) {
			mService.destroy();
			mService = null;
		}
		for (int i = 0; i < 100 && ((SixaxisApplication) app).isDriverRunning(); i++) {
			settle(100);
		}
	}

	private void tap(Application app, String tap, String arg) throws Exception {
		switch (tap) {
		case "click": click(find(arg, View.class)); break;
		case "type": find(null, EditText.class).setText(arg); break;
		// The argument is an id name resolved to a resource id, so "about" gives R.id.about.
		case "menu": shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName())); break;
		// Seconds as a decimal: "1.5" becomes 1500 ms.
		case "wait": settle((long) (Double.parseDouble(arg) * 1000)); break;
		case "open": open(arg); break;
		case "back": back(); break;
		case "recreate": mActivities.peek().recreate(); break;
		case "broadcast": app.sendBroadcast(new Intent(arg)); break;
		// Two hex ids: "usb 1234 abcd" attaches vendor 0x1234 with product 0xabcd.
		case "usb": attachController(app, Integer.parseInt(arg.split(" ")[0], 16), Integer.parseInt(arg.split(" ")[1], 16)); break;
		case "shot": screenshot(arg); break;
		default: System.out.println("taps: click <id or label>, type <text>, menu <id>, wait <seconds>, open <activity>, back, recreate, broadcast <action>, usb <vid> <pid>, shot <file.png>, quit");
		}
	}

	/** Clicks a view, or the list item that holds it as a list does. */
	private static void click(View view) {
		// Walks up until the parent is a list or is no longer a view, so a label inside a list row
		// is clicked as that row, through the list's item listener.
		View item = view;
		while (item.getParent() instanceof View && !(item.getParent() instanceof AbsListView)) {
			item = (View) item.getParent();
		}
		// If the walk found no list, the given view itself is clicked.
		if (item.getParent() instanceof AbsListView) {
			AbsListView list = (AbsListView) item.getParent();
			int position = list.getPositionForView(item);
			list.performItemClick(item, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
	}

	/** Attaches a USB controller with one interface, permission not yet granted. */
	public static UsbDevice attachController(Context context, int vendorId, int productId) {
		// One configuration holding one interface of class 3; the device path is built from the
		// decimal ids, so each id pair gets its own path.
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
		configuration.setInterfaces(new Parcelable[] {new UsbInterface(0, 0, "", 3, 0, 0)});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId, 0, 0, 0, "Sony", "Controller", "1.0",
				new UsbConfiguration[] {configuration}, "0", false, false, false, false, false).build(new IUsbSerialReader.Default());
		// The false flag leaves permission ungranted, so the app has to request it.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
		return device;
	}

	private Activity top() {
		return mActivities.peek().get();
	}

	private void open(String name) throws ClassNotFoundException {
		// The current top is paused before the new activity is set up over it, as on a device.
		if (!mActivities.isEmpty()) {
			mActivities.peek().pause();
		}
		// The name is a simple class name in this package; Class.forName throws if there is no
		// such class, asSubclass if it is not an Activity.
		Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (name.equals("SixaxisActivity")) {
			// Only the main screen gets the launcher action and category, matching a start from
			// the home screen.
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		mActivities.push(Robolectric.buildActivity(cls, intent).setup());
	}

	private void back() {
		if (mActivities.size() > 1) {
			// The popped activity is torn down fully, then the one below is resumed.
			mActivities.pop().pause().stop().destroy();
			mActivities.peek().resume();
		}
	}

	/** Runs the main looper for the given real time, handing on what the app started or stopped. */
	private void settle(long millis) throws Exception {
		// The do-while runs at least one round even for 0 ms; each round idles 16 ms of looper
		// time and sleeps 16 ms of real time, so "wait 1" runs about 60 rounds.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Application app = RuntimeEnvironment.getApplication();
			Intent intent;
			// Every recorded start reaches onStartCommand, but only the first creates the service,
			// as Android keeps one instance.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (mService == null) {
					mService = Robolectric.buildService(SixaxisService.class, intent).create();
				}
				mService.startCommand(0, 1);
			}
			// A recorded stop or the service's own stopSelf destroys it; the loop drains all
			// recorded stops, and once mService is null only recorded stops keep it going.
			while (shadowOf(app).getNextStoppedService() != null || mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
				if (mService != null) {
					mService.destroy();
					mService = null;
				}
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				// Activities of this app open from their short class name without its leading dot,
				// so ".SixaxisHelpActivity" becomes "SixaxisHelpActivity"; any other start is only
				// reported by its action.
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
					open(intent.getComponent().getShortClassName().substring(1));
				} else {
					System.out.println("(Android opens " + intent.getAction() + ")");
				}
			}
			Thread.sleep(16);
		} while (System.currentTimeMillis() < end);
	}

	/** The top activity's showing dialogs, the last shown first. */
	private List<Dialog> dialogs() {
		List<Dialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context owner = dialog.getContext();
			// Unwraps the dialog's context down to its activity, so only dialogs owned by the top
			// activity are kept.
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (dialog.isShowing() && owner == top()) {
				// Inserting at the front reverses the shown order, so the newest dialog comes
				// first.
				dialogs.add(0, dialog);
			}
		}
		return dialogs;
	}

	private void show() {
		// A header names the top activity, then come its views, then each of its dialogs, newest
		// first.
		StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
		print(top().getWindow().getDecorView(), out);
		for (Dialog dialog : dialogs()) {
			out.append("== dialog\n");
			print(dialog.getWindow().getDecorView(), out);
		}
		if (ShadowToast.getLatestToast() != mLastToast) {
			mLastToast = ShadowToast.getLatestToast();
			out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		}
		System.out.println(out);
	}

	private void print(View view, StringBuilder out) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields print as "<text> (id)", with ", disabled" when disabled; other
		// TextViews print only non-empty text. Button is tested first because it is itself a
		// TextView.
		if (view instanceof Button || view instanceof EditText) {
			out.append("<").append(((TextView) view).getText()).append("> (").append(idName(view))
					.append(view.isEnabled() ? "" : ", disabled").append(")\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append("\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static String idName(View view) {
		try {
			// A view without an id gives an empty name, as does one whose id is no resource, since
			// getResourceEntryName then throws a RuntimeException.
			return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** The view named by id or label (any view of the type when null), in the top dialog first. */
	private <T extends View> T find(String name, Class<T> type) {
		// Dialogs are searched newest first and the activity last, so a dialog's view wins over a
		// same-named one behind it.
		for (Dialog dialog : dialogs()) {
			T found = find(dialog.getWindow().getDecorView(), name, type);
			if (found != null) {
				return found;
			}
		}
		T found = find(top().getWindow().getDecorView(), name, type);
		if (found == null) {
			// Caught in run, which prints the message and keeps reading commands.
			throw new IllegalArgumentException("nothing named " + name + " on the screen");
		}
		return found;
	}

	private <T extends View> T find(View view, String name, Class<T> type) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A view matches by type, then by a null name, its id name or its exact text; the first
		// match in depth-first order wins, and the children of a match are not searched.
		if (type.isInstance(view) && (name == null || name.equals(idName(view))
				|| view instanceof TextView && name.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		T found = null;
		for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
			found = find(((ViewGroup) view).getChildAt(i), name, type);
		}
		return found;
	}

	private void screenshot(String file) throws Exception {
		View root = top().getWindow().getDecorView();
		// The decor must already be laid out, since createBitmap throws for a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		List<Dialog> dialogs = dialogs();
		// Draws from the oldest dialog to the newest so the newest lands on top, each centred on
		// the activity: a 600x400 dialog on a 1080x1920 screen is drawn at (240, 760).
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			View decor = dialogs.get(i).getWindow().getDecorView();
			canvas.save();
			canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
			decor.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(screenshot " + file + ")");
	}
}
