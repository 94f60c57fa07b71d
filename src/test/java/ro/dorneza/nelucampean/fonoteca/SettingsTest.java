/*
 * Checks the preference screens and the settings that change app behaviour: theme with restart,
 * start page, player jump size and notifications, shake to search and the battery prompt.
 * Preferences are written straight into the default shared preferences before launch, or changed
 * through a preference fragment opened in its own PreferencesActivity. Effects are read back from
 * the launched MainActivity, the service, Settings and the shadows for dialogs, toasts, sensors
 * and notifications.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Starts PreferencesActivity showing only the given fragment through EXTRA_SHOW_FRAGMENT and
     * returns the first attached fragment.
     */
    private PreferenceFragment open(Class<?> fragment) {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void threeHeadersOpenTheirScreens() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        prefs.onBuildHeaders(headers);
        assertEquals(3, headers.size());
        String[] titles = {"App", "Player", "Utilizator"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], headers.get(i).title);
            // Every header's fragment class must load and show more than one preference.
            assertTrue(open(classOf(headers.get(i).fragment)).getPreferenceScreen().getPreferenceCount() > 1);
        }
    }

    /**
     * Turns a header's fragment name into a class, failing the test with an AssertionError if it
     * is missing.
     */
    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Applies a theme as the list does on a pick, then answers the confirmation dialog with the
     * positive button for Da and the negative one otherwise.
     */
    private void chooseTheme(String theme, String answer) {
        ListPreference tema = (ListPreference) open(PreferenceFragmentApp.class).findPreference("appTheme");
        // as the list preference does with the row the user picked
        if (tema.getOnPreferenceChangeListener().onPreferenceChange(tema, theme)) tema.setValue(theme);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(answer.equals("Da") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void themeChangeAsksForARestart() {
        // Declining the restart keeps the choice and only warns by toast; the next launch uses the
        // dark theme.
        chooseTheme("dark", "Nu");
        assertEquals("Tema vizuală aleasă va fi aplicată la următoarea pornire a aplicației!", ShadowToast.getTextOfLatestToast());
        launch();
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(activity).callGetThemeResId());
        chooseTheme("light", "Da");
        // Accepting restarts MainActivity, and Settings resolves the light choice to AppTheme.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(R.style.AppTheme, new Settings(app).getAppThemeID());
    }

    @Test
    public void theChosenStartPageIsShown() {
        prefs().edit().putString("appScreen", "2").apply();
        launch();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
    }

    /**
     * A down and an up 100 ms apart is a tap, short enough not to count as holding.
     */
    private void tapFastForward() {
        View ff = activity.findViewById(R.id.button_player_ff);
        long now = SystemClock.uptimeMillis();
        ff.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ff.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void playerOptionsChangeWhatTheServiceDoes() throws Exception {
        prefs().edit().putString("clickJump", "30").putBoolean("showNotification", false).apply();
        // the speed is set from the Player tab only
        assertNull(open(PreferenceFragmentPlayer.class).findPreference("playbackSpeed"));
        playLocal(90);
        tapFastForward();
        advance(500);
        // With a jump of 30, one tap moves progress to at least 30000 ms; with notifications off
        // none are posted.
        assertTrue(service.getCurrentPlaylistItem().getProgress() >= 30000);
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    private void shake() {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // One event with 40 on the x axis and gravity on z stands for a shake.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{40f, 0f, 9.8f}).setTimestamp(5_000_000_000L).build());
    }

    private void launchWithAccelerometer() {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before launch so the activity can find it when it registers
        // its listener; the random dialog is then opened so a shake has something to close.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        launch();
        activity.arataDialogRandom();
    }

    @Test
    public void shakeOpensTheSearchWhenOnAndClosesDialogs() {
        prefs().edit().putBoolean("shakeSearch", true).apply();
        launchWithAccelerometer();
        shake();
        assertFalse(activity.dialogRandom.isShowing());
        assertTrue(activity.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void shakeOnlyClosesDialogsWhenOff() {
        prefs().edit().putBoolean("shakeSearch", true).apply();
        launchWithAccelerometer();
        // The preference is turned off after launch, so the setting has to be read when the shake
        // arrives, not at start.
        prefs().edit().putBoolean("shakeSearch", false).apply();
        shake();
        assertFalse(activity.dialogRandom.isShowing());
        assertFalse(activity.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void batteryPromptOffersTheCheckboxTheSecondTimeAndThenStops() {
        launch();
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, first.findViewById(R.id.checkBoxDisable).getVisibility());
        first.findViewById(R.id.buttonCancel).performClick();
        idle();
        // Cancelling the first prompt, which has no checkbox, counts one showing.
        assertEquals(1, new Settings(app).getBatteryOptimization());

        // Resetting the dialog shadows lets getLatestDialog show only a dialog opened after this
        // point.
        ShadowDialog.reset();
        controller.stop().start();
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        CheckBox box = second.findViewById(R.id.checkBoxDisable);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(true);
        second.findViewById(R.id.buttonCancel).performClick();
        idle();
        // Cancelling with the checkbox ticked stores -1, and after that no prompt appears on a
        // later start.
        assertEquals(-1, new Settings(app).getBatteryOptimization());

        ShadowDialog.reset();
        controller.stop().start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
