/*
 * Collects a user name and password, stores both through Settings and starts the background login,
 * which reports the outcome in a toast.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for the user name and password and logs in with them. Settings.webLogin closes this
 * screen on success.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Settings settings = new Settings(this);
        // The theme is set before super.onCreate so it applies to the views that setContentView
        // inflates.
        setTheme(settings.getAppThemeID());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EditText user = findViewById(R.id.editTextUser);
        EditText parola = findViewById(R.id.editTextParola);
        user.setText(settings.getUserName());
        findViewById(R.id.buttonLogin).setOnClickListener(v -> {
            // Either field empty stops here, so nothing is stored and no request is made.
            if (user.getText().length() == 0 || parola.getText().length() == 0) {
                Toast.makeText(this, "Completați numele de utilizator și parola!", Toast.LENGTH_LONG).show();
                return;
            }
            // Both values are stored first because webLogin reads them back from preferences
            // instead of taking them as arguments.
            settings.setUserName(user.getText().toString());
            settings.setPassword(parola.getText().toString());
            settings.webLogin(true);
        });
    }
}
