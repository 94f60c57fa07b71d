/*
 * Exercises the piece operations dialog, downloads through the system download manager, the files
 * tab and opening audio from other apps, driving a real MainActivity and PlayerService under
 * Robolectric. Most tests run a search or launch, act through a long-press dialog or list tap,
 * then wait for the service to reach the expected playing item. Download requests are read back
 * from the shadow download manager and completed by hand, so each test controls the file on disk
 * and the broadcast that follows. PlayerService.playList is a static list that the tests inspect
 * directly.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesTest extends AppTestBase {

    /**
     * Shadow of the app's DownloadManager; the tests read its queued requests by index and count
     * how many were made.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Logs in and launches first, so it cannot be used after the activity is already running. It
     * waits until the adapter holds exactly the given number of results and the first row is a
     * Piesa, which rules out a stale list left by an earlier search.
     */
    private void searchFor(String term, int results) {
        loggedIn();
        launch();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, term));
        waitUntil(() -> mainList().getAdapter() != null && mainList().getAdapter().getCount() == results
                && mainList().getAdapter().getItem(0) instanceof Piesa);
    }

    private Dialog longPress(int position) {
        ListView list = mainList();
        // Calls the long-click listener directly with a null view, so the listener must not depend
        // on the row view; the dialog it opens is picked up as the latest shown.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pieceOperationsAddPlayDownloadAndRememberTheAction() {
        searchFor("ielelor", 1);
        // A single result hides the play-all-online button, while a list of four shows it.
        assertEquals(View.GONE, longPress(0).findViewById(R.id.buttonOperatiiRedareToateOnline).getVisibility());
        searchFor("caragiale", 4);
        Dialog dialog = longPress(1);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonOperatiiRedareToateOnline).getVisibility());
        dialog.findViewById(R.id.buttonOperatiiPiesaDeschidere).performClick();
        // The open button only queues the piece, so the playlist grows to one without starting
        // playback.
        assertEquals(1, PlayerService.playList.size());
        assertEquals("Piesa a fost adăugată la lista de redare!", ShadowToast.getTextOfLatestToast());
        longPress(2).findViewById(R.id.buttonOperatiiPiesaDeschidereSiRedare).performClick();
        waitUntil(service::isPlaying);
        assertEquals("Conu Leonida față cu reacțiunea - I.L. Caragiale", service.getCurrentPlaylistItem().getTitlu());

        dialog = longPress(0);
        ((CheckBox) dialog.findViewById(R.id.checkboxSaveAction)).setChecked(true);
        dialog.findViewById(R.id.buttonOperatiiPiesaDescarcare).performClick();
        assertEquals(3, new Settings(app).getActionPiesa());
        DownloadManager.Request request = downloads().getRequest(0);
        // The request must carry the exact download URI built for this piece, its file name as the
        // title, and a destination under the author's folder.
        assertEquals(Uri.parse("http://fonoteca.example/fonoteca/api/json.php?act=download&id=p101x&u=u7d3m0"), shadowOf(request).getUri());
        assertEquals("O_scrisoare_pierduta.mp3", shadowOf(request).getTitle().toString());
        String destination = new File(shadowOf(request).getDestination().getPath()).getPath();
        assertTrue(destination, destination.endsWith("Music/Dorneza/Fonoteca/Caragiale/O_scrisoare_pierduta.mp3"));
        // a tap repeats the remembered action
        mainList().performItemClick(null, 3, 3);
        // A plain tap on row 3 reuses the stored download action, so a second request is queued
        // without any dialog.
        assertEquals(2, downloads().getRequestCount());

        longPress(1).findViewById(R.id.buttonOperatiiPiesaDescarcareSiRedare).performClick();
        // Download-and-play both queues a third request and starts streaming piece 102 at once.
        assertEquals(3, downloads().getRequestCount());
        waitUntil(() -> service.isPlaying() && service.getCurrentPlaylistItem().getIdPiesa() == 102);
    }

    @Test
    public void aDownloadedPiecePlaysFromStorage() throws Exception {
        searchFor("carnavalului", 1);
        // The matching file already exists in storage, so download-and-play must skip the request
        // and play the local copy offline.
        localMp3("Caragiale/D_ale_carnavalului.mp3", 5);
        longPress(0).findViewById(R.id.buttonOperatiiPiesaDescarcareSiRedare).performClick();
        assertEquals("Piesa este deja descărcată. Se redă din memorie.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
        waitUntil(service::isPlaying);
        assertFalse(service.getCurrentPlaylistItem().isOnline());
    }

    private ListView files() {
        return activity.findViewById(R.id.fc_lista);
    }

    /**
     * Builds a fresh row view from the files adapter and reads the text of one child view, which
     * is how the tests check name, size and date columns.
     */
    private String fileRow(int position, int view) {
        return ((TextView) files().getAdapter().getView(position, null, files()).findViewById(view)).getText().toString();
    }

    @Test
    public void aFinishedDownloadSwitchesThePlayingItemToTheFile() throws Exception {
        searchFor("pasta", 1);
        longPress(0).findViewById(R.id.buttonOperatiiPiesaDescarcareSiRedare).performClick();
        waitUntil(service::isPlaying);
        assertTrue(service.getCurrentPlaylistItem().isOnline());

        // the system's part: the file lands where the request said, the download succeeds
        DownloadManager.Request request = downloads().getRequest(0);
        // Writing the file at the request's destination and marking it successful stands in for
        // the system finishing the download before the completion broadcast.
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), fonotecastub.FonotecaServer.mp3(8));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Download id 0L refers to the first request, the one created above.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals("Descarcare completa", ShadowToast.getTextOfLatestToast());
        // The completion handler starts an activity intent, and delivering it to the running
        // activity switches the playing item from the stream to the local file path.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        waitUntil(service::isPlaying);
        assertEquals(file.getAbsolutePath(), service.getCurrentPlaylistItem().getUrl());
        assertEquals(1, files().getAdapter().getCount());
        assertEquals("Napasta.mp3", fileRow(0, R.id.fd_nume));

        // with the app's process gone, the file just stays for the next start
        Context running = MainActivity.context;
        // With MainActivity.context null, a completion broadcast must not start any activity; the
        // context is restored afterwards so later code in the run still sees it.
        MainActivity.context = null;
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        MainActivity.context = running;
    }

    @Test
    public void filesTabListsEveryMp3AndAddsOrDeletesThem() throws Exception {
        localMp3("unu.mp3", 3);
        localMp3("Autor/doi.MP3", 2);
        localMp3("Autor/note.txt", 1);
        // Action 1 makes a tap on a file only add it to the playlist, so the tap below queues unu
        // without playing.
        new Settings(app).setActionPiesa(1);
        launch();
        // Only the two files ending in mp3 are listed, and the match ignores case, so note.txt is
        // left out while doi.MP3 counts.
        assertEquals(2, files().getAdapter().getCount());
        assertEquals("doi.MP3", fileRow(0, R.id.fd_nume));
        assertEquals("2.0 kB", fileRow(0, R.id.fd_info));
        assertFalse(fileRow(0, R.id.fd_data).isEmpty());

        files().performItemClick(null, 1, 1);
        assertEquals("unu", PlayerService.playList.get(0).getTitlu());
        assertFalse(service.isPlaying());

        files().getOnItemLongClickListener().onItemLongClick(files(), null, 0, 0);
        // Row 1 of the long-press menu deletes the file; afterwards it is gone from storage and
        // the list drops to the single unu.mp3.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertFalse(new File(new Settings(app).getDefaultStorageDir(), "Autor/doi.MP3").exists());
        assertEquals(1, files().getAdapter().getCount());
        assertEquals("unu.mp3", fileRow(0, R.id.fd_nume));
    }

    @Test
    public void anMp3OpenedFromAnotherAppIsAddedAndPlayed() throws Exception {
        File file = localMp3("deschis.mp3", 5);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // the system answers the binding only after the first screen is laid out
        android.content.ComponentName name = new android.content.ComponentName(app, PlayerService.class);
        // Making the service unbindable keeps the activity from binding during setup, so the view
        // intent has to wait until binding happens later.
        shadowOf(app).declareComponentUnbindable(name);
        controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        activity = controller.get();
        assertFalse(activity.serviceBound);
        // Robolectric keeps unbindable components in a private list; clearing it through
        // reflection lets the later doBindService call succeed with the service supplied here.
        java.lang.reflect.Field unbindable = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("unbindableComponents");
        unbindable.setAccessible(true);
        ((java.util.List<?>) unbindable.get(org.robolectric.shadow.api.Shadow.extract(
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()))).clear();
        service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        // Binding late must still play the file from the launch intent, proving the intent is held
        // until the service is connected.
        activity.doBindService();
        waitUntil(service::isPlaying);
        assertEquals(file.getAbsolutePath(), service.getCurrentPlaylistItem().getUrl());

        File second = localMp3("al_doilea.mp3", 5);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(second)));
        waitUntil(() -> service.isPlaying() && service.getCurrentPlaylistItem().getTitlu().equals("al_doilea"));
        // a name with no extension is the title whole
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(localMp3("fara_extensie", 5))));
        waitUntil(() -> service.isPlaying() && service.getCurrentPlaylistItem().getTitlu().equals("fara_extensie"));

        // a provider with no file path: its content is copied into the storage folder
        File shared = localMp3("x/trimis.mp3", 5);
        Uri uri = Uri.parse("content://ro.test.partajare/7");
        // The provider answers with this static name, so it must be set before the view intent is
        // handled.
        SharedFile.name = shared.getName();
        Robolectric.setupContentProvider(SharedFile.class, uri.getAuthority());
        // The provider returns no file path, so the bytes are served by the shadow resolver from
        // the real file, and the app has to copy them into the default storage folder under the
        // display name.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(shared));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
        waitUntil(() -> service.isPlaying() && service.getCurrentPlaylistItem().getTitlu().equals("trimis"));
        assertEquals(new File(new Settings(app).getDefaultStorageDir(), "trimis.mp3").getPath(), service.getCurrentPlaylistItem().getUrl());
    }

    /** Names a shared file as a FileProvider does, with no _data column; the bytes are the resolver's. */
    public static class SharedFile extends android.content.ContentProvider {
        /**
         * Display name returned by query; shared across instances and set by the test before use.
         */
        static String name;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the display-name column and one row, so a lookup for a file path
            // column finds nothing.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{name});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports the shared content as MP3 audio.
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
