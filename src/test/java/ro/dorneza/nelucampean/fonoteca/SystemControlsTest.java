/*
 * Tests that system-level controls act on a playing PlayerService: notification actions,
 * media-session buttons, headset unplug broadcasts, the headset hook receiver and audio focus
 * changes. Each test first uses playTwo to get the service playing, then delivers one control and
 * waits for the service's playing state to settle. The last test turns the pauseOnUnhook
 * preference off before playback starts, to show that unplugging then leaves playback running.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemControlsTest extends AppTestBase {

    /**
     * Puts a catalog piece and a local file in the playlist, starts the entry at index 0 and
     * blocks until the service reports playback, so the playlist has a next entry to skip to.
     */
    private void playTwo() throws Exception {
        launch();
        activity.addPiesaToPlaylist(piece(105), false);
        activity.loadFile(localMp3("doi.mp3", 30));
        activity.playerService.playSelected(0);
        waitUntil(service::isPlaying);
    }

    @Test
    public void notificationMediaButtonsAndHeadsetActOnTheService() throws Exception {
        playTwo();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
        assertNotNull(notification);
        // The entry at index 0 is piece 105, so its title is the one the notification shows.
        assertEquals("Steaua fără nume", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notification.actions.length);
        assertEquals("Pauză", notification.actions[1].title);
        // Robolectric does not fire PendingIntents, so the test takes the intent saved in the
        // action and hands it to onStartCommand itself, as the system would.
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 2);
        idle();
        assertFalse(service.isPlaying());

        Intent next = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // the system's media session hands the button to the session's callback
        java.lang.reflect.Field callback = PlayerService.class.getDeclaredField("mediaSessionCallback");
        // getDeclaredField skips access checks, so setAccessible is needed before the test can
        // read the field.
        callback.setAccessible(true);
        ((android.support.v4.media.session.MediaSessionCompat.Callback) callback.get(service)).onMediaButtonEvent(next);
        waitUntil(service::isPlaying);
        // Skipping forward moves the saved playlist cursor from 0 to 1.
        assertEquals(1, new Settings(app).getPlaylistCursor());

        // A state of 0 means the headset was unplugged; the pause relies on the pauseOnUnhook
        // preference's default, which the last test turns off.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(service.isPlaying());

        Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        new RemoteControlReceiver().onReceive(app, hook);
        // Robolectric only records activities that are started, so the test passes the receiver's
        // intent to the activity itself.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        waitUntil(service::isPlaying);
    }

    @Test
    public void audioFocusLossPausesAndItsReturnResumes() throws Exception {
        playTwo();
        service.afChangeListener.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(service.isPlaying());
        service.afChangeListener.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        waitUntil(service::isPlaying);
    }

    @Test
    public void withoutPauseOnUnplugTheHeadsetLeavesPlaybackOn() throws Exception {
        // The preference is written before playback starts, so the service reads false when the
        // unplug arrives.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pauseOnUnhook", false).apply();
        playTwo();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertTrue(service.isPlaying());
    }
}
