package ro.dorneza.nelucampean.fonoteca;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.function.BooleanSupplier;

import fonotecastub.FonotecaServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the Fonoteca server stand-in, then the app as the system would: the storage permission
 * granted, PlayerService created and handed to MainActivity's bindService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected FonotecaServer server;
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ServiceController<PlayerService> serviceController;
    protected PlayerService service;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new FonotecaServer(new File("stubs/catalog.json"));
        server.start();
        PlayerService.playList.clear();
        MediaCodecUtil.clearDecoderInfoCache();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopAll() {
        if (service != null) service.stopAndUnload();
        server.stop();
    }

    /** Stores the demo user as a finished login would. */
    protected void loggedIn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userName", "demo")
                .putString("password", "teatru123").putInt("userID", 7).putString("encriptedUserID", "u7d3m0").apply();
    }

    protected MainActivity launch() {
        serviceController = Robolectric.buildService(PlayerService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in steps of 10 ms of its clock, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A piece of the stand-in's catalogue, cached as the catalogue list would. */
    protected Piesa piece(int id) {
        org.json.JSONObject p = server.getPieces().stream().filter(o -> o.optInt("i") == id).findFirst().get();
        Piesa piesa = new Piesa(id, p.optString("ei"), p.optString("f"), p.optString("t"), p.optString("a"),
                p.optString("c"), p.optInt("d"), p.optInt("an"), p.optLong("da"));
        activity.cachePiesa(piesa);
        return piesa;
    }

    /** A silent MP3 of that many seconds in the app's storage folder. */
    protected File localMp3(String path, int seconds) throws java.io.IOException {
        File file = new File(new Settings(app).getDefaultStorageDir(), path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), FonotecaServer.mp3(seconds));
        return file;
    }

    /** Starts the app and plays a local file of that many seconds. */
    protected void playLocal(int seconds) throws java.io.IOException {
        launch();
        activity.loadFile(localMp3("lung.mp3", seconds));
        waitUntil(service::isPlaying);
    }

    /** Lets that much time pass on the main looper's clock, with ExoPlayer's thread running. */
    protected static void advance(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected ListView mainList() {
        return activity.findViewById(R.id.listViewMain);
    }

    /** The visible text of a list row. */
    protected static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((android.widget.TextView) row.findViewById(row.findViewById(R.id.textViewIndexNume) != null
                ? R.id.textViewIndexNume : R.id.textViewPiesaTitlu)).getText().toString();
    }
}
