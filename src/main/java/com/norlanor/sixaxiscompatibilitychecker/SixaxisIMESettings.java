/*
 * Preference screen that loads R.xml.prefs and fills the default_ime list with the enabled input
 * methods other than this app's own, headed by a None entry whose value is -1. The list is rebuilt
 * each time the activity is created.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

public class SixaxisIMESettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnDismissListener {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		addPreferencesFromResource(R.xml.prefs);
		
		//Update the IME list
		InputMethodManager im;
		List<InputMethodInfo> imeList;
		List<String> names, values;
		ListPreference defaultIME;
		
		im = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE); 
		imeList = im.getEnabledInputMethodList();
		names = new ArrayList<String>();
		values = new ArrayList<String>();
		
		//Add an option to disable
		names.add("None");
		values.add("-1");
		
		// names and values stay parallel, each label at index i pairing with the id at the same
		// index; this package's own IME is skipped so it can't be chosen as its own default.
		for(InputMethodInfo ime : imeList) {
			if(!ime.getPackageName().equals(getPackageName())) {
				names.add(ime.loadLabel(getPackageManager()).toString());
				values.add(ime.getId());
			}
		}
		
		// The cast requires prefs.xml to declare default_ime as a ListPreference.
		defaultIME = (ListPreference)findPreference("default_ime");
		defaultIME.setEntries(names.toArray(new String[names.size()]));
		defaultIME.setEntryValues(values.toArray(new String[values.size()]));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}
}
