package com.norlanor.sixaxiscompatibilitychecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process stream line by line to its end, so the process never blocks on a full pipe.
 * Given the application, each line goes to its message queue.
 */
public class StreamGobbler extends Thread {
	private InputStream mStream;
	private SixaxisApplication mApp;

	public StreamGobbler(InputStream stream) {
		this(stream, null);
	}

	public StreamGobbler(InputStream stream, SixaxisApplication app) {
		mStream = stream;
		mApp = app;
	}

	@Override
	public void run() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(mStream));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (mApp != null) {
					mApp.sendMessage(line);
				}
			}
		} catch (IOException e) {
			//Stream closed with the process
		}
	}
}
