/*
 * Holds process-wide state shared across components: a driver-running flag, and a
 * LinkedBlockingQueue with no capacity limit that sendMessage fills and the activity drains. An
 * interrupted take or put is swallowed, so takeNextMessage then returns "" and sendMessage drops
 * its message.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import android.app.Application;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SixaxisApplication extends Application {
	private final BlockingQueue<String> mMessageQueue = new LinkedBlockingQueue<String>();
	private boolean mIsDriverRunning = false;
	
	public boolean isDriverRunning() {
		return mIsDriverRunning;
	}
	
	public void setIsDriverRunning(boolean isRunning) {
		mIsDriverRunning = isRunning;
	}
	
	public boolean hasMessage() {
		return mMessageQueue.size() > 0;
	}
	
	public String takeNextMessage() {
		String msg = "";
		try {
			msg = mMessageQueue.take();
		} catch (InterruptedException e) {
		}
		return msg;
	}
	
	public void sendMessage(String message) {
		try {
			mMessageQueue.put(message);
		} catch (InterruptedException e) {
		}
	}
}
