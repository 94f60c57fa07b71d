/*
 * Main screen of the app. It shows three pages in a ViewPager that is tied to tabs: the catalogue
 * list, the player and local files. It also has a navigation drawer, toolbar search, a shake
 * gesture and several dialogs. onCreate starts PlayerService and passes it a PlayerReceiver in the
 * start intent. onStart and onResume then bind to the service; once bound, onServiceConnected
 * hands the service to the player fragment and plays any item left waiting by a view intent.
 * Playlist changes go through the static DAOs and the in-memory list on PlayerService. The service
 * reports playback events back through PlayerReceiver, which forwards them to the player fragment.
 * Many members check serviceBound and return early while it is false.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also receives drawer item clicks through onNavigationItemSelected. The fragments and the service
 * are shared fields set up in onCreate and in the service connection, so most methods here assume
 * onCreate has run.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";
    public static final int REQUEST_CODE = 999;
    /**
     * Request code passed with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112 ;
    private static final int REQUEST_ACCESS_NETSTAT = 113;
    /**
     * Set to the newest activity instance at the very start of onCreate. The static
     * switchToFileManager and the toasts in this class use it.
     */
    public static Context context;
    private CastContext castContext;
    /**
     * The four dialogs are built once in onCreate and refilled each time they are opened. Being
     * fields lets the shake listener dismiss whichever one is showing.
     */
    Dialog dialogDespre;
    Dialog dialogIstoric;
    Dialog dialogTops;
    Dialog dialogRandom;
    DrawerLayout drawer;
    TabLayout tabLayout;
    private SessionManager mSessionManager;
    /**
     * Cached result of the storage permission check. onRequestPermissionsResult may set it later,
     * and hasFilesPermission() forces it to true on API levels above 30.
     */
    boolean hasFilesPermission;

    /**
     * Setup order matters here: context, service start, settings and fragments come first, then
     * the theme, then super.onCreate and the layout, and only after that the views that depend on
     * the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first so that the dialogs, toasts and helpers created below can already use the
        // static context.
        context = this;
        // Starts the service only when ActivityManager does not list it as running. A second start
        // intent follows that carries the result receiver.
        if (!isMyServiceRunning()) {
            startService(new Intent(this, PlayerService.class));
        }


        settings = new Settings(this);
        Log.d(TAG,"onCreate: "+getExternalFilesDir(Environment.DIRECTORY_MUSIC));

        castContext = CastContext.getSharedInstance(MainActivity.this);
        playerFragment = new PlayerFragment();
        fonotecaFragment = new FonotecaFragment();
        fisiereFragment = new FisiereFragment();
        // A null Handler means results are not posted to any particular looper.
        playerReceiver = new PlayerReceiver(null);
        Intent intentStart = new Intent(this,PlayerService.class);
        // The receiver travels to the service as a Parcelable extra under the key "reciever".
        // onServiceConnected also passes it directly once the binding is made.
        intentStart.putExtra("reciever",playerReceiver);
        startService(intentStart);
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would use the default theme.
        setTheme(settings.getAppThemeID());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        dialogDespre = new Dialog(context);
        dialogTops = new Dialog(context);
        dialogIstoric = new Dialog(context);
        dialogRandom = new Dialog(context);
        // Uses the platform FragmentManager because the legacy FragmentPagerAdapter works with
        // android.app.Fragment, which is the type the three page fragments are handed back as.
        pagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 1 is the player. Selecting it refreshes the title shown for the active
                // item.
                if(position==1){
                    playerFragment.showActiveTitle();
                }
            }
        });
        // With only three pages, a limit of 3 keeps every page fragment alive while it is off
        // screen, so list and player state survive swiping between tabs.
        viewPager.setOffscreenPageLimit(3);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);
        // Keeps the pager in step with tab clicks. It also rewrites each tab's accessibility
        // description as its text plus "selectat" or "deselectat", so screen readers announce
        // which tab is active.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                tab.setContentDescription(tab.getText()+" selectat");

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setContentDescription(tab.getText()+" deselectat");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Checked once at startup. If it is missing, the system prompt is shown and the answer
        // arrives in onRequestPermissionsResult.
        hasFilesPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED;

        if (!hasFilesPermission) {
            // While this is true, onStart skips login, tab descriptions and shake registration.
            // onRequestPermissionsResult resets it and runs the login check itself.
            requestingPermission = true;
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_WRITE_STORAGE);
        }


        // ShakeDetector initialization
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer feeds ShakeDetector. The listener is registered in onStart only when
        // shake search is enabled, and it is unregistered in onStop.
        mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

            // Every shake first dismisses any of the four dialogs that is showing, whatever the
            // setting. The search part below only runs when shake search is enabled.
            @Override
            public void onShake(int count) {
                if (dialogDespre.isShowing()) {
                    dialogDespre.dismiss();
                }
                if (dialogIstoric.isShowing()) {
                    dialogIstoric.dismiss();
                }
                if (dialogTops.isShowing()) {
                    dialogTops.dismiss();
                }
                if (dialogRandom.isShowing()) {
                    dialogRandom.dismiss();
                }
                if(!settings.isShakeSearch()) return;
                // If the search field already has focus, a second shake opens the system search.
                // Otherwise the search action is expanded and focused, like the drawer's search
                // item.
                if (searchView.hasFocus()){
                    onSearchRequested();
                }
                else{
                    searchMenuItem.expandActionView();
                    searchView.requestFocus();
                }

            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer. syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A file opened from another app arrives as a view intent. Binding only starts in onStart,
        // so at this point serviceBound is still false and parseViewIntent keeps the item until
        // onServiceConnected.
        Intent intent = getIntent();
        if (intent.getData() != null) {
            parseViewIntent(intent);
        }
        // Opens on the page index stored in settings, using the same 0 to 2 numbering as
        // SectionsPagerAdapter.
        viewPager.setCurrentItem(settings.getAppScreen(),true);
    }

    /**
     * After a configuration change the player fragment gets the service again and the playlist is
     * reloaded. This is skipped while unbound because there is no connected service to pass.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(!serviceBound) return;
        playerFragment.setPlayerService(playerService);
        PlayerService.refreshPlayList();
    }

    /**
     * Only the storage request is handled. On a grant the files page rescans its folders. On a
     * denial a warning toast appears only below API level S_V2. In both cases the
     * pending-permission flag is cleared, and a login runs when no user id is stored, since
     * onStart skipped that step while the prompt was up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasFilesPermission = true;
                    fisiereFragment.scanDirs();
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
                        Toast.makeText(context, "Nu ati permis scrierea fisierelor in meorie. Nu veti putea descarca fisiere!", Toast.LENGTH_LONG).show();
                    }

                }
                requestingPermission = false;
                if(settings.getUserID()==0) settings.webLogin(false);
                return;
            }
        }
    }

    /**
     * Back first closes an open drawer. Otherwise it depends on the page: the player returns to
     * the catalogue; the files page returns there only when its navigateBack reports true; and the
     * catalogue page falls back to default behaviour only when the fragment did not use the press
     * itself.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            drawer.setSelected(false);
        } else {
            switch (viewPager.getCurrentItem()) {
                case 1:
                    viewPager.setCurrentItem(0, true);
                    break;
                case 2:
                    if (fisiereFragment.navigateBack()) {
                        viewPager.setCurrentItem(0, true);
                    }
                    break;
                case 0:
                    if (!fonotecaFragment.handleBackPressed()) {
                        super.onBackPressed();
                    }
                    break;
            }
        }
    }

    /**
     * Caches the search item and its SearchView, which the shake listener, the drawer search entry
     * and onNewIntent all use. The SearchView gets this activity's searchable info, so a submitted
     * query comes back as an ACTION_SEARCH intent, which onNewIntent checks for.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        searchMenuItem = menu.findItem(R.id.action_search);

        // Places the Cast button on the menu item that has the media route id.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
// Configure the search info
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

       return true;
    }

    /**
     * The random item opens its dialog. The click is still passed to super, so other handlers can
     * see it too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_random) {
            arataDialogRandom();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each drawer entry to its action. The exit entry stops playback only when the service is
     * bound and playing, then finishes the activity. The drawer is closed after any entry, and
     * true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_topuri) {
            arataDialogTopuri();
        } else if (id == R.id.nav_cautare) {
            searchMenuItem.expandActionView();
            searchView.requestFocus();
        } else if (id == R.id.nav_istoric) {
            arataDialogIstoric();
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
        } else if (id == R.id.nav_autentificare) {
            startActivity(new Intent(context, LoginActivity.class));
        } else if (id == R.id.nav_despre) {
            showDialogDespre();
        } else if (id == R.id.nav_iesire) {
            if (serviceBound && playerService.isPlaying()) {
                playerService.stop();
            }
            MainActivity.this.finish();
        }

        // A local lookup of the same drawer view the field holds. It hides the field only inside
        // this method.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Searches the list of running services for PlayerService's class name and returns true on the
     * first match. An empty list gives false, and onCreate then starts the service.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private SectionsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * playerService is set in onServiceConnected. serviceBound is true only between that callback
     * and onServiceDisconnected or doUnbindService, so code that touches the service checks the
     * flag first.
     */
    PlayerService playerService = null;
    boolean serviceBound = false;
    ArrayList<Pagina> navList = new ArrayList<Pagina>();
    private Settings settings;
    private PlayerReceiver playerReceiver;
    private FonotecaFragment fonotecaFragment;
    private FisiereFragment fisiereFragment;
    private PlayerFragment playerFragment;

    private ProgressDialog progressDialog;
    MenuItem searchMenuItem;
    SearchView searchView;

    // The Accelerometer Sensor for detecting shake
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;
    /**
     * The binder is the service's local PlayerBinder, so the service object can be used directly.
     * serviceBound must be set before the waiting intent item is flushed, because addToPlaylist
     * returns at once while it is false.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            PlayerService.PlayerBinder b = (PlayerService.PlayerBinder) binder;
            playerService = b.getService();
            playerService.setResultReceiver(playerReceiver);
            serviceBound = true;
            playerService.setCastContext(castContext);
            playerFragment.setPlayerService(playerService);
            PlayerService.refreshPlayList();
            // Plays a file that a view intent delivered before binding finished, then clears it so
            // it is added only once.
            if(playlistItemIntent!=null){
                addToPlaylist(playlistItemIntent,true);
                playlistItemIntent = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Turned off by addAllToPlaylist for the length of its loop, so adding many pieces does not
     * show one toast per piece.
     */
    boolean showAddToPlaylistToast = true;
    boolean requestingPermission = false;
    /**
     * A file from a view intent that arrived while the service was unbound. onServiceConnected
     * plays it and resets this to null.
     */
    PlaylistItem playlistItemIntent = null;
    /**
     * Tracks the "save action" checkbox in the piece dialog. The next button click consumes it,
     * storing that button's action code in settings and resetting this to false.
     */
    private boolean savePiesaAction = false;

    /*    
    * This provides methods to change the current display. Since we have three tabs
    *   we simply need to route the command to the appropriate tab.
    */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Hands out the three fragments built in onCreate, so the pager reuses those same
         * instances. Any position outside 0 to 2 gets a fresh empty Fragment.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment returnFragment = new Fragment();
            switch (position) {
                case 0:
                    returnFragment = fonotecaFragment;
                    break;
                case 1:
                    returnFragment = playerFragment;
                    break;
                case 2:
                    returnFragment = fisiereFragment;
            }
            return returnFragment;
        }

        @Override
        public int getCount() {
            // Has to match the cases in getItem and getPageTitle, and the onBackPressed switch,
            // which all use positions 0, 1 and 2.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Fonoteca"; //$NON-NLS-1$
                case 1:
                    return "Player"; //$NON-NLS-1$
                case 2:
                    return "Fișiere";
            }
            return null;
        }
    }

    /**
     * Turns PlayerService result codes into player fragment updates and toasts. Every message is
     * ignored while the service is not bound.
     */
    class PlayerReceiver extends ResultReceiver {

        public PlayerReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if(!serviceBound) return;
            switch (resultCode) {
                case PlayerService.MSG_PLAY_STARTED: // play
                    playerFragment.setPlayState(true);
                    break;
                case PlayerService.MSG_PLAY_STOPPED: // pause
                    playerFragment.setPauseState();
                    break;
                // This message makes updateCurrentPlaylistItem write the service's current item
                // back to the database.
                case PlayerService.MSG_PLAYER_DURATION: // playlist update
                    updateCurrentPlaylistItem();
                    break;
                // The seek bar's main progress is read from the result Bundle under KEY_POSITION,
                // and its buffered progress further down under KEY_BUFFER_UPDATE.
                case PlayerService.MSG_PLAYER_POSITION: {
                    int progressSeekBar = resultData.getInt(PlayerService.KEY_POSITION);
                    playerFragment.setSeekBarProgress(progressSeekBar);
                    break;
                }
                case PlayerService.MSG_PLAYER_BUFFER_UPDATE:
                    int progress = resultData.getInt(PlayerService.KEY_BUFFER_UPDATE);
                    playerFragment.setSeekBarSecondaryProgress(progress);
                    break;
                case PlayerService.MSG_PLAY_ENDED: // stop
                    playerFragment.setPlayState(false);
                    break;
                case PlayerService.MSG_PLAY_LOADED: // show cover
                    playerFragment.showActiveTitle();
                    break;
                case PlayerService.MSG_PLAYLIST_EMPTY: // empty playlist
                    Toast.makeText(context, R.string.empty_playlist, Toast.LENGTH_LONG).show();
                    break;
                case PlayerService.MSG_TIMER_UPDATE: {
                    String time = resultData.getString(PlayerService.KEY_TIMER);
                    playerFragment.updateTimerLabel(time);
                    break;
                }
                case PlayerService.MSG_CAST_SHOW:{
                    String message = resultData.getString(PlayerService.KEY_CASTING);
                    playerFragment.showCasting(message);
                    break;
                }
                case PlayerService.MSG_CAST_HIDE:
                    playerFragment.hideCasting();
                    break;
                case PlayerService.MSG_CONNECT_STARTED:
                    playerFragment.showCasting("Încărcare...");
                    break;
                case PlayerService.MSG_CONNECT_SUCCESS:
                    playerFragment.hideCasting();
                    break;
                // The minute count picks the plural form from the plurals resource, and it is also
                // passed as the format argument, so 1 and 30 minutes get differently worded
                // messages.
                case PlayerService.MSG_TIMER_START:{
                    int minute = resultData.getInt(PlayerService.KEY_TIMER_MINUTES);
                    Toast.makeText(context,getResources().getQuantityString(R.plurals.minuteOprire, minute, minute),Toast.LENGTH_LONG).show();
                    playerFragment.toggleTimerColor(true);
                    break;
                }
                case PlayerService.MSG_TIMER_STOP:{
                    Toast.makeText(context,"Oprirea programată a fost dezactivată.",Toast.LENGTH_LONG).show();
                    playerFragment.toggleTimerColor(false);
                    break;
                }
                // Rebuilds the options menu so items such as the Cast button are drawn again.
                case PlayerService.MSG_REFRESH_MENU:{
                    MainActivity.this.invalidateOptionsMenu();
                    break;
                }

            }
        }
    }

    /**
     * Binds to the service on every start. The battery prompt is checked on API levels above 30.
     * While the permission prompt is pending, the method stops there. Otherwise it logs in when
     * the user id is 0 or the encrypted id is empty, refreshes the tab descriptions, and registers
     * the shake listener only if shake search is enabled.
     */
    @Override
    public void onStart() {
        super.onStart();
        doBindService();
        if(Build.VERSION.SDK_INT>30){
            checkBatteryOptimization();
        }
        if(requestingPermission) return;
        if(settings.getUserID()==0 || settings.getEncryptedUserID().equals("")){
            settings.webLogin(false);
        }
        setTabsDescription();
        if(!settings.isShakeSearch()) return;
        mSensorManager.registerListener(mShakeDetector, mAccelerometer,    SensorManager.SENSOR_DELAY_UI);

    }

    /**
     * Resets every tab's accessibility description from its current selection state, so the
     * descriptions are right after the pager opened on a page without a tab click.
     */
    private void setTabsDescription() {
        for(int i=0;i<tabLayout.getTabCount();i++){
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab.isSelected()){
                tab.setContentDescription(tab.getText()+" selectat");
            }
            else{
                tab.setContentDescription(tab.getText()+" deselectat");
            }
        }
    }

    /**
     * Requests the binding again on each resume as well as on start.
     */
    @Override
    protected void onResume() {
        doBindService();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops listening to the accelerometer whenever the activity is no longer visible, matching
     * the registration in onStart.
     */
    @Override
    public void onStop() {
        mSensorManager.unregisterListener(mShakeDetector);
        super.onStop();
    }

    /**
     * Unbinding happens here rather than in onStop, so the binding lasts while the activity is in
     * the background.
     */
    @Override
    protected void onDestroy() {
        doUnbindService();
        super.onDestroy();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The connection callbacks then set
     * or clear serviceBound.
     */
    void doBindService() {

        // Bind to the player service, creating it if needed.
        bindService(new Intent(getApplicationContext()
                        , PlayerService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Does nothing unless bound. It removes the service notification before unbinding and clears
     * the flag, so later calls see the service as unavailable.
     */
    void doUnbindService() {

        // Detach our existing connection.
        if (serviceBound) {
            playerService.stopNotification();
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * The stored setting works as a small state machine. -1 means the user has turned the prompt
     * off and nothing is shown. 0 means the first showing, which saves 1 and has no opt-out
     * checkbox. Any other value shows the checkbox, and ticking it saves -1. The prompt is also
     * skipped if the app already ignores battery optimisations. AtomicInteger is there only so the
     * lambdas can change the value.
     */
    void checkBatteryOptimization(){
        AtomicInteger batteryOptimization = new AtomicInteger(settings.getBatteryOptimization());
        if(batteryOptimization.get() == -1) return;
        String pkgname = getPackageName();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(powerManager.isIgnoringBatteryOptimizations(pkgname)) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_optimizare_baterie);
        // OK opens this app's details screen in system settings, where the user can change battery
        // handling.
        dialog.findViewById(R.id.buttonOk).setOnClickListener((v)->{
            dialog.dismiss();
            Intent whiteList = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            whiteList.addCategory(Intent.CATEGORY_DEFAULT);
            whiteList.setData(Uri.parse("package:" + pkgname));
            startActivity(whiteList);
        });
        dialog.findViewById(R.id.buttonCancel).setOnClickListener((v)->{
            dialog.dismiss();

        });
        CheckBox disableBatteryCheckBox = dialog.findViewById(R.id.checkBoxDisable);
        dialog.setOnShowListener((d)->{
            if(batteryOptimization.get()==0){
                batteryOptimization.set(1);
            }else{
                disableBatteryCheckBox.setVisibility(View.VISIBLE);
            }
        });
        // The value is saved on every dismiss, whether by OK, Cancel or back, so the first showing
        // always moves the stored value from 0 to 1.
        dialog.setOnDismissListener((d)->{
            if(disableBatteryCheckBox.isChecked()) batteryOptimization.set(-1);
            settings.setBatteryOptimization(batteryOptimization.get());
        });
        applyLayoutAndShow(dialog);
    }
    /**
     * The action argument is not read. It only shows a completion toast through the static
     * context.
     */
    public static void switchToFileManager(String action) {
        Toast.makeText(context, "Descarcare completa", Toast.LENGTH_LONG).show();
    }

    public void callFocus() {
        viewPager.requestFocus();
    }

    /**
     * On API levels above 30 this always reports true and stores true in the field. Below that it
     * returns the cached check.
     */
    public boolean hasFilesPermission() {
       if(Build.VERSION.SDK_INT>30) hasFilesPermission = true;
        return hasFilesPermission;
    }


    public void addPiesaToPlaylist(Piesa piesa ,boolean redare) {

        addToPlaylist(new PlaylistItem(piesa),redare);
    }

    /**
     * Only the first piece starts playing, and the rest are just appended. With three pieces, the
     * first is added with redare true and the next two with false. Toasts stay off during the
     * loop, and an empty list returns before the flag changes.
     */
    public void addAllToPlaylist(ArrayList<Piesa> pieseDeRedat) {
        if(pieseDeRedat.size()==0) return;
        showAddToPlaylistToast = false;
        boolean redare = true;
        for(Piesa p:pieseDeRedat){
            addPiesaToPlaylist(p,redare);
            if(redare) redare = false;
        }
        showAddToPlaylistToast = true;
    }
    /**
     * With redare true, the cursor moves to the item just appended, playback starts and the pager
     * shows the player. Otherwise a toast confirms the add, unless a batch add has turned toasts
     * off.
     */
    public void addToPlaylist(PlaylistItem item,boolean redare) {
        if(!serviceBound) return;
        if(playerService==null) return;
        // Persist first, then append to the in-memory list, so the stored order and the list order
        // stay the same. removePiesaFromPlaylist relies on that. Items passed while unbound are
        // dropped silently.
        PlayerService.playlistItemDao.create(item);
        PlayerService.playList.add(item);
        playerFragment.adapter.notifyDataSetChanged();
        if(redare){
            playerService.setCursorToLast();
            playerService.initPlaying();
            viewPager.setCurrentItem(1, true);
        }
        else if(showAddToPlaylistToast){
            Toast.makeText(context,"Piesa a fost adăugată la lista de redare!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The position indexes the stored rows in query order, which is also the in-memory list order.
     * A position beyond the stored count does nothing. Deleting the playing item stops playback.
     * The cursor is moved back by one when it is at or after the deleted position, and it never
     * goes below 0. Example: cursor 3, delete 1 gives 2; cursor 0, delete 0 gives -1, which is
     * clamped to 0.
     */
    public void removePiesaFromPlaylist(int pozDeSters) {
        if(!serviceBound) return;
        List<PlaylistItem> playlistItems = PlayerService.playlistItemDao.queryForAll();
        if(playlistItems.size()>pozDeSters){
            PlaylistItem itemToDelete = playlistItems.get(pozDeSters);
            PlayerService.playlistItemDao.delete(itemToDelete);
            PlayerService.playList.remove(pozDeSters);
            if(playerService.isPlaying()&&settings.getPlaylistCursor()==pozDeSters) {
                playerService.stopAndUnload();
            }
            if(settings.getPlaylistCursor()>=pozDeSters) {
                int newCursor = settings.getPlaylistCursor()-1;
                if (newCursor<0) newCursor= 0;
                settings.setPlaylistCursor(newCursor);
            }
        }
    }


    /**
     * The saved piece action 2 decides whether the file starts playing at once. The player page is
     * shown either way.
     */
    public void loadFile(File file) {
        addToPlaylist(new PlaylistItem(file),settings.getActionPiesa()==2);
        viewPager.setCurrentItem(1,true);
    }

    /**
     * Linear search through the stored playlist for the first item with this piece id. It returns
     * that item's index, or -1 when there is no match.
     */
    public int getPlaylistItemOrderById(int id) {
        List<PlaylistItem> playlistItems = PlayerService.playlistItemDao.queryForAll();
        for(int i=0;i<playlistItems.size();i++){
            if(playlistItems.get(i).getIdPiesa()==id) return i;
        }
        return -1;
    }

    /**
     * Looks up a piece stored earlier by cachePiesa using its id. createIfNotExists leaves an
     * existing row with the same id as it is.
     */
    public Piesa getPiesaFromCache(int idPiesa) {
        return PlayerService.piesaDao.queryForId(idPiesa);
    }

    public void cachePiesa(Piesa piesa) {
        PlayerService.piesaDao.createIfNotExists(piesa);
    }

    public ArrayList<PlaylistItem> getPlaylistFromCache() {
        return (ArrayList<PlaylistItem>) PlayerService.playlistItemDao.queryForAll();
    }

    /**
     * Stops playback first when something is playing, then deletes every stored playlist row in
     * one call.
     */
    public void clearPlayList() {
        if(playerService.isPlaying()) playerService.stopAndUnload();
        PlayerService.playlistItemDao.delete(PlayerService.playlistItemDao.queryForAll());
    }

    /**
     * Replaces the stored playlist with the given items, keeping the order of the list passed in.
     */
    public void setNewPlaylist(ArrayList<PlaylistItem> newPlaylist) {
        clearPlayList();
        for (PlaylistItem item :newPlaylist){
            PlayerService.playlistItemDao.create(item);
        }
    }

    /**
     * Writes the service's current item back to the database, for example after the service has
     * worked out the item's duration. It is skipped when unbound or when there is no current item.
     */
    public void updateCurrentPlaylistItem() {
        if(!serviceBound) return;
        PlaylistItem currentPlaylistItem = playerService.getCurrentPlaylistItem();
        if(currentPlaylistItem != null)
            PlayerService.playlistItemDao.update(currentPlaylistItem);
    }

    /**
     * Builds the action dialog for one piece. If the save checkbox is ticked, each button also
     * stores a piece action code in settings: 1 add, 2 add and play, 3 download, 4 download and
     * play. loadFile reads code 2. Play-all adds the whole current catalogue list, and that button
     * is hidden when the list has fewer than two pieces.
     */
    public void arataDialogOperatiiFisier(Piesa piesa) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_operatii_piesa);
        dialog.setTitle(piesa.getTitlu());
        Button buttonDownloadRedareToate = dialog.findViewById(R.id.buttonOperatiiRedareToateOnline);
        Button buttonDownloadFile = dialog.findViewById(R.id.buttonOperatiiPiesaDescarcare);
        Button buttonDownloadAndPlayFile = dialog.findViewById(R.id.buttonOperatiiPiesaDescarcareSiRedare);
        Button buttonOpenFile = dialog.findViewById(R.id.buttonOperatiiPiesaDeschidere);
        Button buttonOpenAndPlayFile = dialog.findViewById(R.id.buttonOperatiiPiesaDeschidereSiRedare);
        Button buttonCancel = dialog.findViewById(R.id.buttonOperatiiInapoi);
        CheckBox checkBoxSaveAction = dialog.findViewById(R.id.checkboxSaveAction);

        checkBoxSaveAction.setChecked(savePiesaAction);
        checkBoxSaveAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePiesaAction = isChecked;
            }
        });
        buttonDownloadRedareToate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAllToPlaylist(fonotecaFragment.pieseList);
                dialog.dismiss();
            }
        });
        if(fonotecaFragment.pieseList.size()<2) buttonDownloadRedareToate.setVisibility(View.GONE);
        else buttonDownloadRedareToate.setVisibility(View.VISIBLE);

        buttonOpenAndPlayFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPiesaToPlaylist(piesa,true);
                if(savePiesaAction) {
                    settings.setActionPiesa(2);
                    savePiesaAction = false;
                }
                dialog.dismiss();
            }
        });

        buttonOpenFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPiesaToPlaylist(piesa,false);
                if(savePiesaAction) {
                    settings.setActionPiesa(1);
                    savePiesaAction = false;
                }
                dialog.dismiss();
            }
        });

        buttonDownloadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadFile(piesa);
                if(savePiesaAction) {
                    settings.setActionPiesa(3);
                    savePiesaAction = false;
                }
                dialog.dismiss();
            }
        });
        buttonDownloadAndPlayFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAndPlay(piesa);
                if(savePiesaAction) {
                    settings.setActionPiesa(4);
                    savePiesaAction = false;
                }
                dialog.dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Same full-width, content-height sizing as applyLayoutAndShow, with the attributes copied
        // before show and applied after it.
        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
        lWindowParams.copyFrom(dialog.getWindow().getAttributes());
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lWindowParams);
    }

    /**
     * Queues the download with the system DownloadManager, which shows a notification while it
     * runs and after it finishes. The title is the last path segment of the piece's file, so
     * "a/b/song.mp3" is titled "song.mp3". The id returned by enqueue is not kept.
     */
    public void downloadFile(Piesa piesa) {
        piesa.getDefaultFile();
        String url = piesa.getUrlDownload();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Descărcare din Fonoteca Dorneza");
        request.setTitle(piesa.getFisier().substring(piesa.getFisier().lastIndexOf("/")+1));
        request.setMimeType("audio/mpeg");

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes under the settings' short directory, in Dorneza/Fonoteca plus the
            // piece's own relative path.
            request.setDestinationInExternalPublicDir(settings.getDefaultShortDir().getPath(),
                    "/Dorneza/Fonoteca/"+ piesa.getFisier());
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        manager.enqueue(request);
    }

    /**
     * A piece already on the device is played from its local file. Otherwise it is added and
     * played from the piece itself while the same piece downloads alongside.
     */
    public void downloadAndPlay(Piesa piesa) {
        if(piesa.isDownloaded()){
            addToPlaylist(new PlaylistItem(piesa.getDefaultFile()), true);
            Toast.makeText(context,"Piesa este deja descărcată. Se redă din memorie.",Toast.LENGTH_LONG).show();
        }
        else{
            addPiesaToPlaylist(piesa,true);
            downloadFile(piesa);
        }
    }

    /**
     * Handles only ACTION_VIEW. The data Uri becomes a file path through DownloadReceiver. The
     * file plays at once when bound; otherwise it waits in playlistItemIntent until
     * onServiceConnected.
     */
    public void parseViewIntent(Intent intent) {

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String filePath = DownloadReceiver.getFilePathFromUri(context,uri);
            File file = new File(filePath);
            PlaylistItem playlistItem = new PlaylistItem(file);
            if(serviceBound) {
                addToPlaylist(playlistItem,true);
            }
            else {
                Log.d("intent","not bound");
                playlistItemIntent = playlistItem;
            }
        }
    }



    /**
     * Each extra is checked on its own, so one intent can trigger several actions. A finished
     * download switches playback to the local file and rescans the files page. A successful login
     * reloads the catalogue. A headset event toggles play and pause. Searches shorter than four
     * characters are rejected and the search field gets focus back: "abc" gives a toast, while
     * "abcd" is searched.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.hasExtra("downloadComplete")){
            String file = intent.getStringExtra("downloadComplete");
            playerService.switchOfflinePlay(file);
            fisiereFragment.scanDirs();

        }
        if(intent.hasExtra("loginSuccess")){
            fonotecaFragment.fetchData();
        }
        if(intent.hasExtra("headset")){
            playerService.togglePlayPause();
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            parseViewIntent(intent);
        }
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String query = intent.getStringExtra(SearchManager.QUERY);
            if(query.length()<4) {
                Toast.makeText(context,"Căutarea trebuie să conțină minim 4 caractere",Toast.LENGTH_LONG).show();
                searchView.requestFocus();
                return;
            }
                fonotecaFragment.search(query);

            }

    }

    /**
     * Called after results arrive. It empties the query without submitting it and collapses the
     * search action.
     */
    public void gotSearchResults() {
        searchView.setQuery("",false);
        searchMenuItem.collapseActionView();
    }

    /**
     * Keeps the search open and focused so the user can edit the query, and names the query in the
     * toast.
     */
    public void noSearchResults(String query) {
        searchView.requestFocus();
        Toast.makeText(context,String.format("Căutarea după %s nu a returnat niciun rezultat!",query),Toast.LENGTH_LONG).show();
    }

    /**
     * Formats the build time as day, full month name and year, in US locale and a fixed time zone,
     * and uppercases the first character. Any exception returns an empty string, so the about text
     * then simply has no date.
     */
    public String getBuildDate() {
        try {
            Date date = BuildConfig.buildTime;
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.US); //$NON-NLS-1$
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Bucharest"));
            String buildDate = dateFormat.format(date);
            return Character.toUpperCase(buildDate.charAt(0))+buildDate.substring(1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Rebuilds the random dialog each time it opens. The count spinner shows random_desc entries,
     * and their positions line up with the values in random_vals. Generate requests nrPiese pieces
     * from the section name of the selected IndexItem. When no section or name is selected,
     * nothing is requested, but the dialog still closes.
     */
    public void arataDialogRandom() {
        dialogRandom.setContentView(R.layout.dialog_random);
        Spinner spinnerRandomNrPiese = dialogRandom.findViewById(R.id.spinnerRandomNrPiese);
        final int[] randomVals = getResources().getIntArray(R.array.random_vals);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.random_desc,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRandomNrPiese.setAdapter(adapter);
        Spinner spinnerRandomSectiune = dialogRandom.findViewById(R.id.spinnerRandomSectiune);
        ArrayAdapter<IndexItem> sectiuniAdapter = new ArrayAdapter<IndexItem>(this,
                android.R.layout.simple_spinner_item, fonotecaFragment.getMainIndex());
        sectiuniAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRandomSectiune.setAdapter(sectiuniAdapter);
        Button buttonRandomCancel = dialogRandom.findViewById(R.id.buttonRandomCancel);
        Button buttonRandomGenerate = dialogRandom.findViewById(R.id.buttonRandomGenerate);
        buttonRandomCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogRandom.dismiss();
            }
        });
        buttonRandomGenerate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int pozitieSelectata = spinnerRandomNrPiese.getSelectedItemPosition();
                int nrPiese = randomVals[pozitieSelectata];
                IndexItem sectiunePentruSpin = (IndexItem) spinnerRandomSectiune.getSelectedItem();
                if (sectiunePentruSpin != null) {
                    String sectiune = null;
                    if (sectiunePentruSpin.getNume() != null) {
                        sectiune = sectiunePentruSpin.getNume();
                        fonotecaFragment.getRandom(sectiune, nrPiese);
                    }
                }
                dialogRandom.dismiss();
            }
        });

        // Preselects the count saved in settings. If no value matches, the spinner stays on its
        // default first entry.
        int selectie = settings.getRandomLimit();
        for(int i=0;i<randomVals.length; i++){
            if(randomVals[i] == selectie){
                spinnerRandomNrPiese.setSelection(i);
                break;
            }
        }
        // "%" stands for the first entry in the section list. Otherwise the section whose name
        // equals the saved title is selected. The loop does not stop at a match, so the last
        // matching name wins.
        String sectionTitle = settings.getRandomCategory();
        if (sectionTitle.equals("%")) { //$NON-NLS-1$
            spinnerRandomSectiune.setSelection(0);
        }
        else{
            for (IndexItem item : fonotecaFragment.getMainIndex()) {
                if (item.getNume().equals(sectionTitle)) {
                spinnerRandomSectiune.setSelection(fonotecaFragment.getMainIndex().indexOf(item));
                }
            }
        }
        dialogRandom.setTitle(R.string.action_random);
        applyLayoutAndShow(dialogRandom);

    }


    private void showDialogDespre() {

        dialogDespre.setContentView(R.layout.dialog_despre);
        dialogDespre.setTitle("Despre… ");
        TextView textViewdisclaimer = dialogDespre.findViewById(R.id.textViewDespreInfo);
        TextView textViewCont = dialogDespre.findViewById(R.id.textViewDespreCont);
        Button buttonDespreIesire = dialogDespre.findViewById(R.id.buttonDespreIesire);

        textViewCont.setText(Html.fromHtml(getString(R.string.info_obtine_cont)));
        textViewCont.setMovementMethod(LinkMovementMethod.getInstance());

        textViewdisclaimer.setText(Html.fromHtml(getString(R.string.despre_versiune).replace("@versiune","1.6.1").replace("@data", getBuildDate())));
        textViewdisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        buttonDespreIesire.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogDespre.dismiss();
            }
        });
        applyLayoutAndShow(dialogDespre);
    }

    /**
     * Sizes the dialog to full screen width and content height. The attributes are applied after
     * show() so the shown window uses them. requireNonNull throws if the dialog has no window.
     */
    void applyLayoutAndShow(Dialog dialog){

        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
        lWindowParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());

        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lWindowParams);
    }

    /**
     * Each of the first four buttons builds a Pagina from a title string and the top URL that
     * settings returns for a two-letter key. It then closes the dialog and loads that page in the
     * catalogue fragment. The last button cancels the dialog.
     */
    private void arataDialogTopuri() {

        dialogTops.setContentView(R.layout.dialog_topuri);
        dialogTops.setTitle(getString(R.string.topuri_in_biblioteca));
        Button b1 = dialogTops.findViewById(R.id.buttonTopCartiAdaugate);
        Button b2 = dialogTops.findViewById(R.id.buttonTopCartiDescarcate);
        Button b3 = dialogTops.findViewById(R.id.buttonTopCarti);
        Button b4 = dialogTops.findViewById(R.id.buttonTopAutori);
        Button b5 = dialogTops.findViewById(R.id.buttonTopAnulare);
        b1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Pagina pagina = new Pagina(getString(R.string.ultimele_carti_adaugate), settings.getTopUrl("lp")); //$NON-NLS-1$
                MainActivity.this.dialogTops.dismiss();
                MainActivity.this.descarcaTop(pagina);
            }
        });
        b2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Pagina pagina = new Pagina(getString(R.string.ultimele_carti_descarcate), settings.getTopUrl("la")); //$NON-NLS-1$
                MainActivity.this.dialogTops.dismiss();
                MainActivity.this.descarcaTop(pagina);
            }
        });
        b3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Pagina pagina = new Pagina(getString(R.string.cele_mai_descarcate_carti), settings.getTopUrl("tp")); //$NON-NLS-1$
                MainActivity.this.dialogTops.dismiss();
                MainActivity.this.descarcaTop(pagina);
            }
        });
        b4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Pagina pagina = new Pagina(getString(R.string.cei_mai_descarcati_autori), settings.getTopUrl("ta"));
                MainActivity.this.dialogTops.dismiss();
                MainActivity.this.descarcaTop(pagina);
            }
        });
        b5.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.this.dialogTops.cancel();
            }
        });
        applyLayoutAndShow(dialogTops);
    }

    /**
     * Each history button builds a Pagina from a title and a user-specific URL from settings and
     * passes it to the catalogue fragment's istoric. The dialog closes afterwards, and the last
     * button cancels it.
     */
    private void arataDialogIstoric() {

        dialogIstoric.setContentView(R.layout.dialog_istoric);
        dialogIstoric.setTitle(getString(R.string.istoric_personal));
        Button b1 = dialogIstoric.findViewById(R.id.buttonIstoricDescarcari);
        Button b2 = dialogIstoric.findViewById(R.id.buttonIstoricAscultari);
        Button b3 = dialogIstoric.findViewById(R.id.buttonIstoricAutori);
        Button b4 = dialogIstoric.findViewById(R.id.buttonIstoricCautari);
        Button b5 = dialogIstoric.findViewById(R.id.buttonIstoricAnulare);
        b1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Pagina pagina = new Pagina(getString(R.string.descarcarile_mele), settings.getUrlLogDescarcari());
                fonotecaFragment.istoric(pagina);
                MainActivity.this.dialogIstoric.dismiss();
            }
        });
        b2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Pagina pagina = new Pagina(getString(R.string.ascultarile_mele), settings.getUrlLogAscultari());
                fonotecaFragment.istoric(pagina);
                MainActivity.this.dialogIstoric.dismiss();
            }
        });
        b3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Pagina pagina = new Pagina(getString(R.string.autorii_mei_preferati), settings.getUrlAutoriPreferati());
                fonotecaFragment.istoric(pagina);
                MainActivity.this.dialogIstoric.dismiss();
            }
        });
        b4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Pagina pagina = new Pagina(getString(R.string.cautarile_mele), settings.getUrlLogCautari());
                fonotecaFragment.istoric(pagina);
                MainActivity.this.dialogIstoric.dismiss();
            }
        });
        b5.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.this.dialogIstoric.cancel();
            }
        });
        applyLayoutAndShow(dialogIstoric);
    }

    /**
     * Moves only when the requested page differs from the current one, so the pager does not start
     * a smooth scroll to the page it already shows.
     */
    public void switchToPage(int page) {
        if (viewPager.getCurrentItem() != page) {
            viewPager.setCurrentItem(page,true);
        }
    }

    /**
     * Passes the top page on to the catalogue fragment, which loads and shows it.
     */
    private void descarcaTop(Pagina pagina) {
        fonotecaFragment.descarcaTop(pagina);
    }
}
