/*
 * Broadcasts each text message as an Intent with the
 * "com.norlanor.sixaxiscompatibilitychecker.message" action, carrying the text in its "text"
 * extra.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import android.content.Context;
import android.content.Intent;

public class MessageReporter {
	private Context mContext;

	public MessageReporter(Context context) {
		mContext = context;
	}

	public void sendMessage(String message) {
		Intent i = new Intent("com.norlanor.sixaxiscompatibilitychecker.message");
		i.putExtra("text", message);
		mContext.sendBroadcast(i);
	}
}
