package ro.dorneza.nelucampean.fonoteca;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PreferenceFragmentPlayer extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.prefs_player);
	}
}
