/*
 * Shows the app settings screen and turns a theme choice into a confirmation dialog. Confirming
 * saves the theme and relaunches the app, while declining only shows a message that the theme
 * applies at the next start. The chosen value waits in the theme field between the list change and
 * the button press. The shared-preferences listener refreshes the storage directory summary when
 * that key changes.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

public class PreferenceFragmentApp extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    Settings settings;
    ListPreference temaPreference;

    Preference dirPreference;

    String theme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.prefs_app);

        settings =new Settings(getActivity());
        // Starts as the stored value and is overwritten by each new list choice before
        // confirmRestart reads it.
        theme = settings.getAppTheme();

        temaPreference = (ListPreference) findPreference("appTheme");

        temaPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true below lets the list preference keep the new value, whichever
                // dialog button the user presses later.
                theme = newValue.toString();
                confirmRestart();
                return true;
            }
        });
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void confirmRestart() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Restart necesar");
        alertDialogBuilder
                .setMessage("Reporniți aplicația pentru a schimba tema vizuală?")
                .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The theme is saved before the relaunch. The launch intent's CLEAR_TASK
                        // and NEW_TASK flags finish the activities of the current task and start
                        // the launcher activity afresh.
                        settings.setAppTheme(theme);
                        PackageManager packageManager = getActivity().getBaseContext().getPackageManager();
                        Intent intent = packageManager.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PreferenceFragmentApp.this.startActivity(intent);

                        dialog.dismiss();
                    }
                }).setNegativeButton("Nu", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining does not save the theme through settings; it only tells the user when
                // the choice takes effect.
                Toast.makeText(getActivity(), "Tema vizuală aleasă va fi aplicată la următoarea pornire a aplicației!", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Only the storageDir key updates the summary, and only while dirPreference is set. The
        // text is read from settings, not from the preferences passed in.
        if (s.equals("storageDir") && dirPreference != null) {
            dirPreference.setSummary(String.format(getString(R.string.pref_dir_summary), settings.getStorageDir()));
        }
    }
}
