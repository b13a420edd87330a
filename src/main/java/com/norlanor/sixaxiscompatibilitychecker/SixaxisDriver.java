/*
 * Runs a root-launched native Bluetooth controller driver and relays its events as status messages
 * and broadcasts. run() takes a single-instance lock socket, copies the native executables out of
 * assets, puts the adapter into the state the current connection method needs, then starts the
 * driver through su on a separate thread and blocks accepting the driver's connection on a local
 * socket. The loop then reads one-byte event codes and their fixed payloads until stop() clears
 * mIsRunning or the pipe closes; an all-zero address makes it advance mBluetoothMethod and
 * relaunch. On exit it closes the sockets, waits for the su process, restores the adapter's
 * earlier state and stops the service.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class SixaxisDriver implements Runnable {
	/**
	 * Abstract-namespace name of the socket the driver connects to; StartDriverTask also connects
	 * to it to wake a blocked accept().
	 */
	private static final String PIPE_NAME = "com.norlanor.sixaxiscompatibilitychecker";
	/*
	 * Possible types of event sent to socket
	 */
	private static final int EVT_DEV_ALIVE = 0x01; /* 0x01 + address in six bytes */
	private static final int EVT_DEV_CONNECT = 0x02; /* 0x02 + device id */
	private static final int EVT_DEV_DISCONNECT = 0x03; /* 0x03 + device id */
	private static final int EVT_KEY_DOWN = 0x04; /* 0x04 + device id + key code */
	private static final int EVT_KEY_UP = 0x05; /* 0x05 + device id + key code */
	/**
	 * The analog payload is read as four bytes, X1, Y1, X2, Y2, each in 0–255.
	 */
	private static final int EVT_ANALOG = 0x06; /* 0x06 + device id + analog values for each side */

	/**
	 * Cached adapter, filled once by getDefaultAdapter on its looper thread and shared by every
	 * instance.
	 */
	private static BluetoothAdapter sAdapter;

	/*
	 * Connection method passed to the driver, tried from 0 up to 3
	 */
	private static int mBluetoothMethod = 0;
	private Service mService;
	private LocalSocket mCommandSocket;
	private LocalServerSocket mServerSocket;
	/**
	 * The su shell; StartDriverTask writes the driver command into it and run() waits for it to
	 * exit during cleanup.
	 */
	private Process mProcess;
	private StreamGobbler mErrGobbler;
	private StreamGobbler mOutGobbler;
	/**
	 * Indexed by the driver's key code; rebuildMappings fills entries 0–25 with display names, so
	 * translateKeyCode accepts only those codes.
	 */
	private String[] mDeviceMappings = new String[26];
	/**
	 * Overwritten in rebuildMappings from the analog_threshold preference; a direction counts as
	 * pressed at or below this value.
	 */
	private float mAnalogThreshold = 64;
	/**
	 * Hysteresis gap: a pressed direction is released only once the value reaches threshold plus
	 * this, so jitter near the threshold doesn't re-trigger it.
	 */
	private float mAnalogBoundary = 5;
	/**
	 * Per-device pressed state for each stick direction, four slots indexed by deviceId, so the
	 * driver's device ids are expected in 0–3.
	 */
	private boolean[] mIsAnalog1DownLeft = {false, false, false, false};
	private boolean[] mIsAnalog1DownRight = {false, false, false, false};
	private boolean[] mIsAnalog1DownUp = {false, false, false, false};
	private boolean[] mIsAnalog1DownDown = {false, false, false, false};
	private boolean[] mIsAnalog2DownLeft = {false, false, false, false};
	private boolean[] mIsAnalog2DownRight = {false, false, false, false};
	private boolean[] mIsAnalog2DownUp = {false, false, false, false};
	private boolean[] mIsAnalog2DownDown = {false, false, false, false};

	/**
	 * Volatile because stop() is called from the StartDriverTask thread while run() polls the flag
	 * on another thread.
	 */
	protected volatile boolean mIsRunning = true;
	
	/**
	 * Captured in run() before setupBluetooth changes the adapter; restoreBluetooth uses it to
	 * pick the final state.
	 */
	private boolean wasBluetoothEnabled = false;
	
	public SixaxisDriver(Service service) {
		mService = service;
		
		rebuildMappings();
	}
	
	private void sendMessage(String message)
	{
		SixaxisApplication app;
		
		// The cast requires the service's application context to be a SixaxisApplication,
		// otherwise it throws ClassCastException.
		app = (SixaxisApplication)mService.getApplicationContext();
		app.sendMessage(message);
	}
	
	private void setupBluetooth() {
		BluetoothAdapter adapter;
		SharedPreferences prefs;
		SharedPreferences.Editor prefEditor;
		
		adapter = getDefaultAdapter();
		prefs = PreferenceManager.getDefaultSharedPreferences(mService);
		
		//Fetch the real bluetooth address once and store it
		if(!prefs.contains("real_bluetooth_address")) {
			sendMessage("Getting bluetooth address...");
			
			// The address is read once the adapter reaches STATE_ON; an interrupt ends the wait
			// early and whatever getAddress returns is stored anyway.
			adapter.enable();
			while(adapter.getState() != BluetoothAdapter.STATE_ON) {
				try {
					Thread.sleep(1000);
				} catch(InterruptedException e) {
					break;
				}
			}
			
			prefEditor = prefs.edit();
			prefEditor.putString("real_bluetooth_address", adapter.getAddress());
			prefEditor.commit();
		}
		
		// Methods 0, 1 and 3 leave the adapter off before the driver starts, while method 2 leaves
		// it on; each wait polls the state once a second and gives up on interrupt.
		if(mBluetoothMethod == 0) {
			sendMessage("Attempting connection type 1...");
			if(adapter.isEnabled()) {
				adapter.disable();
				while(adapter.getState() != BluetoothAdapter.STATE_OFF) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						break;
					}
				}
			}
		} else if(mBluetoothMethod == 1) {
			sendMessage("Attempting connection type 2...");
			if(adapter.isEnabled()) {
				adapter.disable();
				while(adapter.getState() != BluetoothAdapter.STATE_OFF) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						break;
					}
				}
			}
		} else if(mBluetoothMethod == 2) {
			sendMessage("Attempting connection type 3...");
			if(!adapter.isEnabled()) {
				adapter.enable();
				while(adapter.getState() != BluetoothAdapter.STATE_ON) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						break;
					}
				}
			}
		} else if(mBluetoothMethod == 3) {
			sendMessage("Attempting connection type 4...");
			if(adapter.isEnabled()) {
				adapter.disable();
				while(adapter.getState() != BluetoothAdapter.STATE_OFF) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						break;
					}
				}
			}
		}
	}
	
	private void restoreBluetooth()
	{
		BluetoothAdapter adapter;
		
		adapter = getDefaultAdapter();
		
		// If Bluetooth was off at start it is simply switched off; if it was on, it is cycled
		// fully off and then enabled again, waiting for STATE_OFF before enable().
		if(!wasBluetoothEnabled && adapter.isEnabled()) {
			adapter.disable();
		} else if(wasBluetoothEnabled) {
			if(adapter.isEnabled()) {
				adapter.disable();
			}
			while(adapter.getState() != BluetoothAdapter.STATE_OFF) {
				try {
					Thread.sleep(1000);
				} catch(InterruptedException e) {
					break;
				}
			}
			adapter.enable();
		}
	}

	/**
	 * Copies the named native binary from assets into the app's private files directory and makes
	 * it executable, overwriting any earlier copy.
	 */
	private void installExecutable(String executableName) {
		InputStream is;
		OutputStream os;
		File file;
		String arch;
		byte[] buff;
		int len;
		String assetName;
		Process chmod;
		
		try {
			// The first three ABI characters pick the asset folder: "x86_64" gives "X86", "mips"
			// gives "MIP", and anything else, such as "arm64-v8a" giving "ARM", falls back to
			// armeabi.
			arch = Build.CPU_ABI.substring(0, 3).toUpperCase();
			assetName = executableName;
			
			// Lollipop and later load the -pie build, but it is still saved under the plain
			// executableName, which is the name StartDriverTask runs.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				assetName = assetName + "-pie";
			}

			if(arch.equals("MIP")) {
				is = mService.getAssets().open("bin/mips/" + assetName);
			} else if(arch.equals("X86")) {
				is = mService.getAssets().open("bin/x86/" + assetName);
			} else {
				is = mService.getAssets().open("bin/armeabi/" + assetName);
			}

			// getFileStreamPath resolves inside getFilesDir(), the same directory passed to the
			// driver as its second argument.
			file = mService.getFileStreamPath(executableName);
			try {
				os = new FileOutputStream(file);
				try {
					buff = new byte[1024];
					// read() returns -1 at end of stream, ending the copy; each chunk holds at
					// most 1024 bytes.
					while((len = is.read(buff)) > 0) {
						os.write(buff, 0, len);
					}
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}

			// waitFor blocks until chmod exits, so permissions are set before this method returns.
			chmod = Runtime.getRuntime().exec("chmod 744 " + file.getAbsolutePath());
			chmod.waitFor();
			chmod.destroy();
			
		} catch(FileNotFoundException e) {
			// FileNotFoundException is caught before its parent IOException, so an asset or target
			// that can't be opened only reports a message, while any other I/O failure aborts with
			// a RuntimeException.
			sendMessage("Could not overwrite file " + executableName);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch(InterruptedException e) {
			//Do nothing
		}
	}
	
	/**
	 * Launches the driver asynchronously so run() can go on to accept the driver's socket
	 * connection.
	 */
	private void startDriver() {
		new Thread(new StartDriverTask()).start();
	}
	
	/**
	 * Runs on its own thread: starts a root shell, feeds it the driver command, then watches
	 * whether the driver ever connected back.
	 */
	private class StartDriverTask implements Runnable {
		public void run() {
			DataOutputStream dos;
			File file;
			File path;
			int i;
			SharedPreferences prefs;
			String phys;
			
			try {
				sendMessage("Driver Starting...");

				file = mService.getFileStreamPath("sixaxis_driver"); 
				path = mService.getFilesDir();
				prefs = PreferenceManager.getDefaultSharedPreferences(mService);
				// Stored by setupBluetooth; if never saved this is empty and the driver's last
				// argument is left blank.
				phys = prefs.getString("real_bluetooth_address", "");

				// Commands go to the shell's stdin; both output streams are drained by gobblers so
				// the process doesn't stall on a full pipe.
				mProcess = Runtime.getRuntime().exec("su");

				dos = new DataOutputStream(mProcess.getOutputStream());

				mOutGobbler = new StreamGobbler(mProcess.getInputStream());
				mErrGobbler = new StreamGobbler(mProcess.getErrorStream(), (SixaxisApplication)mService.getApplicationContext());

				mOutGobbler.start();
				mErrGobbler.start();

				//Disable and re-enable the system bluetooth package on the first method
				if(mBluetoothMethod == 0) {
					// Each step is tried both as plain su and with the system_app SELinux context,
					// output discarded, so whichever form the device accepts takes effect.
					dos.writeBytes("su -c \"pm disable com.android.bluetooth\" < /dev/null &> /dev/null\n");
					dos.flush();
					dos.writeBytes("su --context u:r:system_app:s0 -c \"pm disable com.android.bluetooth\" < /dev/null &> /dev/null\n");
					dos.flush();

					dos.writeBytes("su -c \"pm enable com.android.bluetooth\" < /dev/null &> /dev/null\n");
					dos.flush();
					dos.writeBytes("su --context u:r:system_app:s0 -c \"pm enable com.android.bluetooth\" < /dev/null &> /dev/null\n");
					dos.flush();
				}

				//Start server
				dos.writeBytes(file.getAbsolutePath() + " " + path.getAbsolutePath() + " " + mBluetoothMethod + " " + phys + "\n");
				dos.flush();

				// Writing exit makes the shell end once the driver command returns, which is what
				// run()'s waitFor relies on during cleanup.
				dos.writeBytes("exit\n");
				dos.flush();
				dos.close();

			} catch(IOException ex) {
				sendMessage("Could not start driver. Check that your device is rooted.");
			}

			//Try to determine why the driver didn't start
			i = 0;
			// Polls every 500 ms until the driver connects or the su process has an exit code;
			// exitValue throws while the process still runs, and a null mProcess breaks out at
			// once with i = 0.
			while(mCommandSocket == null) {
				try {
					if(mProcess != null) {
						i = mProcess.exitValue();
					}
					break;
				} catch(IllegalThreadStateException e) {
					//Process still running, check again later
					try { Thread.sleep(500); } catch(InterruptedException E) { }
				}
			}
			try { Thread.sleep(500); } catch(InterruptedException E) { }
			if(mCommandSocket == null) {
				//Trigger a stop
				stop();
				
				//Trigger the thread to go on
				try {
					// run() may be blocked in accept(); a throwaway connection makes it return,
					// the closed socket then reads -1, and the loop ends.
					if(mServerSocket != null) {
						LocalSocket socket = new LocalSocket();
						socket.connect(new LocalSocketAddress(PIPE_NAME));
						socket.close();
					}
				} catch(IOException E) {}
				
				//Exit codes
				if(i == 1 || i == 255) {
					//Root issue
					sendMessage("Could not start driver. Check root permissions.");
				}
			}
		}
	}

	/**
	 * Must run on a background thread: it blocks on socket accept and reads and sleeps while
	 * waiting on Bluetooth.
	 */
	@Override
	public void run() {
		LocalServerSocket lockSocket;
		int cmd;
		int i;
		boolean isValidAddress;
		int[] addressBytes;
		String address;
		SharedPreferences prefs;
		SharedPreferences.Editor prefEditor;
		Intent intent;
		int analogX1, analogY1, analogX2, analogY2;
		int deviceId;
		String keyName;
		Intent startIntent;
		Intent stopIntent;
		SixaxisApplication app;

		//Lock the socket
		try {
			// Binding this name fails while another holder exists, so it works as a
			// single-instance lock held until the end of run().
			lockSocket = new LocalServerSocket("com.norlanor.sixaxis.LOCK");
		} catch(IOException e) {
			sendMessage("Sixaxis Controller app is currently running");
			mService.stopSelf();
			return;
		}

		//Try method 1 first
		mBluetoothMethod = 0;
		
		//Install server executables
		installExecutable("sixaxis_driver");
		installExecutable("brcm_patchram_plus");
		
		//Store current bluetooth state so we can put the device back when done
		wasBluetoothEnabled = getDefaultAdapter().isEnabled();
		// The adapter state is recorded before setupBluetooth changes it, and setup finishes
		// before the driver is launched.
		setupBluetooth();
		startDriver();
		
		//Announce that the driver is running
		app = (SixaxisApplication)mService.getApplicationContext();
		startIntent = new Intent("com.norlanor.sixaxiscompatibilitychecker.state");
		app.setIsDriverRunning(true);
		mService.getApplicationContext().sendBroadcast(startIntent);
		
		while(mIsRunning) {
			if(mCommandSocket == null) {
				try {
					mServerSocket = new LocalServerSocket(PIPE_NAME);
					// accept() blocks until the driver connects; the server socket stays open and
					// is closed on retry or cleanup.
					mCommandSocket = mServerSocket.accept();
				} catch(SocketException e) {
					//Driver was probably stopped asynchronously
					stop();
					continue;
				} catch(IOException e) {
					//Will happen until the command pipe is opened
					try { Thread.sleep(500); } catch(InterruptedException E) { }
					mCommandSocket = null;
					continue;
				}
			}
			
			try {
				// Each event is a one-byte code followed by a fixed number of payload bytes, so
				// every case must read its whole payload to keep the stream aligned.
				cmd = mCommandSocket.getInputStream().read();
				switch(cmd) {
				case -1:
					//Driver closed the pipe
					stop();
					break;
				case EVT_DEV_ALIVE:
					// An address of six zero bytes means the driver failed to configure Bluetooth.
					isValidAddress = false;
					addressBytes = new int[6];
					for(i = 0; i < 6; i++) {
						addressBytes[i] = mCommandSocket.getInputStream().read();
						if(addressBytes[i] != 0)
							isValidAddress = true;
					}
					// Formats as colon-separated two-digit uppercase hex, e.g. bytes 1, 2, 171,
					// 205, 16, 255 become 01:02:AB:CD:10:FF.
					address = (
						String.format("%02X", addressBytes[0]) + ":" +
						String.format("%02X", addressBytes[1]) + ":" +
						String.format("%02X", addressBytes[2]) + ":" +
						String.format("%02X", addressBytes[3]) + ":" +
						String.format("%02X", addressBytes[4]) + ":" +
						String.format("%02X", addressBytes[5])
					);

					if(isValidAddress) {
						//Save the address and broadcast it
						prefs = PreferenceManager.getDefaultSharedPreferences(mService);
						prefEditor = prefs.edit();
						prefEditor.putString("bluetooth_address", address);
						prefEditor.commit();

						intent = new Intent("com.norlanor.sixaxiscompatibilitychecker.address");
						intent.putExtra("address", address);
						mService.getApplicationContext().sendBroadcast(intent);

						sendMessage("Successfully configured bluetooth");
						sendMessage("Listening for controllers...");
					} else {
						sendMessage("Error: Failed to configure bluetooth");
						stop();
						// Retries with the next method up to method 3, so four attempts at most;
						// mIsRunning is set back to true after stop() so the loop continues, and
						// both sockets are closed and nulled so the next iteration binds a fresh
						// server socket.
						if(mBluetoothMethod < 3) {
							try { Thread.sleep(2000); } catch(InterruptedException E) { }
							mIsRunning = true;
							mCommandSocket.close();
							mServerSocket.close();
							mCommandSocket = null;
							mServerSocket = null;
							mBluetoothMethod += 1;
							setupBluetooth();
							startDriver();
						}
					}
					break;
				case EVT_DEV_CONNECT:
					//Send success broadcast
					intent = new Intent("com.norlanor.sixaxiscompatibilitychecker.success");
					mService.getApplicationContext().sendBroadcast(intent);
					deviceId = mCommandSocket.getInputStream().read();
					// Shown numbers are one-based here: device id 0 appears as client 1.
					sendMessage("Client connected: " + (deviceId + 1));
					break;
				case EVT_DEV_DISCONNECT:
					deviceId = mCommandSocket.getInputStream().read();
					sendMessage("Client disconnected: " + (deviceId + 1));
					break;
				case EVT_KEY_DOWN:
					deviceId = mCommandSocket.getInputStream().read();
					keyName = translateKeyCode(mCommandSocket.getInputStream().read());
					sendMessage("Client " + deviceId + ": " + keyName);
					break;
				case EVT_KEY_UP:
					// The key-up payload is read but unused, which keeps the next event code
					// aligned.
					deviceId = mCommandSocket.getInputStream().read();
					keyName = translateKeyCode(mCommandSocket.getInputStream().read());
					break;
				case EVT_ANALOG:
					deviceId = mCommandSocket.getInputStream().read();
					analogX1 = mCommandSocket.getInputStream().read();
					analogY1 = mCommandSocket.getInputStream().read();
					analogX2 = mCommandSocket.getInputStream().read();
					analogY2 = mCommandSocket.getInputStream().read();
					
					//There are different sets of isDown for analog1 and analog2
					//as well as for each device
					//mainly used for keeping track of *change* in a direction
					mIsAnalog1DownLeft[deviceId] = processAnalogValue(deviceId, mIsAnalog1DownLeft[deviceId], analogX1, translateKeyCode(18));
					// Right and down use 256 minus the raw value so the opposite end of the axis
					// also becomes a low number for the same threshold test; e.g. X1 = 200 gives
					// 56, at or below the default threshold of 64.
					mIsAnalog1DownRight[deviceId] = processAnalogValue(deviceId, mIsAnalog1DownRight[deviceId], 256 - analogX1, translateKeyCode(19));
					mIsAnalog1DownUp[deviceId] = processAnalogValue(deviceId, mIsAnalog1DownUp[deviceId], analogY1, translateKeyCode(20));
					mIsAnalog1DownDown[deviceId] = processAnalogValue(deviceId, mIsAnalog1DownDown[deviceId], 256 - analogY1, translateKeyCode(21));
					mIsAnalog2DownLeft[deviceId] = processAnalogValue(deviceId, mIsAnalog2DownLeft[deviceId], analogX2, translateKeyCode(22));
					mIsAnalog2DownRight[deviceId] = processAnalogValue(deviceId, mIsAnalog2DownRight[deviceId], 256 - analogX2, translateKeyCode(23));
					mIsAnalog2DownUp[deviceId] = processAnalogValue(deviceId, mIsAnalog2DownUp[deviceId], analogY2, translateKeyCode(24));
					mIsAnalog2DownDown[deviceId] = processAnalogValue(deviceId, mIsAnalog2DownDown[deviceId], 256 - analogY2, translateKeyCode(25));
					break;
				}
			} catch(IOException e) {
				sendMessage("Could not read from device pipe");
				stop();
			}
		}

		//Clean up sockets and streams
		try {
			// Both directions are shut down before close; if any close throws, the fields are not
			// cleared.
			if(mCommandSocket != null) {
				mCommandSocket.shutdownInput();
				mCommandSocket.shutdownOutput();
				mCommandSocket.close();
			}
			if(mServerSocket != null) {
				mServerSocket.close();
			}
			mCommandSocket = null;
			mServerSocket = null;
		} catch(IOException e) {
			sendMessage("Could not close device pipe");
		}
		if(mProcess != null) {
			sendMessage("Attempting to close server...");
			try {
				// Blocks until the su shell exits, which happens after the driver ends and the
				// queued exit command runs.
				mProcess.waitFor();
			} catch(InterruptedException e) {
				//Do nothing
			}
			mProcess.destroy();
		}
		restoreBluetooth();
		sendMessage("Disconnected");
		
		//Announce that the driver has stopped
		stopIntent = new Intent("com.norlanor.sixaxiscompatibilitychecker.state");
		app.setIsDriverRunning(false);
		mService.getApplicationContext().sendBroadcast(stopIntent);
		
		try {
			// The lock socket is released before stopping the service so a later run can acquire
			// it.
			lockSocket.close();
		} catch(IOException e) {
			//Do nothing
		}
		
		mService.stopSelf();
	}
	
	/**
	 * Edge-triggered press detection with hysteresis: a message goes out only on the change into
	 * pressed at value <= threshold, and release needs value >= threshold + boundary; with 64 and
	 * 5, values 60, 64, 66 send one message and stay pressed, then 69 releases.
	 */
	private boolean processAnalogValue(int deviceId, boolean isDown, int analogValue, String keyName)
	{
		if(!isDown && analogValue <= mAnalogThreshold) {
			sendMessage("Client " + deviceId + ": " + keyName);
			isDown = true;
		} else if(isDown && analogValue >= (mAnalogThreshold + mAnalogBoundary)) {
			isDown = false;
		}
		
		return isDown;
	}

	public void stop() {
		mIsRunning = false;
	}
	
	private void rebuildMappings() {
		SharedPreferences prefs;
		
		mDeviceMappings[7] = mService.getString(R.string.controller_left);
		mDeviceMappings[5] = mService.getString(R.string.controller_right);
		mDeviceMappings[4] = mService.getString(R.string.controller_up);
		mDeviceMappings[6] = mService.getString(R.string.controller_down);
		mDeviceMappings[0] = mService.getString(R.string.controller_select);
		mDeviceMappings[16] = mService.getString(R.string.controller_power);
		mDeviceMappings[17] = mService.getString(R.string.controller_trackpad);
		mDeviceMappings[3] = mService.getString(R.string.controller_start);
		mDeviceMappings[15] = mService.getString(R.string.controller_square);
		mDeviceMappings[12] = mService.getString(R.string.controller_triangle);
		mDeviceMappings[13] = mService.getString(R.string.controller_circle);
		mDeviceMappings[14] = mService.getString(R.string.controller_cross);
		mDeviceMappings[10] = mService.getString(R.string.controller_l1);
		mDeviceMappings[8] = mService.getString(R.string.controller_l2);
		mDeviceMappings[11] = mService.getString(R.string.controller_r1);
		mDeviceMappings[9] = mService.getString(R.string.controller_r2);
		mDeviceMappings[1] = mService.getString(R.string.controller_analog1);
		mDeviceMappings[2] = mService.getString(R.string.controller_analog2);
		mDeviceMappings[18] = mService.getString(R.string.controller_analog1_left);
		mDeviceMappings[19] = mService.getString(R.string.controller_analog1_right);
		mDeviceMappings[20] = mService.getString(R.string.controller_analog1_up);
		mDeviceMappings[21] = mService.getString(R.string.controller_analog1_down);
		mDeviceMappings[22] = mService.getString(R.string.controller_analog2_left);
		mDeviceMappings[23] = mService.getString(R.string.controller_analog2_right);
		mDeviceMappings[24] = mService.getString(R.string.controller_analog2_up);
		mDeviceMappings[25] = mService.getString(R.string.controller_analog2_down);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mService);
		// Maps the 0–100 preference inversely onto 0–128: 50 gives 64, 20 gives 102.4 so less
		// stick travel triggers a press, and 100 gives 0.
		mAnalogThreshold = 128 * (1.0f - (((float)prefs.getInt("analog_threshold", 50)) / 100.0f));
	}
	
	private String translateKeyCode(int kc)
	{
		return(mDeviceMappings[kc]);
	}
	
	/**
	 * Synchronized so concurrent first calls start only one looper thread; later calls return the
	 * cached adapter.
	 */
	public static synchronized BluetoothAdapter getDefaultAdapter()
	{
		if(sAdapter != null)
			return sAdapter;
		
		// The flag lets the caller skip wait() when the helper thread has already notified, so
		// that notify is never missed.
		final boolean[] ok = {false};
		
		//Fetch the adapter on a thread with its own looper
		Thread thread = new Thread() {
			public void run()
			{
				Looper.prepare();
				sAdapter = BluetoothAdapter.getDefaultAdapter();
				synchronized(ok) {
					ok[0] = true;
					ok.notify();
				}
				// loop() keeps running here, so the helper thread stays alive after the adapter is
				// obtained.
				Looper.loop();
			}
		};
		
		thread.start();

		synchronized(ok) {
			if(!ok[0]) {
				try {
					// If interrupted, the method returns whatever sAdapter holds, possibly still
					// null.
					ok.wait();
				} catch(InterruptedException e) {
					//Do nothing
				}
			}
		}
		
		return sAdapter;
	}
}
