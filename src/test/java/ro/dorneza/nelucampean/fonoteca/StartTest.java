/*
 * Checks startup and exit: three tabs, a bound service, back navigation returning to the first
 * page, and the exit menu item stopping playback and finishing. After exit the service is
 * destroyed through its controller, and the player read by reflection must end idle.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsThreeTabsBindsTheServiceAndExitFinishes() throws Exception {
        launch();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Fonoteca", tabs.getTabAt(0).getText());
        assertEquals("Player", tabs.getTabAt(1).getText());
        assertEquals("Fișiere", tabs.getTabAt(2).getText());
        assertTrue(activity.serviceBound);
        assertEquals(service, activity.playerService);

        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.container);
        for (int page : new int[]{1, 2}) {
            pager.setCurrentItem(page, false);
            // From pages 1 and 2, back returns to page 0.
            activity.onBackPressed();
            assertEquals(0, pager.getCurrentItem());
        }

        activity.loadFile(localMp3("pornire.mp3", 30));
        activity.playerService.playSelected(0);
        waitUntil(service::isPlaying);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        MenuItem exit = nav.getMenu().findItem(R.id.nav_iesire);
        activity.onNavigationItemSelected(exit);
        assertTrue(activity.isFinishing());
        assertFalse(service.isPlaying());
        // the system then destroys the service, which releases the player
        com.google.android.exoplayer2.ExoPlayer player = org.robolectric.util.ReflectionHelpers.getField(service, "player");
        serviceController.destroy();
        assertEquals(com.google.android.exoplayer2.Player.STATE_IDLE, player.getPlaybackState());
    }
}
