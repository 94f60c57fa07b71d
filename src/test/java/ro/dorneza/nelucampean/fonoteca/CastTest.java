/*
 * Checks that a Cast session takes over the current playlist item at its saved position and that
 * the player controls drive the receiver during the session. It also checks that ending the
 * session hands playback back to the local player, whether or not local playback had started.
 * While a session runs, local files reach the receiver through WebServer, which the last test
 * checks on its own for a whole file, a byte range and a missing path.
 */
package ro.dorneza.nelucampean.fonoteca;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CastTest extends AppTestBase {

    @Test
    public void aSessionTakesOverPlaybackAndHandsItBack() throws Exception {
        launch();
        // The playlist is a (30 s), b (2 s) and catalogue piece 112, so later steps can move past
        // the short b.
        File a = localMp3("a.mp3", 30);
        activity.loadFile(a);
        activity.loadFile(localMp3("b.mp3", 2));
        activity.addPiesaToPlaylist(piece(112), false);
        activity.playerService.playSelected(0);
        waitUntil(service::isPlaying);
        advance(3000);
        int saved = service.getCurrentPlaylistItem().getProgress();
        // Progress is kept in milliseconds, so after 3 s of looper time it is at least 2500.
        assertTrue(saved >= 2500);

        CastContext castContext = CastContext.getSharedInstance(app);
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, castContext.getCastOptions().getReceiverApplicationId());
        SessionManager sessions = castContext.getSessionManager();
        RemoteMediaClient receiver = sessions.startSession().getRemoteMediaClient();
        // idle lets the session handover run before the receiver's media is read.
        idle();
        MediaInfo info = receiver.getMediaInfo();
        assertEquals("a", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Fonoteca Dorneza", info.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("audio/mpeg", info.getContentType());
        String ip = service.getLocalIpAddress();
        // With a local IP, the receiver gets a URL to WebServer on port 2310 whose path is the
        // file's absolute path; without one, it gets the bare path.
        assertEquals(ip == null ? a.getAbsolutePath() : "http://" + ip + ":2310" + a.getAbsolutePath(), info.getContentId());
        // The receiver starts where local playback stopped.
        assertEquals(saved, receiver.getApproximateStreamPosition());
        assertTrue(receiver.isPlaying());

        activity.findViewById(R.id.button_player_play_pause).performClick();
        assertFalse(receiver.isPlaying());
        activity.findViewById(R.id.button_player_play_pause).performClick();
        assertTrue(receiver.isPlaying());
        service.jumpToTime(20);
        // jumpToTime takes seconds while the receiver reports milliseconds, so 20 gives 20000.
        assertEquals(20000, receiver.getApproximateStreamPosition());
        advance(1000);

        sessions.endCurrentSession(false);
        waitUntil(service::isPlaying);
        // Ending the session stops WebServer, and local playback resumes from at least the
        // receiver's 20 s.
        assertFalse(service.server.isAlive());
        int resumed = service.getCurrentPlaylistItem().getProgress();
        assertTrue("" + resumed, resumed >= 20000);

        receiver = sessions.startSession().getRemoteMediaClient();
        activity.findViewById(R.id.button_player_next).performClick();
        assertEquals("b", receiver.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        advance(3000);
        // b lasts 2 s, so after 3 s the receiver has moved on to piece 112, and the stored cursor
        // points at it with index 2.
        assertEquals("Capra cu trei iezi - Ion Creangă", receiver.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(2, new Settings(app).getPlaylistCursor());
        // the local player takes over the item the receiver played, and plays it to its end
        sessions.endCurrentSession(false);
        waitUntil(service::isPlaying);
        advance(4000);
        assertFalse(service.isPlaying());
    }

    @Test
    public void aSessionStartedBeforeAnyLocalPlaybackHandsItBack() throws Exception {
        launch();
        // Nothing has played locally yet, so the play button goes straight to the receiver.
        activity.addPiesaToPlaylist(piece(108), false);
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        RemoteMediaClient receiver = sessions.startSession().getRemoteMediaClient();
        activity.findViewById(R.id.button_player_play_pause).performClick();
        assertTrue(receiver.isPlaying());
        advance(2000);
        sessions.endCurrentSession(false);
        waitUntil(service::isPlaying);
        assertFalse(service.server.isAlive());
        int resumed = service.getCurrentPlaylistItem().getProgress();
        // 2000 ms of receiver time hand back at least 1500 ms.
        assertTrue("" + resumed, resumed >= 1500);
    }

    @Test
    public void webServerServesAFileAndAByteRange() throws Exception {
        File file = new File(app.getFilesDir(), "x.mp3");
        byte[] bytes = fonotecastub.FonotecaServer.mp3(2);
        java.nio.file.Files.write(file.toPath(), bytes);
        WebServer server = new WebServer();
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:2310" + file.getAbsolutePath());
            HttpURLConnection whole = (HttpURLConnection) url.openConnection();
            try (InputStream in = whole.getInputStream()) {
                assertEquals("audio/mpeg", whole.getContentType());
                assertArrayEquals(bytes, in.readAllBytes());
            }
            HttpURLConnection part = (HttpURLConnection) url.openConnection();
            // The range is inclusive: 36-71 is 36 bytes, which matches copyOfRange with its
            // exclusive end of 72.
            part.setRequestProperty("Range", "bytes=36-71");
            try (InputStream in = part.getInputStream()) {
                assertEquals(206, part.getResponseCode());
                assertEquals("bytes 36-71/" + bytes.length, part.getHeaderField("Content-Range"));
                assertArrayEquals(Arrays.copyOfRange(bytes, 36, 72), in.readAllBytes());
            }
            HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:2310/nu/exista.mp3").openConnection();
            assertEquals(404, missing.getResponseCode());
        } finally {
            // Stopped in finally so the fixed port is free for the next test.
            server.stop();
        }
    }
}
