/*
 * Runs the user account settings screen: a password change dialog checked locally, a profile
 * editing dialog, and a placeholder for the profile entry. Both dialogs hand their input to
 * JSONfetcher, a background task that picks the server URL and the reply handling from the shared
 * act field. Because of that, act is set right before each execute call. Every reply is read from
 * its "d" key, and success or failure is shown with arataAlerta. The locally saved password
 * changes only after the server confirms.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceFragmentUser extends PreferenceFragment {

	Settings settings;

	/**
	 * Reused for every profile display, so parseJson can close the same dialog after a successful
	 * update.
	 */
	Dialog dialogProfil;

	private final int ACT_CHANGE_PASSWORD = 1;
	private final int ACT_VIEW_PROFILE = 2;
	private final int ACT_CHANGE_PROFILE = 3;
	/**
	 * Each JSONfetcher reads act in doInBackground and again in onPostExecute, so it must not
	 * change while a task is running.
	 */
	private int act = ACT_CHANGE_PASSWORD;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.prefs_user);

		settings = new Settings(MainActivity.context);
		dialogProfil = new Dialog(getActivity());

		Preference prefsUserChangePw = findPreference("prefsUserChangePw");
		prefsUserChangePw.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				arataDialogSchimbareParola();
				return true;
			}
		});

		Preference prefsUserProfile = findPreference("prefsUserProfile");
		prefsUserProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The profile entry only shows a notice; this click does not open the profile
				// dialog.
				Toast.makeText(MainActivity.context, "Opțiune în curs de dezvoltare!", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	/**
	 * Fills the profile dialog with the values the server returned and wires its two buttons.
	 * Saving requires a non-empty email and sends name, email and details, in that order, as the
	 * task's three arguments.
	 */
	private void arataDialogSchimbareProfil(String nume, String email, String info) {
		dialogProfil.setTitle("Profil personal");
		dialogProfil.setContentView(R.layout.pref_profil);
		final EditText editTextNume = dialogProfil.findViewById(R.id.settings_nume);
		final EditText editTextEmail = dialogProfil.findViewById(R.id.settings_email);
		final EditText editTextProfil = dialogProfil.findViewById(R.id.settings_detalii);
		editTextNume.setText(nume);
		editTextEmail.setText(email);
		editTextProfil.setText(info);
		Button b_update_info = dialogProfil.findViewById(R.id.settings_b_update_info);
		Button b_reset_info = dialogProfil.findViewById(R.id.settings_b_reset_info);

		b_update_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editTextEmail.getText().length() < 1) {
					arataAlerta("Eroare", "Câmpul email nu poate fi gol!");
				} else {
					String profil[] = {
							editTextNume.getText().toString(),
							editTextEmail.getText().toString(),
							editTextProfil.getText().toString()};
					act = ACT_CHANGE_PROFILE;
					new JSONfetcher().execute(profil);
				}
			}
		});

		b_reset_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogProfil.dismiss();
			}
		});

		// The layout params copy the current window attributes and are applied after show, so the
		// dialog spans the full width and is only as tall as its content.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialogProfil.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogProfil.show();
		dialogProfil.getWindow().setAttributes(lp);
	}

	/**
	 * Builds a fresh dialog on each call. The new password is sent only when three checks pass in
	 * this order: the old one matches the stored password, the two new entries agree, and the
	 * confirmation has at least 6 characters.
	 */
	private void arataDialogSchimbareParola() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setTitle("Schimbare parolă");
		dialog.setContentView(R.layout.dialog_schimbare_parola);
		final EditText editText_sp_old = dialog.findViewById(R.id.editText_sp_old);
		final EditText editText_sp_new = dialog.findViewById(R.id.editText_sp_new);
		final EditText editText_sp_conf = dialog.findViewById(R.id.editText_sp_conf);
		TextView tvSchimbare = dialog.findViewById(R.id.textViewSchimbareParola);
		final Button button_sp_schimba = dialog.findViewById(R.id.button_sp_schimba);
		Button button_sp_reset = dialog.findViewById(R.id.button_sp_reset);
		Button button_sp_inchide = dialog.findViewById(R.id.button_sp_inchide);

		tvSchimbare.setText(getString(R.string.schimbare_parola_pentru_utilizatorul) + " " + settings.getUserName());

		button_sp_inchide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		button_sp_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editText_sp_old.setText("");
				editText_sp_new.setText("");
				editText_sp_conf.setText("");
			}
		});

		button_sp_schimba.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each failed check clears only the old password field and keeps the dialog open.
				// For example, "abc12" typed twice passes the match check but fails the length
				// check with 5 characters.
				if (!editText_sp_old.getText().toString().equals(settings.getPassword())) {
					arataAlerta("Eroare parolă veche", "Parola veche este incorectă");
					editText_sp_old.setText("");
					return;
				}
				if (!editText_sp_new.getText().toString().equals(editText_sp_conf.getText().toString())) {
					arataAlerta("Eroare confirmare parolă", "Parola nouă nu corespunde în cele doua câmpuri");
					editText_sp_old.setText("");
					return;
				}
				if (editText_sp_conf.getText().length() < 6) {
					arataAlerta("Eroare lungime parolă", "Parola nouă trebuie să conțină cel putin 6 caractere");
					editText_sp_old.setText("");
					return;
				}

				// act is set before the task starts, and the dialog closes right away, so the
				// server's answer appears as a separate alert.
				act = ACT_CHANGE_PASSWORD;
				new JSONfetcher().execute(editText_sp_new.getText().toString());

				dialog.dismiss();
			}
		});

		editText_sp_conf.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// Pressing Done on the confirmation field runs the same checks as the change
				// button. Returning false leaves the keyboard's default handling in place.
				if (i == EditorInfo.IME_ACTION_DONE) {
					button_sp_schimba.callOnClick();
				}
				return false;
			}
		});

		dialog.show();
	}

	/**
	 * Keeps its arguments so that parseJson can store the new password only after the server
	 * confirms it.
	 */
	private class JSONfetcher extends AsyncTask<String, Void, JSONObject> {

		private String args[] = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!settings.isConnectedToInternet()) {
				settings.arataDialogNeconectat();
				// Cancelling here means onPostExecute is not called, so no server alert follows
				// the offline dialog.
				this.cancel(true);
			}
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			this.args = args;
			String url;
			// The endpoint depends on act. For a password change the new password is URL-encoded
			// first, so "a b&c" becomes "a+b%26c". If encoding fails, an empty string is sent.
			switch (act) {
				case ACT_CHANGE_PASSWORD:
					String pw = "";
					try {
						pw = URLEncoder.encode(args[0], "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					url = settings.getChangePassUrl(pw);
					break;
				case ACT_VIEW_PROFILE:
					url = settings.getUrlViewProfile();
					break;
				case ACT_CHANGE_PROFILE:
					url = settings.getUrlUpdateProfile(args);
					break;
				default:
					url = "http://api.example/fonoteca/api/json.php";
			}
			JSONParser jParser = new JSONParser();
			// the URL may carry the user's password, so only the action is logged
			Log.d("UserSettings", "doInBackground act: " + act);
			return jParser.getJSONFromUrl(url);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			parseJson(json);
		}

		/***
		 * Interpretarea răspunsului serverului în funcție de acțiunea curentă.
		 */
		public void parseJson(JSONObject json) {
			// A body that is not JSON gets the same message as an answer without the data.
			if (json == null) json = new JSONObject();
			// A missing "d" key, or a value of the wrong type, throws JSONException and ends in
			// the generic server error alert.
			try {
				switch (act) {
					case ACT_CHANGE_PASSWORD:
						// For password and profile changes "d" is a success flag, and only true
						// stores the new password locally.
						if (json.getBoolean("d")) {
							settings.setPassword(args[0]);
							arataAlerta("Parola schimbata", "Parola a fost schimbata cu succes");
						} else {
							arataAlerta("Eroare!", "Parola nu a fost schimbata! ");
						}
						break;
					case ACT_VIEW_PROFILE:
						// For viewing, "d" is an object whose three text fields fill the profile
						// dialog.
						JSONObject j = json.getJSONObject("d");
						arataDialogSchimbareProfil(j.getString("real_name"), j.getString("email"), j.getString("extra_info"));
						break;
					case ACT_CHANGE_PROFILE:
						if (json.getBoolean("d")) {
							arataAlerta("Profil  modificat!", "Profilul tău a fost modificat cu succes");
							dialogProfil.dismiss();
						} else {
							arataAlerta("Eroare!", "Profilul nu a fost modificat! ");
						}
						break;
					default:
						break;
				}
			} catch (JSONException e) {
				arataAlerta("Eroare!", "A apărut o problemă la preluarea datelor de pe server!");
				e.printStackTrace();
			}
		}

	}

	private void arataAlerta(String titlu, String mesaj) {
		// An answer that arrives after the screen was left has no screen to show it on.
		if (getActivity() == null) return;
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(titlu);
		alert.setMessage(mesaj);
		alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}
}
