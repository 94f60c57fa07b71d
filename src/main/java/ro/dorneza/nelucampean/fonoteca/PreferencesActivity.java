/*
 * Lists the settings headers from a resource, applies the stored theme first, and lets only the
 * three settings fragments named in isValidFragment open.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.List;

public class PreferencesActivity extends PreferenceActivity {

	Settings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		settings = new Settings(getApplicationContext());
		// setTheme runs before super.onCreate so the theme is in place before the activity builds
		// its views.
		setTheme(settings.getAppThemeID());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.prefs_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return (PreferenceFragmentApp.class.getName().equals(fragmentName)
				|| PreferenceFragmentPlayer.class.getName().equals(fragmentName)
				|| PreferenceFragmentUser.class.getName().equals(fragmentName));
	}

}
