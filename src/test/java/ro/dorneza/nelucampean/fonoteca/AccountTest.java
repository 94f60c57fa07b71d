/*
 * Drives LoginActivity, MainActivity and the user preferences screen against the local
 * FonotecaServer to check login, refused credentials, the silent login at start and the password
 * change dialog. A successful login shows up as the login screen finishing and an intent carrying
 * loginSuccess. The tests hand that intent to MainActivity through controller.newIntent before the
 * catalogue's three categories appear. Server answers arrive asynchronously, so every effect of
 * one is checked through waitUntil, while checks made on the device alone are asserted at once.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    /**
     * Types the credentials and taps the button without waiting, because the server answers later;
     * callers wait on isFinishing or on a toast.
     */
    private LoginActivity login(String user, String parola) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUser)).setText(user);
        ((EditText) login.findViewById(R.id.editTextParola)).setText(parola);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    @Test
    public void loginWithTheDemoUserStoresTheIdAndLoadsTheCatalogue() {
        launch();
        assertNull(mainList().getAdapter());
        LoginActivity login = login("demo", "teatru123");
        waitUntil(login::isFinishing);
        Settings settings = new Settings(app);
        // The server's ID for demo, 7, is stored in Settings.
        assertEquals(7, settings.getUserID());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("loginSuccess", false));
        // Delivers the started intent to the running MainActivity as the system would; only then
        // does the catalogue load.
        controller.newIntent(started);
        waitUntil(() -> mainList().getAdapter() != null && mainList().getAdapter().getCount() == 3);
    }

    @Test
    public void wrongOrEmptyCredentialsAreRefused() {
        LoginActivity login = login("demo", "gresit");
        waitUntil(() -> "Numele de utilizator sau parola sunt greșite!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A refused login stores no user ID, which reads back as 0.
        assertEquals(0, new Settings(app).getUserID());

        // The empty field is caught before any request, so the toast is checked without waiting,
        // and the stored password is still the one from the refused attempt.
        login("demo", "");
        assertEquals("Completați numele de utilizator și parola!", ShadowToast.getTextOfLatestToast());
        assertEquals("gresit", new Settings(app).getPassword());
    }

    @Test
    public void silentLoginOnStartFillsTheCatalogue() {
        new Settings(app).setUserName("demo");
        new Settings(app).setPassword("teatru123");
        launch();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("loginSuccess", false));
        // The login is silent: it shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        controller.newIntent(started);
        waitUntil(() -> mainList().getAdapter() != null && mainList().getAdapter().getCount() == 3);
    }

    private PreferenceFragment userSettings() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent().putExtra(PreferencesActivity.EXTRA_SHOW_FRAGMENT, PreferenceFragmentUser.class.getName()))
                .setup().get();
        idle();
        // idle lets the activity attach the requested fragment before it is read.
        return (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
    }

    /**
     * Opens the dialog through the preference's own click listener, fills the old, new and
     * confirmation fields and taps the change button, without waiting for an answer.
     */
    private void submitPassword(PreferenceFragment fragment, String old, String parola, String confirmare) {
        fragment.getPreferenceScreen().findPreference("prefsUserChangePw").getOnPreferenceClickListener()
                .onPreferenceClick(fragment.findPreference("prefsUserChangePw"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_sp_old)).setText(old);
        ((EditText) dialog.findViewById(R.id.editText_sp_new)).setText(parola);
        ((EditText) dialog.findViewById(R.id.editText_sp_conf)).setText(confirmare);
        dialog.findViewById(R.id.button_sp_schimba).performClick();
    }

    private String changePassword(PreferenceFragment fragment, String old, String parola, String confirmare) {
        submitPassword(fragment, old, parola, confirmare);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared so that the next call waits for its own alert instead of returning this one.
        ShadowAlertDialog.reset();
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void changePasswordChecksThenChangesItOnTheServer() {
        loggedIn();
        launch();
        PreferenceFragment fragment = userSettings();
        int before = server.getPieces().size();
        assertEquals("Parola veche este incorectă", changePassword(fragment, "x", "noua123", "noua123"));
        assertEquals("Parola nouă nu corespunde în cele doua câmpuri", changePassword(fragment, "teatru123", "noua123", "alta123"));
        assertEquals("Parola nouă trebuie să conțină cel putin 6 caractere", changePassword(fragment, "teatru123", "scurt", "scurt"));
        // None of the three refusals changed the stored password.
        assertEquals("teatru123", new Settings(app).getPassword());
        assertEquals("Parola a fost schimbata cu succes", changePassword(fragment, "teatru123", "noua123", "noua123"));
        assertEquals("noua123", new Settings(app).getPassword());
        // The server's piece list is the same size after the change.
        assertEquals(before, server.getPieces().size());

        LoginActivity login = login("demo", "noua123");
        waitUntil(login::isFinishing);

        fragment.findPreference("prefsUserProfile").getOnPreferenceClickListener()
                .onPreferenceClick(fragment.findPreference("prefsUserProfile"));
        assertEquals("Opțiune în curs de dezvoltare!", ShadowToast.getTextOfLatestToast());

        // the screen is left before the server answers: the new password is still kept
        submitPassword(fragment, "noua123", "alta456", "alta456");
        // commitNow removes the fragment at once, so the answer arrives when no screen is left.
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        waitUntil(() -> new Settings(app).getPassword().equals("alta456"));
    }
}
