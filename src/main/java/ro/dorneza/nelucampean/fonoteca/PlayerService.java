/*
 * Plays audio from a shared playlist as an Android service, either locally through ExoPlayer or on
 * a Cast receiver while a cast session is active. Bound clients get the instance through
 * PlayerBinder and call its control methods directly. Status flows back to them only as integer
 * codes with bundles through one ResultReceiver. Notification buttons and media-session callbacks
 * arrive through onStartCommand and mediaSessionCallback and end in play, pause, stop, nextPiesa
 * and previousPiesa. Most control methods check castSession first and fall back to the local
 * player. The cursor lives in Settings, the items in the static playList, and progress is written
 * back through static DAOs opened in onCreate.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

public class PlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {

    /**
     * Main-thread handler used only to repost the monitor task every 200 ms; removing its
     * callbacks is how stop and pause end progress reporting.
     */
    private final Handler handler = new Handler();
    private final IBinder playerBinder = new PlayerBinder();

    /**
     * Id used with NotificationManager.notify and cancel on the path that posts a plain
     * notification. The foreground path uses FOREGROUND_ID instead, so each id is only cleared on
     * its own path.
     */
    public static int NOTIFICATION_ID = 1255;
    /**
     * Passed both to createChannel and to the notification builder; the two must match for the
     * notification to appear on Android 8 and later.
     */
    private static final String CHANNEL_ID = "fonoteca_dorneza_channel";

    /**
     * Result codes for resultReceiver.send. Codes sent through sendMessage carry Bundle.EMPTY, and
     * the rest carry the bundle keys declared below.
     */
    static final int MSG_PLAY_STARTED = 1;
    static final int MSG_PLAY_STOPPED = 2;
    static final int MSG_PLAYER_DURATION = 3;
    /**
     * Sent every 200 ms by the monitor task with KEY_POSITION holding a 0 to 100 percentage, and
     * once with 0 by stopAndReset.
     */
    public static final int MSG_PLAYER_POSITION = 4;
    public static final int MSG_PLAYER_BUFFER_UPDATE = 5;
    public static final int MSG_PLAY_SEEKING = 6;
    /**
     * Sent both when the local player reaches the end of an item and by stop, so the UI sees a
     * user stop and a natural end the same way.
     */
    public static final int MSG_PLAY_ENDED = 7;
    public static final int MSG_PLAY_LOADED = 8;

    /**
     * The ExoPlayer loading callback and the cast monitor send STARTED while data loads or
     * buffers, and SUCCESS once it is loaded, ready or playing again.
     */
    public static final int MSG_CONNECT_STARTED = 9;
    public static final int MSG_CONNECT_SUCCESS = 10;
    /**
     * Sent by play and initPlaying instead of starting anything when playList has no items.
     */
    public static final int MSG_PLAYLIST_EMPTY = 12;

    /* Timer messages */
    public static final int MSG_TIMER_START = 14;
    public static final int MSG_TIMER_STOP = 15;
    /**
     * Sent on each SleepCountDownTimer tick, every 100 ms, with the remaining time under KEY_TIMER
     * as mm:ss text.
     */
    public static final int MSG_TIMER_UPDATE = 16;

    public static final int MSG_REFRESH_MENU = 17;
    /**
     * SHOW carries the receiver's application status under KEY_CASTING, HIDE is sent when the
     * session ends, and REFRESH_MENU follows each session start, resume and end.
     */
    public static final int MSG_CAST_SHOW = 18;
    public static final int MSG_CAST_HIDE = 19;



    /* Timer keys */
    public static final String KEY_TIMER = "timer";
    /**
     * KEY_TIMER holds the mm:ss string of MSG_TIMER_UPDATE, and KEY_TIMER_MINUTES holds the whole
     * minutes of MSG_TIMER_START.
     */
    public static final String KEY_TIMER_MINUTES = "timerMinutes";

    /* Key used with MSG_CAST_SHOW */
    public static final String KEY_CASTING = "casting";

    public static final String KEY_BUFFER_UPDATE = "buffer";
    /**
     * Intent actions that notifyUser builds into the notification buttons and that come back
     * through onStartCommand to manageMediaPlay.
     */
    public static final String KEY_PLAY = "onPlay";
    public static final String KEY_PAUSE = "onPause";
    /** Play next file */
    public static final String KEY_NEXT = "onNext";
    /** Play previous */
    public static final String KEY_PREV = "onPrev";


    private static final String TAG = "PlayerService";

    /** Bundle keys */
    public static final String KEY_POSITION = "position";
    public static final String KEY_DURATION = "duration";

    /** Wakelock for the player to prevent sleep */
    PowerManager.WakeLock wakeLock;
    /**
     * The partial wake lock is created once in onCreate. It is acquired with a timeout equal to
     * the track length when playback starts, and released through releaseWake by stop and
     * onDestroy.
     */
    PowerManager powerManager;

    AudioManager audioManager;

    /**
     * The single active sleep timer; each countdownTimerStart cancels the previous one before
     * replacing it.
     */
    CountDownTimer timer;

    /** The playlist that is running now */
    public static ArrayList<PlaylistItem> playList = new ArrayList<PlaylistItem>();

    /** List for saved files */
    public static ArrayList<String> downloads = new ArrayList<String>();



    /**
     * The one channel back to the bound UI, set by setResultReceiver; sendMessage sends nothing
     * while it is null.
     */
    ResultReceiver resultReceiver;
    /**
     * Persisted preferences used here: playlist cursor, playback speed, jump and rewind amounts,
     * and the notification, ducking, headset and save-position options.
     */
    Settings settings;
    OkHttpClient client;

    /**
     * Static so the static refreshPlayList can reach the DAO. All three are assigned in onCreate,
     * and dbHelper is closed and cleared in onDestroy.
     */
    protected static DBHelper dbHelper;
    protected static RuntimeExceptionDao<PlaylistItem, Integer> playlistItemDao;
    protected static RuntimeExceptionDao<Piesa, Integer> piesaDao;

    /**
     * Recreated by each exoPrepare and set to null by stopAndUnload and onDestroy. Null means
     * nothing is loaded locally, so play and togglePlayPause then go through initPlaying.
     */
    private SimpleExoPlayer player;
    private CastContext castContext;
    private MediaSessionCompat mediaSessionCompat;

    private DataSource.Factory dataSourceFactory;
    private RenderersFactory renderersFactory;
    private ExoTrackSelection.Factory trackSelectionFactory;
    private TrackSelector trackSelector;
    private MediaSource mediaSource;
    private BandwidthMeter bandwidthMeter;
    private LoadControl loadControl;
    private ExtractorsFactory extractorsFactory;
    private Handler mainHandler;

    private SessionManager mSessionManager;
    /**
     * Non-null while a cast session is active. It is set in onSessionStarted and onSessionResumed
     * and cleared in onSessionEnded, and it decides whether controls take the remote path.
     */
    private CastSession castSession;

    private HeadsetPlugReceiver plugReceiver;

    /**
     * Zero means the length is not yet known: exoPrepare resets it, and onIsPlayingChanged fills
     * it in on the first play.
     */
    int mediaFileLengthInMilliseconds = 0; // this value contains the song duration in milliseconds

    /**
     * When true, the next play clears the current item's saved progress once. STATE_ENDED sets it
     * from the clean-on-next setting.
     */
    private boolean startClean = false;
    /**
     * Set when an audio focus loss paused playback, so a later focus gain resumes only playback
     * that the service itself paused.
     */
    private boolean pausedByAudio = false;
    private boolean loweredByAudio = false;
    /**
     * True from a countdownTimerStart until the timer is stopped or finishes.
     */
    boolean timerRunning = false;
    /**
     * Speed in tenths: 10 plays at 1.0x and 15 at 1.5x. onCreate replaces this default with the
     * saved setting.
     */
    private int playbackSpeed = 10;

    /**
     * Registered on the remote client by every playCast with a 100 ms interval. When the reported
     * position equals the duration, the item is treated as finished: its progress is reset to 0
     * and saved, and nextPiesa moves on. Updates that arrive after the session is cleared do
     * nothing.
     */
    RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long position, long duration) {
            if (position == duration) {
                if (castSession == null) { return; }
                getCurrentPlaylistItem().setProgress(0);
                playlistItemDao.update(getCurrentPlaylistItem());
                nextPiesa();
            }
        }
    };


    /**
     * Cast session callbacks, registered by setCastContext and removed in onDestroy; they move
     * playback between the local player and the receiver.
     */
    private final SessionManagerListener mSessionManagerListener =
                new SessionManagerListenerImpl();

    /**
     * True until the player first reaches the ready state
     */
    private boolean playerLoading = true;

    /**
     * Cast vars for playing from local server
     */
    WebServer server = new WebServer();




    /**
     * Builds a fresh ExoPlayer for a URL or file path and starts it at the current item's saved
     * progress. Any previous instance is stopped and released first, so only one player holds
     * resources. playerLoading is set so an end state reported before the first ready state is
     * ignored. The length is zeroed so onIsPlayingChanged reads the new duration.
     */
    void exoPrepare(String url) {
        // stop and release existing instance
        if (player != null) {
            player.stop();
            player.release();
        }
        playerLoading = true;
        mediaFileLengthInMilliseconds = 0;

        renderersFactory = new DefaultRenderersFactory(getApplication());
        bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(getApplicationContext());
        trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(getApplicationContext(), trackSelectionFactory);
        loadControl = new DefaultLoadControl();
        // The player uses adaptive track selection, the default load control and the shared
        // bandwidth meter singleton.
        player = new SimpleExoPlayer.Builder(getApplicationContext(), renderersFactory).setTrackSelector(trackSelector)
                .setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();

        player.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {

            }

            @Override
            public void onTracksChanged(Tracks tracks) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Loading on sends CONNECT_STARTED and loading off sends CONNECT_SUCCESS, so the
                // UI shows a connecting state for each load burst.
                if (isLoading) { Log.d("msg", "MSG_CONNECT_STARTED"); sendMessage(MSG_CONNECT_STARTED); }
                else { sendMessage(MSG_CONNECT_SUCCESS); }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        break;
                    case Player.STATE_ENDED:
                        // Only an item that has been ready counts as finished. Its progress is
                        // reset and it is marked played, the UI and media session are told,
                        // startClean is taken from settings, and the next item is loaded.
                        if (!playerLoading) {
                            Log.d("state", "STATE_ENDED");
                            saveProgressStart();
                            sendMessage(MSG_PLAY_ENDED);
                            setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                            refreshNotification();
                            startClean = settings.isCleanOnNext();
                            nextPiesa();
                        }
                        break;
                    case Player.STATE_IDLE:
                        Log.d("state", "STATE_IDLE");
                        break;
                    case Player.STATE_READY:
                        // The first ready state ends the loading phase, which lets a later
                        // STATE_ENDED advance the playlist.
                        playerLoading = false;
                        Log.d("state", "STATE_READY");
                        sendMessage(MSG_CONNECT_SUCCESS);
                        Log.d("msg",  "MSG_CONNECT_SUCCESS");
                        if (playWhenReady) { sendMessage(MSG_PLAY_STARTED); };
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        refreshNotification();
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Toast.makeText(MainActivity.context, "Eroare de redare a fișierului\n" + error.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Example: a 185,000 ms track stores 185 s in the item and holds the wake lock for
                // at most 185,000 ms, so the lock runs out by itself if stop is never called.
                if (isPlaying && mediaFileLengthInMilliseconds == 0) {
                    mediaFileLengthInMilliseconds = (int) player.getDuration();
                    Log.d("duration: ", mediaFileLengthInMilliseconds + " mills");
                    getCurrentPlaylistItem().setDuration(mediaFileLengthInMilliseconds / 1000);
                    wakeLock.acquire(mediaFileLengthInMilliseconds);
                } else if (isPlaying && !wakeLock.isHeld()) {
                    // Playback resumed after stop released the lock, so it is taken again.
                    wakeLock.acquire(mediaFileLengthInMilliseconds);
                }
                // Each start posts the monitor task again, and the task stops itself once
                // isPlaying turns false.
                if (isPlaying) {
                    sendMessage(MSG_PLAY_STARTED);
                    monitorPlayingProgress();
                } else {
                    sendMessage(MSG_PLAY_STOPPED);
                }
            }
        });

        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), "FonotecaDorneza");
        extractorsFactory = new DefaultExtractorsFactory();
        mainHandler = new Handler();

        // Progressive source: the URL or path is read as a single file, and its format is detected
        // by the default extractors.
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(url));
        player.prepare(mediaSource);
        // Seeking before playWhenReady resumes at the saved millisecond position. The speed is
        // applied here because each exoPrepare creates a new player with default parameters.
        player.seekTo(getCurrentPlaylistItem().getProgress());
        setPlaybackSpeed(playbackSpeed);
        player.setPlayWhenReady(true);

    }

    void setPlaybackSpeed(int speed) {
        playbackSpeed = speed;
        if (player == null) { return; }
        // Example: speed 8 gives 0.8x. The value is stored even when no player exists, so the next
        // exoPrepare applies it.
        PlaybackParameters playbackParameters = new PlaybackParameters((float)speed / 10);
        player.setPlaybackParameters(playbackParameters);
    }

    /**
     * Cast events reach the service only after this call, since the session listener is registered
     * only here.
     */
    void setCastContext(CastContext c) {
        castContext = c;
        mSessionManager = castContext.getSessionManager();
        mSessionManager.addSessionManagerListener(mSessionManagerListener);
    }

    /**
     * Settings and the database must exist before any playlist call, and the wake lock must exist
     * before the first onIsPlayingChanged, which is why they are set up here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        client = new OkHttpClient();
        settings = new Settings(getApplicationContext());
        plugReceiver = new HeadsetPlugReceiver();

        //Open database
        dbHelper = new DBHelper(getApplicationContext());
        piesaDao = dbHelper.getPiesaDataDao();
        playlistItemDao = dbHelper.getPlaylistItemDataDao();

        // manage audio focus
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Focus is requested once at creation. The media button receiver is registered only if the
        // request is granted, while afChangeListener handles later losses and gains.
        int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // listen to the media buttons
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
            Log.d("audio", "granted");
        }

        // listen for headset hook
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(plugReceiver, filter);

        initMediaSession();

        // Keep the CPU awake while playing in background
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running with the screen off; it is created here but not
        // acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK ,"FonotecaDorneza::MyWakelockTag");
        // restore the saved playback speed
        playbackSpeed = settings.getPlaybackSpeed();
        Log.d("server", settings.getDefaultStorageDir().getAbsolutePath());

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("service", "binded");
        return playerBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Bound clients cast the returned IBinder to PlayerBinder and call getService to use this
     * instance directly within the same process.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }


    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        Bundle bundle = new Bundle(); bundle.putInt(KEY_BUFFER_UPDATE, percent);
        resultReceiver.send(MSG_PLAYER_BUFFER_UPDATE, bundle);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // nothing to do for ExoPlayer

    }

    /**
     * The isHeld check lets stop, the sleep timer and onDestroy call this whether or not the lock
     * is currently held.
     */
    void releaseWake() {
        if (wakeLock.isHeld()) { wakeLock.release(); }
    }

    @Override
    public void onDestroy() {
        // The remote client is stopped so the receiver does not keep playing after the service is
        // gone.
        if (mSessionManager != null) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
            if (castSession != null) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.stop();
                }
                mSessionManager.getCurrentCastSession();
            }
        }

        // The player, then resources in the reverse order of onCreate: cast listener, wake lock,
        // audio focus and receivers, database helper, media session, then the notification.
        if (player != null) {
            player.release();
            player = null;
        }
        releaseWake();

        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
        audioManager.abandonAudioFocus(afChangeListener);
        unregisterReceiver(plugReceiver);


        if (dbHelper != null) {
            dbHelper.close();
            // Clearing the static helper lets a later onCreate open a new one.
            dbHelper = null;
        }
        mediaSessionCompat.release();
        stopNotification();
        Log.d("Fonoteca service", "destroyed");
        super.onDestroy();
    }

    /**
     * Notification buttons arrive here as intents whose action is one of the KEY_ strings.
     * START_STICKY lets the system restart the service after it is killed, possibly with a null
     * intent, which is why the intent is checked.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            manageMediaPlay(intent.getAction());
        }
        // Media-button intents are handed to the session, which dispatches them to
        // mediaSessionCallback.
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        return START_STICKY;
    }

    // Audio focus changes
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        // Ducking lowers the volume to 20% only when the ducking setting is on. Both transient and
        // permanent loss pause and set pausedByAudio. A gain restores full volume and resumes only
        // a pause that was caused here.
        public void onAudioFocusChange(int focusChange) {
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lower the volume while ducking.
                    if (isPlaying() && settings.isAudioDucking()) {
                        player.setVolume(0.2f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    //we should pause
                    if (isPlaying()) { setPausedByAudio(true); pause(); }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying()) { setPausedByAudio(true); pause(); }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Return the volume to normal and resume if paused.
                    if (settings.isAudioDucking() && isPlaying()) { player.setVolume(1f); }
                    if (isPausedByAudio()) {play(); setPausedByAudio(false); }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.d("AudioManager", "AUDIOFOCUS_GAIN_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.d("AudioManager", "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;
                default: break;
            }
        }
    };

    /**
     * Records whether a remote buffering phase has already been reported, so CONNECT_STARTED and
     * CONNECT_SUCCESS are each sent once per phase rather than every 200 ms.
     */
    boolean conectare = false;
    /**
     * Progress reporter that reschedules itself every 200 ms while local or remote playback is
     * active. Each run sends the position percent, and through getPositionPercent it also saves
     * progress. When nothing is playing it removes its pending callback and does not post again.
     */
    private Runnable monitor = new Runnable() {
        @Override
        public void run() {
            if (isPlaying() || castSession != null) {
                if (castSession != null) {
                    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                    if (remoteMediaClient != null) {
                        if (remoteMediaClient.isBuffering() && !conectare) { sendMessage(MSG_CONNECT_STARTED); conectare = true; }
                        if (remoteMediaClient.isPlaying() && conectare) { sendMessage(MSG_CONNECT_SUCCESS); conectare = false; }
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_POSITION, getPositionPercent());
                resultReceiver.send(MSG_PLAYER_POSITION, bundle);
                handler.postDelayed(this, 200);

            } else {
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Starts an item on the chosen output. Items with a positive catalogue id are first logged in
     * the background. While casting, playCast sends the current item to the receiver. Otherwise
     * online items stream from their URL and offline items play from their file, and a missing
     * file only shows a toast.
     */
    public void loadPiesa(PlaylistItem item) {
        if (item.getIdPiesa() > 0) {
            new logAscultare().execute(item.getIdPiesa());
        }
        if (castSession != null) {
            playCast();
            return;
        }
        if (item.isOnline()) {
            exoPrepare(item.getUrl());
        } else if (item.fileExists()) {
            exoPrepare(item.getFile().getPath());
        } else {
            Toast.makeText(getApplicationContext(), "Fișier inexistent! \n" + item.getUrl(), Toast.LENGTH_LONG).show();
        }
    }

    public void switchOfflinePlay(String onlineUrl) {
        if (getCurrentPlaylistItem() == null) { return; }
        int idPiesa = getCurrentPlaylistItem().getIdPiesa();
        if (idPiesa == 0) { return; }
        Piesa piesa = piesaDao.queryForId(idPiesa);
        if (piesa == null || !Uri.decode(onlineUrl).endsWith(piesa.getFisier())) { return; }

        Uri file = Uri.parse(onlineUrl);
        File path = new File(file.getPath());
        getCurrentPlaylistItem().setUrl(path.getAbsolutePath());
        playlistItemDao.update(getCurrentPlaylistItem());

        if (castSession !=null) {
            playCast();
        } else {
            exoPrepare(path.getAbsolutePath());
        }
    }


    /**
     * Shared handler for transport controls: session callbacks, notification actions routed by
     * manageMediaPlay, and media buttons all end in these methods.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            play();
            Log.d("reciever", "onPlay");
        }

        @Override
        public void onPause() {
            pause();
            Log.d("reciever", "onPause");
        }

        @Override
        public void onStop() {
            stop();
            Log.d("reciever", "onStop");
        }

        @Override
        public void onSkipToNext() {
            Log.d("reciever", "onSkipToNext");
            nextPiesa();
        }

        @Override
        public void onSkipToPrevious() {
            Log.d("reciever", "onSkipToPrevious");
            previousPiesa();
        }

        @Override
        public void onFastForward() {
            // The jump setting is in seconds. For example, 30 moves 30,000 ms forward, and
            // onRewind moves the same amount back.
            int jump = settings.getClickJump() * 1000;
            seek(jump);
            Log.d("reciever", "onFastForward");
        }

        @Override
        public void onSeekTo(long pos) {

        }

        @Override
        public void onRewind() {
            int jump = settings.getClickJump() * 1000;
            seek(-jump);
            Log.d("reciever", "onRewind");
        }

        @Override
        public void onSkipToQueueItem(long id) {

        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only next and previous keys are read here, and only at ACTION_DOWN; every event is
            // still passed on to super.
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //go to next track
                    nextPiesa();
                }

                if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //go to previous track
                    previousPiesa();
                }
            }

            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    /**
     * Plays the bundled sound once on a separate MediaPlayer, which releases itself when the sound
     * completes.
     */
    private void playSwitch() {
        MediaPlayer ping = MediaPlayer.create(getApplicationContext(), R.raw.ping);
        ping.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.reset();
                mp.release();
            }
        });
        ping.start();

    }

    /**
     * Loads the current item on the cast receiver, starting at its saved progress. It returns
     * false when no session exists, so callers fall back to local play. Offline items are
     * addressed through this device's IPv4 address on port 2310, with the file's absolute path as
     * the request path; online items keep their URL. The duration is stored in seconds, so 185
     * becomes 185,000 ms.
     */
    public boolean playCast() {
        if (castSession == null) {
            return false;
        }
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, getCurrentPlaylistItem().getTitlu());
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, "Fonoteca Dorneza");

        String url = getCurrentPlaylistItem().getUrl();
        // If no IPv4 address is found, the item's stored URL is used unchanged.
        if (getLocalIpAddress() != null && !getCurrentPlaylistItem().isOnline()) {
            url = "http://" + getLocalIpAddress() + ":2310" + getCurrentPlaylistItem().getFile().getAbsolutePath();
        }

        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/mpeg")
                .setMetadata(mediaMetadata)
                .setStreamDuration(getCurrentPlaylistItem().getDuration() * 1000)
                .build();

        RemoteMediaClient client = castSession.getRemoteMediaClient();
        // Autoplay is on for this load. The progress listener and the speed, read in tenths from
        // settings, are applied to the client.
        client.load(mediaInfo, true, getCurrentPlaylistItem().getProgress());
        client.addProgressListener(progressListener, 100);
        client.setPlaybackRate(settings.getPlaybackSpeed() / 10f);
        sendMessage(MSG_PLAY_STARTED);
        monitorPlayingProgress();
        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        notifyUser(true);
        return true;
    }

    /**
     * Entry point for resuming playback. With an empty list, only the empty message is sent. While
     * casting, the current item is reloaded remotely. With no local player, the current item is
     * loaded from scratch and plays automatically. Otherwise the existing player continues from
     * where it paused.
     */
    public void play() {
        if (playList.size() == 0) {
            sendMessage(MSG_PLAYLIST_EMPTY);
            return;
        }

        if (playCast()) { return; }

        if (player == null) {
            initPlaying();
            return;
        }

        // Clears the stored progress once after an automatic advance, when the clean-on-next
        // setting is on.
        if (startClean) {
            getCurrentPlaylistItem().setProgress(0);
            startClean = false;
        }

        Log.d("play", player.getPlayWhenReady() + "  " + "");
        player.setPlayWhenReady(true);
        player.getPlaybackState();

        sendMessage(MSG_PLAY_STARTED);
        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        refreshNotification();
    }

    /**
     * Stops remote playback only when the client is playing, then returns. Otherwise it stops the
     * local player by clearing playWhenReady, which keeps the loaded media and its position so
     * play can continue it. Both paths end progress reporting, mark the session stopped, update
     * the notification and release the wake lock.
     */
    public void stop() {
        if (castSession != null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null) {
                if (client.isPlaying()) {
                    client.stop();
                    client.seek(0L);
                    sendMessage(MSG_PLAY_ENDED);
                    handler.removeCallbacks(monitor);
                    setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                    notifyUser(false);
                    releaseWake();
                    return;
                }
            }
        }

        if (player == null) return;
        player.setPlayWhenReady(false);
        sendMessage(MSG_PLAY_ENDED);
        handler.removeCallbacks(monitor);
        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        notifyUser(false);
        releaseWake();


    }

    /**
     * Rewinds to the start, marks the item played with zero progress, and tells the UI the
     * position is 0. A local player must already exist.
     */
    public void stopAndReset() {
        stop();
        player.seekTo(0);
        saveProgressStart();
        Bundle bundle = new Bundle(); bundle.putInt(KEY_POSITION, 0);
        resultReceiver.send(MSG_PLAYER_POSITION, bundle);
    }

    /**
     * Releasing the player makes the next play or toggle go through initPlaying and load the item
     * again.
     */
    public void stopAndUnload() {
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Unlike stop, it sends MSG_PLAY_STOPPED, marks the session paused, and leaves the wake lock
     * held.
     */
    public void pause() {
        if (castSession != null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null && client.isPlaying()) {
                client.pause();
                sendMessage(MSG_PLAY_STOPPED);
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                handler.removeCallbacks(monitor);
                notifyUser(false);
                return;
            }
        }

        if (player == null) { return; }
        player.setPlayWhenReady(false);
        player.getPlaybackState();
        sendMessage(MSG_PLAY_STOPPED);
        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        handler.removeCallbacks(monitor);
        notifyUser(false);
    }

    /**
     * While casting, a playing receiver is paused and any other state reloads the current item
     * through playCast at its saved progress. Locally, if there is no player, the item is loaded
     * first.
     */
    public void togglePlayPause() {
        if (castSession != null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null && client.isPlaying()) {
                client.pause();
                sendMessage(MSG_PLAY_STOPPED);
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                notifyUser(false);
            } else {
                playCast();
            }
            return;
        }
        if (player == null) {
            // init playlist
            initPlaying();
            return;
        }
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * The local path divides before it multiplies, so a 185,000 ms track at 40 percent gives 1,850
     * × 40 = 74,000 ms. The remote path uses the stream duration in long arithmetic. Only the
     * local path saves progress here.
     */
    public void seekToPercent(int percent) {
        if (castSession !=null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null) {
                client.seek(percent * client.getStreamDuration() / 100);
                return;
            }
        }
        if (player == null) { return; }
        player.seekTo((mediaFileLengthInMilliseconds / 100) * percent);
        saveProgress();
    }

    /**
     * Relative seek in milliseconds, negative to go back; while casting it starts from the
     * client's estimated position.
     */
    public void seek(int millis) {
        if (castSession !=null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null) {
                client.seek(client.getApproximateStreamPosition() + (millis));
                return;
            }
        }
        if (player == null) { return; }
        player.seekTo(player.getCurrentPosition() + millis);
        saveProgress();
    }

    /**
     * Absolute seek in whole seconds; for example, 90 goes to 90,000 ms.
     */
    public void jumpToTime(int seconds) {
        if (castSession !=null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null) {
                client.seek(seconds * 1000);
                return;
            }
        }
        if (player == null) { return; }
        player.seekTo(seconds * 1000);
        saveProgress();

    }
    /**
     * Also saves progress on every call, so the 200 ms monitor doubles as a periodic save.
     * Example: 74,000 ms of 185,000 gives 40. The remote branch is used only while the receiver
     * plays; otherwise the local player is asked, and 0 is returned when there is none.
     */
    public int getPositionPercent() {
        saveProgress();
        if (castSession != null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null && client.isPlaying()) {
                return (int)((client.getApproximateStreamPosition() * 100) / client.getStreamDuration());
            }
        }
        if (player == null) { return 0; }
        return (int)((float)player.getCurrentPosition() / mediaFileLengthInMilliseconds * 100);
    }

    private void monitorPlayingProgress() {
        handler.post(monitor);
    }

    ////////////////////////////////////////////////////
    //  General
    ////////////////////////////////////////////////////

    private void saveProgress() {
        // Writes the current position into the current item and the database, but only when the
        // save-position setting is on and something is playing. Paused or idle states keep the
        // last saved value.
        if (!settings.isSavePosition()) { return; }
        if (castSession != null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null && client.isPlaying()) {
                int current_position = (int) client.getApproximateStreamPosition();
                getCurrentPlaylistItem().setProgress(current_position);
                playlistItemDao.update(getCurrentPlaylistItem());
            }
        } else {
            if (player == null || !player.isPlaying() || playList.size() <= 0) { return; }
            getCurrentPlaylistItem().setProgress((int)player.getCurrentPosition());
            playlistItemDao.update(getCurrentPlaylistItem());
        }
    }

    /**
     * Marks the current item played and sets its saved progress back to 0; used when an item ends
     * and when nextPiesa leaves it. Does nothing before a local player has been created.
     */
    private void saveProgressStart () {
        if (player == null) { return; }
        if (getCurrentPlaylistItem() != null) {
            getCurrentPlaylistItem().setProgress(0);
            getCurrentPlaylistItem().setPlayed(true);
            playlistItemDao.update(getCurrentPlaylistItem());
        }
    }

    /**
     * Reports the receiver while casting and the local player otherwise. The audio focus, headset
     * and monitor logic rely on it to decide what to do.
     */
    public boolean isPlaying() {
        if (castSession != null) { return castSession.getRemoteMediaClient().isPlaying(); }
        if (player == null) { return false; }
        return player.isPlaying();
    }

    /**
     * Loads the item under the playlist cursor; playSelected moves the cursor before calling this.
     */
    public void initPlaying() {
        if (playList.size() == 0) {
            sendMessage(MSG_PLAYLIST_EMPTY);
            return;
        }
        PlaylistItem item = getCurrentPlaylistItem();
        loadPiesa(item);
    }

    public void playSelected(int position) {
        settings.setPlaylistCursor(position);
        initPlaying();
    }

    public void sendMessage(int message) {
        if (resultReceiver == null) { return; }
        resultReceiver.send(message, Bundle.EMPTY);
    }

    public void setResultReceiver(ResultReceiver receiver) {
        resultReceiver = receiver;
    }

    /**
     * At the last item it does nothing. Otherwise the current item is stopped and marked played,
     * the cursor moves forward by one, and the new item is loaded remotely or locally. The
     * notification and session metadata are then refreshed. Example: with 5 items, cursor 3 moves
     * to 4, and a call at 4 returns.
     */
    public void nextPiesa() {
        if (settings.getPlaylistCursor() == playList.size() - 1) {
            return;
        }
        Log.d("test", "next piesa");
        stop(); saveProgressStart();
        advanceCursor(true);
        if (!playCast()) { initPlaying(); }
        refreshNotification();
        updateMediaSessionMetaData();
    }

    /**
     * Reads as false whenever no local player exists, even when the flag is set.
     */
    public boolean isPausedByAudio() {
        if (player == null) { return false; }
        return pausedByAudio;
    }

    /**
     * Counts as paused whenever the chosen output is not playing, including buffering or idle;
     * returns false when there is no local player.
     */
    public boolean isPaused() {
        if (castSession != null) { return !castSession.getRemoteMediaClient().isPlaying(); }
        if (player == null) { return false; }
        return !player.isPlaying();
    }

    public void setPausedByAudio(boolean pausedByAudio) {
        this.pausedByAudio = pausedByAudio;
    }

    public boolean isLoweredByAudio() {
        return loweredByAudio;
    }

    public void setLoweredByAudio(boolean loweredByAudio) {
        this.loweredByAudio = loweredByAudio;
    }

    /**
     * Works like nextPiesa but does not mark the item played; at cursor 0 it does nothing.
     */
    public void previousPiesa() {
        if (settings.getPlaylistCursor() == 0) { return; }
        stop(); advanceCursor(false);
        if (!playCast()) { initPlaying(); }
        refreshNotification();
        updateMediaSessionMetaData();
    }

    /**
     * Moves the stored cursor by one and leaves it unchanged when the move would go outside the
     * list; for example, with 3 items, next from 2 stays at 2.
     */
    private void advanceCursor (boolean playNext) {
        int cursor = settings.getPlaylistCursor();
        if (playNext) {
            cursor++;
            if (cursor < playList.size()) {
                settings.setPlaylistCursor(cursor);
            }
        } else {
            cursor--;
            if (cursor >= 0) {
                settings.setPlaylistCursor(cursor);
            }
        }
    }

    /**
     * Corrects an out-of-range cursor first: if the list shrinks from 5 items to 2, a cursor of 4
     * becomes 0. Returns null for an empty list.
     */
    public PlaylistItem getCurrentPlaylistItem() {
        checkValidCursor();
        if (playList.size() == 0) { return null; }
        return playList.get(settings.getPlaylistCursor());
    }

    /**
     * Looks up the catalogue entry by the item's id; items with id 0 have no entry, and
     * getCurrentPiesaInfo handles them separately.
     */
    public Piesa getCurrentPiesa() {
        PlaylistItem item = getCurrentPlaylistItem();
        return piesaDao.queryForId(item.getIdPiesa());
    }

    public void checkValidCursor() {
        if (settings.getPlaylistCursor() >= playList.size()) {
            settings.setPlaylistCursor(0);
        }
    }

    /**
     * With an empty list the cursor becomes 0, the same value checkValidCursor would give.
     */
    public void setCursorToLast() {
        if (playList.size() > 0) {
            settings.setPlaylistCursor(playList.size() - 1);
        } else {
            settings.setPlaylistCursor(0);
        }
    }

    /**
     * Reloads every item from the database into the shared static list in place, so code holding
     * the list reference sees the new contents. onCreate must have set the DAO first.
     */
    public static void refreshPlayList() {
        ArrayList<PlaylistItem> freshList = (ArrayList)playlistItemDao.queryForAll();
        playList.clear();
        if (freshList.size() > 0) {
            playList.addAll(freshList);
        }
    }

    /**
     * Any failure, including a network error, produces the empty result instead of an exception.
     */
    private String getUrlFile(String url) {
        String result = "";
        try {
            result = getStringFromUrl(url);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Blocking call that returns the whole response body as text, so it runs off the main thread,
     * as it does in logAscultare.
     */
    private String getStringFromUrl(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Uses the minutes from settings; for example, 30 gives 1,800,000 ms with a tick every 100 ms.
     * The UI receives MSG_TIMER_START with the minutes.
     */
    public void countdownTimerStart() {
        if (timer != null) { timer.cancel(); }
        timer = new SleepCountDownTimer(settings.getSleepMinutes() * 60 * 1000, 100);
        timer.start();
        Bundle bundle = new Bundle(); bundle.putInt(KEY_TIMER_MINUTES, settings.getSleepMinutes());
        resultReceiver.send(MSG_TIMER_START, bundle);
        timerRunning = true;
    }

    /**
     * Same as the other overload but with an explicit minute count, which is not written to
     * settings.
     */
    public void countdownTimerStart(int minutes) {
        if (timer != null) { timer.cancel(); }
        timer = new SleepCountDownTimer(minutes * 60 * 1000, 100);
        timer.start();
        Bundle bundle = new Bundle(); bundle.putInt(KEY_TIMER_MINUTES, minutes);
        resultReceiver.send(MSG_TIMER_START, bundle);
        timerRunning = true;
    }

    /**
     * Cancels the timer without touching playback; only a timer that runs out stops playback.
     */
    public void countdownTimerStop() {
        if (timer != null) { timer.cancel(); }
        sendMessage(MSG_TIMER_STOP);
        timerRunning = false;
    }

    /**
     * When the countdown runs out, playback is stopped through stop, which keeps the position, and
     * the UI is told the timer has ended.
     */
    public class SleepCountDownTimer extends CountDownTimer {

        private long startTime;
        private long interval;

        public SleepCountDownTimer (long startTime, long interval) {
            super(startTime, interval);
            this.startTime = startTime;
            this.interval = interval;
        }

        @Override
        public void onFinish() {
            stop();
            sendMessage(MSG_TIMER_STOP);
            timerRunning = false;
        }

        @Override
        public void onTick(long mils) {
            Bundle bundle = new Bundle(); bundle.putString(KEY_TIMER, formatTime(mils));
            resultReceiver.send(MSG_TIMER_UPDATE, bundle);
        }

        /**
         * Shows whole minutes, then the remaining seconds: 125,000 ms gives '02:05'. Counts of 100
         * minutes or more show three minute digits.
         */
        private String formatTime(Long millis) {
            return String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        }
    }

    /**
     * Clears the current notification through the same branch that notifyUser posts it with, then
     * posts it again for the current play state. stopForeground(false) leaves the notification on
     * screen, so the new post replaces it.
     */
    private void refreshNotification() {
        if (Build.VERSION.SDK_INT > 30 && isBatteryOptimizationEnabled()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);

        } else {
            stopForeground(false);
        }
        notifyUser(isPlaying());
    }

    /**
     * Maps notification actions onto the session callback so both paths share the same logic;
     * unknown actions are ignored.
     */
    private void manageMediaPlay(String action) {
        if (action.equals(KEY_PAUSE)) {
            mediaSessionCallback.onPause();
            return;
        }
        if (action.equals(KEY_PLAY)) {
            mediaSessionCallback.onPlay();
            return;
        }
        if (action.equals(KEY_PREV)) {
            mediaSessionCallback.onSkipToPrevious();
            return;
        }
        if (action.equals(KEY_NEXT)) {
            mediaSessionCallback.onSkipToNext();
            return;
        }
    }

    /**
     * Reacts to the state extra of the headset plug broadcast. State 0 (unplugged) pauses when
     * that option is on. State 1 (plugged) resumes a paused output when that option is on and can
     * rewind: a 5 s setting seeks back 5,000 ms. Other values, including the -1 default, are
     * ignored.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if (isPlaying() && settings.isPauseOnUnhook()) {
                            pause();
                        }
                        break;
                    case 1:
                        // only resume if playback is paused and the user allows resuming from settings
                        if (isPaused() && settings.isPlayOnHook()) {
                            play();
                            if (settings.isRewindOnHook()){
                                seek(-1 * settings.getRewindOnHookAmount() * 1000);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }




    /**
     * Creates the session with a broadcast PendingIntent aimed at MediaButtonReceiver, so button
     * presses reach it. It publishes an initial paused state with the full set of transport
     * actions, then activates the session.
     */
    private void initMediaSession() {

        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(this, MediaButtonReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        ComponentName componentName = new ComponentName(getApplicationContext(),
                MediaButtonReceiver.class);

        mediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag",
                componentName, pendingIntent);

        mediaSessionCompat.setCallback(mediaSessionCallback);
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);


        mediaSessionCompat.setMediaButtonReceiver(pendingIntent);

        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_FAST_FORWARD |
                        PlaybackStateCompat.ACTION_REWIND)
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1f)
                .build();

        mediaSessionCompat.setPlaybackState(state);
        mediaSessionCompat.setActive(true);
    }

    /**
     * Replaces the published state with the play-pause action plus either play or pause, an
     * unknown position and speed 0.
     */
    private void setMediaPlaybackState(int state) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            builder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);

        } else {
            builder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);

        }
        builder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mediaSessionCompat.setPlaybackState(builder.build());
    }

    /**
     * Publishes the title, author and launcher icon as artwork for lock screens and controllers;
     * with no current item it removes the notification instead.
     */
    public void updateMediaSessionMetaData() {
        Piesa piesa = getCurrentPiesaInfo();
        if (piesa == null) {
            stopNotification();
            return;
        }

        Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);

        final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, piesa.getTitlu());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, piesa.getAutor());
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon);

        mediaSessionCompat.setMetadata(metadataBuilder.build());
    }

    /**
     * Items with a catalogue id use their database entry; others get a temporary entry parsed from
     * the title. The first ' - ' splits author from title, so 'A - B - C' gives author 'A' and
     * title 'B - C'. With no separator, the app name becomes the author.
     */
    Piesa getCurrentPiesaInfo() {
        PlaylistItem item = getCurrentPlaylistItem();
        Piesa piesa;
        if (item == null) { return null; }
        if (item.getIdPiesa() > 0) {
            piesa = getCurrentPiesa();
        } else {
            piesa = new Piesa();
            if (item.getTitlu().contains(" - ")) {
                piesa.setAutor(item.getTitlu().substring(0, item.getTitlu().indexOf(" - ")));
                piesa.setTitlu(item.getTitlu().substring(item.getTitlu().indexOf(" - ") + 3));
            } else {
                piesa.setTitlu(item.getTitlu());
                piesa.setAutor(getString(R.string.app_name));
            }
        }
        return piesa;
    }

    public void toggleMediaSession(boolean onOff) {
        mediaSessionCompat.setActive(onOff);
    }

    public void activateMediaSession() {
        mediaSessionCompat.setActive(true);
        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSessionCompat;
    }

    /**
     * Quiet channel with no sound, no badge and public lock-screen content. It is created before
     * each notification on Android 8 and later, and creating an existing id again keeps the user's
     * channel settings.
     */
    private void createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The user-visible name of the channel.
        CharSequence name = "Fonoteca Dorneza";
        // The user-visible description of the channel.
        String description = "Teatru pentru tine";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setSound(null, null);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Uses the same version and battery check as notifyUser: it either cancels the plain
     * notification or leaves foreground and removes that notification.
     */
    public void stopNotification() {
        if (Build.VERSION.SDK_INT > 30 && isBatteryOptimizationEnabled()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Builds the media notification with previous, play-or-pause and next buttons, each a service
     * intent carrying a KEY_ action. The middle button shows pause and sends KEY_PAUSE while
     * playing, and shows play and sends KEY_PLAY otherwise. Nothing is shown when the setting is
     * off, and the notification is removed when there is no current item.
     */
    void notifyUser(boolean playing) {
        if (!settings.isShowNotification()) { return; }
        Intent intentPause = new Intent(KEY_PAUSE, null, this, this.getClass());
        PendingIntent pauseIntent = PendingIntent.getService(MainActivity.context, 111,
                intentPause, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentPlay = new Intent(KEY_PLAY, null, this, this.getClass());
        // Shares request code 111 with the pause intent; their different actions keep the two
        // PendingIntents distinct.
        PendingIntent playIntent = PendingIntent.getService(MainActivity.context, 111,
                intentPlay, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentPrev = new Intent(KEY_PREV, null, this, this.getClass());
        PendingIntent prevIntent = PendingIntent.getService(MainActivity.context, 112,
                intentPrev, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentNext = new Intent(KEY_NEXT, null, this, this.getClass());
        PendingIntent nextIntent = PendingIntent.getService(MainActivity.context, 113,
                intentNext, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int icon = R.drawable.ic_action_play;
        String actiune = getString(R.string.asculta);
        PendingIntent playBtn = playIntent;
        if (playing) {
            icon = R.drawable.ic_action_pause;
            actiune = getString(R.string.pauza);
            playBtn = pauseIntent;
        }
        Bitmap icon_app = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);
        Piesa piesa = getCurrentPiesaInfo();
        if (piesa == null) {
            stopNotification();
            return;
        }


        updateMediaSessionMetaData();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        NotificationCompat.Builder mBuilder;

        // The compact view shows action index 1, which is the play-or-pause button, because
        // actions are indexed in the order they are added.
        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSessionCompat.getSessionToken())
                    .setShowCancelButton(true)
                    .setShowActionsInCompactView(1)
                    .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_STOP)))
                .setColor(ContextCompat.getColor(this, R.color.notification_bg))
                .setSmallIcon(R.mipmap.ic_launcher)
                .addAction(R.drawable.ic_action_previous, "Înapoi", prevIntent)
                .addAction(icon, actiune, playBtn)
                .addAction(R.drawable.ic_action_next, "Înainte", nextIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(createResultIntent())
                .setContentTitle(piesa.getTitlu())
                .setContentText(piesa.getAutor())
                .setCategory("service")
                .setLargeIcon(icon_app)
                .setOngoing(true)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_STOP));

        // Above API 30 with battery optimization on, the notification is only posted and not tied
        // to a foreground service. Otherwise startForeground makes the service foreground under
        // FOREGROUND_ID.
        if (Build.VERSION.SDK_INT > 30) {
            // Android 12 and later
            if (isBatteryOptimizationEnabled()) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = mBuilder.build();
                mNotificationManager.notify(NOTIFICATION_ID, notification);
                return;
            }
        }

        Notification notification = mBuilder.build();
        startForeground( FOREGROUND_ID, notification );



    }

    /**
     * True when the app is not on the system's battery-optimization exemption list.
     */
    boolean isBatteryOptimizationEnabled() {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        return !pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Tapping the notification opens MainActivity as a launcher start in a new task, with the
     * 'override' extra set to true.
     */
    PendingIntent createResultIntent() {
        Intent intent = new Intent(MainActivity.context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("override", true);
        return PendingIntent.getActivity(MainActivity.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    public static final int FOREGROUND_ID = 78865;

    /**
     * Returns the first non-loopback IPv4 address, in the order the interfaces are listed. Returns
     * null when there is none or when enumeration fails; IPv6 addresses are skipped.
     */
    public String getLocalIpAddress() {
        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }

                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Sends a request to the listening-log URL for a catalogue id in the background and discards
     * the response; failures are only printed.
     */
    private class logAscultare extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            try {
                getStringFromUrl(settings.getUrlLogInsertAscultari(params[0]));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * nowPlaying records whether playback was running at the switch, so local playback moves to
     * the receiver when a session starts and moves back when it ends.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener {
        boolean nowPlaying = false;

        /**
         * Local playback is stopped before the session exists. The local server is started here
         * and stopped when the session ends or fails to start.
         */
        @Override
        public void onSessionStarting(Session session) {
            if (isPlaying()) {
                nowPlaying = true;
                stop();
            }
            try {
                server.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            Log.d(TAG, "onSessionStarted: " + sessionId);
            // castSession must be set before playCast, which returns false without it.
            castSession = mSessionManager.getCurrentCastSession();
            castSession.addCastListener(new Cast.Listener() {
                @Override
                public void onApplicationStatusChanged() {
                    super.onApplicationStatusChanged();
                    Bundle data = new Bundle(); data.putString(KEY_CASTING, castSession.getApplicationStatus());
                    resultReceiver.send(MSG_CAST_SHOW, data);
                    Log.d(TAG, "onApplicationStatusChanged: " + castSession.getApplicationStatus());
                }

                @Override
                public void onActiveInputStateChanged(int i) {
                    super.onActiveInputStateChanged(i);
                    Log.d(TAG, "onActiveInputStateChanged: " + i);
                }
            });

            if (nowPlaying) {
                nowPlaying = false;
                playCast();
            }
            sendMessage(MSG_REFRESH_MENU);

        }

        @Override
        public void onSessionResuming(Session session, String s) {

        }

        @Override
        public void onSessionResumed(Session session, boolean b) {
            // Update self variable when session is resumed
            sendMessage(MSG_REFRESH_MENU);
            castSession = mSessionManager.getCurrentCastSession();
        }

        @Override
        public void onSessionEnded(Session session, int i) {
            // Resume local playback if the cast was playing and stop the local server
            castSession = null;
            // castSession is already cleared, so initPlaying loads the item on the local player
            // instead of sending it to the ended session.
            sendMessage(MSG_CAST_HIDE);
            if (nowPlaying) {
                initPlaying();
                nowPlaying = false;
            }
            server.stop();
            sendMessage(MSG_REFRESH_MENU);
        }

        @Override
        public void onSessionResumeFailed(Session session, int i) {

        }

        @Override
        public void onSessionStartFailed(Session session, int i) {
            // Stop the local server and resume local playback if it was stopped for the session
            server.stop();
            if (nowPlaying) {
                nowPlaying = false;
                play();
            }
        }

        @Override
        public void onSessionEnding(Session session) {
            // Records remote playback before the session goes away, so onSessionEnded can continue
            // it locally.
            if (castSession.getRemoteMediaClient().isPlaying()) {
                nowPlaying = true;
            }
        }

        @Override
        public void onSessionSuspended(Session session, int i) {

        }
    }
}
