package com.norlanor.sixaxiscompatibilitychecker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text, opened from the main screen's options menu.
 */
public class SixaxisHelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
