/*
 * Exercises the player controls, the sleep timer, seeking by hold and by dialog, playback speed
 * and the playlist options menu against a bound PlayerService. Tests start playback through
 * helpers from the shared base, then move the clock with advance and read state back from the
 * service, the player views and Settings. The playlist lives both in the static
 * PlayerService.playList and in the database behind playlistItemDao, and several asserts check
 * that the two agree.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayerTest extends AppTestBase {

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Finds the player fragment among the activity's fragments; get fails the test if none is
     * attached.
     */
    private PlayerFragment fragment() {
        return (PlayerFragment) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlayerFragment).findFirst().get();
    }

    private void clickDialogRow(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.listViewSleepTimer);
        // Passes a real row view built by the adapter, since the dialog's click handler may read
        // that view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void playsNextPreviousStopsAndKeepsProgress() {
        launch();
        activity.findViewById(R.id.button_player_play_pause).performClick();
        // Play with an empty playlist only shows the empty-playlist toast.
        assertEquals(activity.getString(R.string.empty_playlist), ShadowToast.getTextOfLatestToast());

        activity.addPiesaToPlaylist(piece(112), true);
        activity.addPiesaToPlaylist(piece(113), false);
        waitUntil(service::isPlaying);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The play-pause and stop icons must have the same intrinsic width.
        assertEquals(((ImageView) activity.findViewById(R.id.button_player_play_pause)).getDrawable().getIntrinsicWidth(),
                ((ImageView) activity.findViewById(R.id.button_player_stop)).getDrawable().getIntrinsicWidth());
        waitUntil(() -> seekBar.getProgress() > 20);
        String time = view(R.id.textViewPlayerTime).getText().toString();
        // The total shown for piece 112 is four seconds, so the text ends with that length.
        assertTrue(time, time.endsWith("/ 00:04"));

        activity.findViewById(R.id.button_player_next).performClick();
        waitUntil(service::isPlaying);
        // Next moves the stored cursor to 1 and marks the first item played; previous brings it
        // back to 0.
        assertEquals(1, new Settings(app).getPlaylistCursor());
        assertTrue(PlayerService.playList.get(0).isPlayed());
        activity.findViewById(R.id.button_player_previous).performClick();
        waitUntil(service::isPlaying);
        assertEquals(0, new Settings(app).getPlaylistCursor());
        // Playing 1.5 s before stopping leaves a saved progress above 1000 ms, which the reloaded
        // playlist checks at the end.
        advance(1500);
        activity.findViewById(R.id.button_player_stop).performClick();
        idle();
        assertFalse(service.isPlaying());
        assertEquals(0, seekBar.getProgress());
        assertEquals("00:00 / 00:00", view(R.id.textViewPlayerTime).getText().toString());
        // play after stop holds the wake lock again
        activity.findViewById(R.id.button_player_play_pause).performClick();
        waitUntil(service::isPlaying);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.findViewById(R.id.button_player_stop).performClick();

        // a new service reads the playlist back from the database
        PlayerService.playList.clear();
        Robolectric.buildService(PlayerService.class).create();
        PlayerService.refreshPlayList();
        assertEquals(2, PlayerService.playList.size());
        assertTrue(PlayerService.playList.get(0).isPlayed());
        assertTrue(PlayerService.playList.get(0).getProgress() > 1000);
    }

    @Test
    public void playingToTheEndMovesToTheNextItem() throws Exception {
        launch();
        activity.loadFile(localMp3("a.mp3", 2));
        activity.loadFile(localMp3("b.mp3", 2));
        activity.playerService.playSelected(0);
        // Two short files in a row: when the first ends, the cursor moves to 1 and the second
        // plays without user action.
        waitUntil(() -> new Settings(app).getPlaylistCursor() == 1 && service.isPlaying());
        assertTrue(PlayerService.playList.get(0).isPlayed());
    }

    @Test
    public void sleepTimerCountsDownStopsPlaybackAndRemembersTheMinutes() throws Exception {
        playLocal(90);
        activity.findViewById(R.id.layoutSleepTimer).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkboxSleepTimer)).setChecked(true);
        // Row 0 is the one-minute choice, as the stored minutes show afterwards; after one second
        // the countdown reads 00:5x.
        clickDialogRow(dialog, 0);
        advance(1000);
        String left = view(R.id.textViewPlayerSleepTime).getText().toString();
        assertTrue(left, left.startsWith("00:5"));
        assertTrue(service.isPlaying());
        advance(60000);
        assertFalse(service.isPlaying());
        assertEquals(1, new Settings(app).getSleepMinutes());
        // When the timer runs out, playback stops and the label returns to the remembered length.
        assertEquals("1:00", view(R.id.textViewPlayerSleepTime).getText().toString());

        // a tap starts the remembered minutes, a second tap stops the timer
        activity.findViewById(R.id.layoutSleepTimer).performClick();
        advance(1000);
        assertTrue(view(R.id.textViewPlayerSleepTime).getText().toString().startsWith("00:5"));
        activity.findViewById(R.id.layoutSleepTimer).performClick();
        assertEquals("Oprirea programată a fost dezactivată.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Holds a button by dispatching a down event, moving the clock, then an up event, and lets 3 s
     * more play before reading progress. For a 2000 ms hold on fast forward that means two 30 s
     * jumps plus about 5 s of playback, roughly 65000 ms.
     */
    private int hold(int button, long millis) {
        View view = activity.findViewById(button);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        advance(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        advance(3000);
        return service.getCurrentPlaylistItem().getProgress();
    }

    @Test
    public void holdingFastForwardOrRewindRepeatsTheJumpUntilReleased() throws Exception {
        playLocal(600);
        int start = service.getCurrentPlaylistItem().getProgress();
        // two 30 s jumps in 2 s, then only playback
        int forward = hold(R.id.button_player_ff, 2000) - start;
        assertTrue("" + forward, forward >= 61000 && forward < 70000);
        start = service.getCurrentPlaylistItem().getProgress();
        int back = hold(R.id.button_player_rew, 1000) - start;
        // A 1000 ms rewind hold makes one 30 s jump back while about 4 s play, so the net is near
        // -26000 ms.
        assertTrue("" + back, back >= -29000 && back < -21000);
    }

    private Dialog openJumpToTime() {
        activity.findViewById(R.id.jumpToTime).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void jumpToTimeSeeksAndTheFieldsRefuseOutOfRangeNumbers() throws Exception {
        // The track is 3725 s, that is 62 min 5 s, so 63 minutes is refused and cleared, as are 60
        // seconds.
        playLocal(3725);
        Dialog dialog = openJumpToTime();
        EditText minut = dialog.findViewById(R.id.spinnerJumpMinut);
        EditText secunda = dialog.findViewById(R.id.spinnerJumpSecunda);
        minut.setText("63");
        assertEquals("", minut.getText().toString());
        secunda.setText("60");
        assertEquals("", secunda.getText().toString());
        minut.setText("61");
        // 61:50 is 3710 s; after one more second the progress must fall between 3710000 and
        // 3720000 ms.
        secunda.setText("50");
        dialog.findViewById(R.id.buttonJumpOk).performClick();
        advance(1000);
        int progress = service.getCurrentPlaylistItem().getProgress();
        assertTrue("" + progress, progress >= 3710000 && progress < 3720000);
        // opened again, it holds the whole minutes played
        assertEquals("61", ((EditText) openJumpToTime().findViewById(R.id.spinnerJumpMinut)).getText().toString());
    }

    @Test
    public void speedIsAppliedAndShown() throws Exception {
        playLocal(30);
        activity.findViewById(R.id.layoutPlaySpeed).performClick();
        // Row 4 is speed 1.5, stored as 15. Over 2000 ms of clock about 3000 ms of audio should
        // play, so 2500 to 3500 is accepted.
        clickDialogRow(ShadowDialog.getLatestDialog(), 4);
        assertEquals("1.5", view(R.id.textViewPlaySpeed).getText().toString());
        assertEquals(15, new Settings(app).getPlaybackSpeed());
        int start = service.getCurrentPlaylistItem().getProgress();
        advance(2000);
        int played = service.getCurrentPlaylistItem().getProgress() - start;
        assertTrue("" + played, played > 2500 && played < 3500);
    }

    /**
     * Opens the options dialog for a playlist position and taps the option at index which, then
     * lets the main looper finish the result.
     */
    private void option(int position, int which) {
        fragment().dialogOptiuniPlaylist(position);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
        idle();
    }

    private List<String> stored() {
        // Reads titles straight from the database, in the order the dao returns them.
        return PlayerService.playlistItemDao.queryForAll().stream().map(PlaylistItem::getTitlu).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void playlistOptionsActOnTheListAndTheDatabase() throws Exception {
        launch();
        for (String name : new String[]{"a", "b", "c", "d"}) activity.loadFile(localMp3(name + ".mp3", 3));
        activity.addPiesaToPlaylist(piece(101), false);
        // Option 0 on the online piece at position 4 queues one download request.
        option(4, 0);
        android.app.DownloadManager dm = (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, org.robolectric.Shadows.shadowOf(dm).getRequestCount());
        // Option 1 removes the item at position 1, here b, from the database.
        option(1, 1);
        assertEquals(List.of("a", "c", "d", "O scrisoare pierdută - I.L. Caragiale"), stored());
        // Option 3 keeps all four rows, and afterwards the in-memory list follows the same order
        // as the stored titles.
        option(0, 3);
        assertEquals(4, stored().size());
        assertEquals(stored(), PlayerService.playList.stream().map(PlaylistItem::getTitlu).collect(java.util.stream.Collectors.toList()));
        String kept = PlayerService.playList.get(2).getTitlu();
        // Option 2 keeps only the selected item, and option 4 then empties both the database and
        // the static list.
        option(2, 2);
        assertEquals(List.of(kept), stored());
        option(0, 4);
        assertEquals(List.of(), stored());
        assertTrue(PlayerService.playList.isEmpty());

        // cleared while the second item played, a shorter new list starts from its first item
        activity.loadFile(localMp3("e.mp3", 3));
        activity.loadFile(localMp3("f.mp3", 3));
        activity.playerService.playSelected(1);
        waitUntil(service::isPlaying);
        // The list is cleared while position 1 plays, and the new list has one item, so play must
        // start at g rather than reuse the old cursor.
        option(0, 4);
        activity.loadFile(localMp3("g.mp3", 3));
        activity.findViewById(R.id.button_player_play_pause).performClick();
        waitUntil(service::isPlaying);
        assertEquals("g", service.getCurrentPlaylistItem().getTitlu());
    }
}
