/*
 * Exercises the catalogue pages of MainActivity: browsing categories, authors and pieces with back
 * navigation, stale answers, search, tops, history, random lists, error messages and the about
 * dialog. Most tests store the demo login, launch the app and drive it through list clicks, search
 * intents and drawer items. They wait with waitUntil because pages are fetched in the background
 * and shown later on the main looper. Rows are read through the adapter's getView, so text checks
 * don't depend on layout.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CatalogueTest extends AppTestBase {

    /**
     * Stores the demo login, launches, and waits until the first page has rows.
     */
    private void startCatalogue() {
        loggedIn();
        launch();
        waitUntil(() -> mainList().getAdapter() != null && mainList().getAdapter().getCount() > 0);
    }

    private void click(int position) {
        ListView list = mainList();
        // The row view is built from the adapter, and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void waitForRow(int position, String text) {
        // The count check comes first, so rowText is never asked for a row the new page lacks.
        waitUntil(() -> mainList().getAdapter().getCount() > position && rowText(mainList(), position).equals(text));
    }

    private String description(int position) {
        return ((TextView) mainList().getAdapter().getView(position, null, mainList())
                .findViewById(R.id.textViewIndexDescriere)).getText().toString();
    }

    private void search(String term) {
        // Search reaches MainActivity as an ACTION_SEARCH intent carrying the term as
        // SearchManager.QUERY.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, term));
    }

    @Test
    public void browseCategoriesAuthorsPiecesAndBack() {
        startCatalogue();
        // an empty history page before does not take the place of the pages browsed after it
        chooseInDialog(R.id.nav_istoric, R.id.buttonIstoricDescarcari);
        waitUntil(() -> "Nu ați descărcat nimic din fonotecă!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, mainList().getAdapter().getCount());
        assertEquals("Comedie", rowText(mainList(), 0));
        // The top level lists the three categories, each described by its author and piece counts.
        assertEquals("4 autori, 7 piese", description(0));
        click(0);
        waitForRow(0, "I.L. Caragiale");
        assertEquals("3 piese", description(0));
        click(0);
        waitForRow(0, "O scrisoare pierdută");
        assertEquals(3, mainList().getAdapter().getCount());
        activity.onBackPressed();
        // Back from the pieces page returns to the authors page instead of leaving the app.
        assertFalse(activity.isFinishing());
        waitForRow(0, "I.L. Caragiale");
    }

    @Test
    public void anAnswerOvertakenByAnotherTapOrByLeavingKeepsToItsOwnPage() {
        startCatalogue();
        String drama = ((IndexItem) mainList().getAdapter().getItem(1)).getUrl();
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask background work now waits in this executor until runAll, so the test sets the
        // order of the requests; their results still reach the screen only when the main looper
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Comedie's 4 authors arrive after Dramă was tapped; Dramă has 5
        click(0);
        background.runAll();
        click(1);
        background.runAll();
        // Both answers are posted before this idle, Comedie's first, and the list must end up
        // showing Dramă's.
        idle();
        // Asks the fragment for Dramă's page by its URL; the list must then hold Dramă's 5
        // authors.
        fragment().getPagini(drama);
        idle();
        assertEquals(5, mainList().getAdapter().getCount());
        // the answer arrives once the screen is gone
        click(0);
        background.runAll();
        // The activity is destroyed before idle delivers the answer, and the test passes if
        // delivering it throws nothing.
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void searchListsMatchesAndRefusesShortOrEmptySearches() {
        startCatalogue();
        chooseDrawerItem(R.id.nav_cautare);
        // Choosing search in the drawer expands the search action view.
        assertTrue(activity.searchMenuItem.isActionViewExpanded());
        // A three-letter term is refused at once with no request, so no wait is needed.
        search("car");
        assertEquals("Căutarea trebuie să conțină minim 4 caractere", ShadowToast.getTextOfLatestToast());
        search("caragiale");
        waitForRow(0, "O scrisoare pierdută");
        assertEquals(4, mainList().getAdapter().getCount());
        search("xyzw");
        // A valid term with no matches gets its own toast once the answer arrives.
        waitUntil(() -> "Căutarea după xyzw nu a returnat niciun rezultat!".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void chooseDrawerItem(int drawerItem) {
        // Calls the navigation handler directly with the drawer's menu item instead of tapping the
        // drawer.
        activity.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                activity.findViewById(R.id.nav_view)).getMenu().findItem(drawerItem));
    }

    private void chooseInDialog(int drawerItem, int button) {
        chooseDrawerItem(drawerItem);
        // The drawer item opens a dialog, and the button is tapped in the latest one.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void topsShowWhatTheServerComputed() throws Exception {
        startCatalogue();
        // Records a download straight on the server under the encrypted user ID that loggedIn
        // stores, so the downloads top below holds exactly one piece.
        new java.net.URL("http://fonoteca.example/fonoteca/api/json.php?act=download&id=p114x&u=u7d3m0").openStream().readAllBytes();
        chooseInDialog(R.id.nav_topuri, R.id.buttonTopCartiAdaugate);
        waitForRow(0, "Jocul ielelor");
        chooseInDialog(R.id.nav_topuri, R.id.buttonTopCartiDescarcate);
        waitUntil(() -> mainList().getAdapter().getCount() == 1 && rowText(mainList(), 0).equals("Jocul ielelor"));
        chooseInDialog(R.id.nav_topuri, R.id.buttonTopCarti);
        waitForRow(0, "Capra cu trei iezi");
        chooseInDialog(R.id.nav_topuri, R.id.buttonTopAutori);
        waitForRow(0, "I.L. Caragiale");
        // The top reports 4 pieces for the author whose Comedie page showed 3.
        assertEquals("4 piese", description(0));
    }

    @Test
    public void historyListsTheUsersSearchesPlaysAuthorsAndDownloads() {
        startCatalogue();
        chooseInDialog(R.id.nav_istoric, R.id.buttonIstoricDescarcari);
        // The history starts empty, which is shown by a toast.
        waitUntil(() -> "Nu ați descărcat nimic din fonotecă!".equals(ShadowToast.getTextOfLatestToast()));

        search("xyzq");
        waitUntil(() -> "Căutarea după xyzq nu a returnat niciun rezultat!".equals(ShadowToast.getTextOfLatestToast()));
        search("sebastian");
        waitForRow(0, "Steaua fără nume");
        activity.addPiesaToPlaylist(activity.getPiesaFromCache(105), true);
        // Adding piece 105 leads the server to record a play, and waiting for it keeps the
        // listening history from being read too early.
        waitUntil(() -> !server.plays.isEmpty());

        chooseInDialog(R.id.nav_istoric, R.id.buttonIstoricAscultari);
        waitUntil(() -> mainList().getAdapter().getCount() == 1 && rowText(mainList(), 0).equals("Steaua fără nume"));
        chooseInDialog(R.id.nav_istoric, R.id.buttonIstoricAutori);
        waitForRow(0, "Mihail Sebastian");
        assertEquals("O accesare", description(0));
        chooseInDialog(R.id.nav_istoric, R.id.buttonIstoricCautari);
        // Searches are listed newest first: sebastian at row 0 and the failed xyzq at row 1.
        waitForRow(1, "xyzq");
        // a past search runs again, under its own term
        ShadowToast.reset();
        // The toast was reset so the wait below can only match the repeated search's own toast.
        click(1);
        waitUntil(() -> "Căutarea după xyzq nu a returnat niciun rezultat!".equals(ShadowToast.getTextOfLatestToast()));
        click(0);
        waitForRow(0, "Steaua fără nume");
        // Rerunning sebastian lists its 3 matches.
        assertEquals(3, mainList().getAdapter().getCount());
    }

    @Test
    public void randomGivesTheChosenCountFromTheChosenSectionAndRemembersBoth() {
        startCatalogue();
        // Visiting a category and coming back loads the categories again, and the section spinner
        // below must still list each one once.
        click(0);
        waitForRow(0, "I.L. Caragiale");
        activity.onBackPressed();
        waitForRow(0, "Comedie");
        activity.arataDialogRandom();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Dialog title", "Piese aleatorii", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinnerRandomNrPiese)).setSelection(0);
        Spinner sectiune = dialog.findViewById(R.id.spinnerRandomSectiune);
        // "Toată fonoteca" and the three categories, once each however often the categories load
        assertEquals(4, sectiune.getAdapter().getCount());
        // The order of the sections is not assumed, so Comedie is found by its text.
        int comedie = 0;
        while (!sectiune.getItemAtPosition(comedie).toString().equals("Comedie")) comedie++;
        sectiune.setSelection(comedie);
        ((Button) dialog.findViewById(R.id.buttonRandomGenerate)).performClick();
        waitUntil(() -> mainList().getAdapter().getCount() == 5 && mainList().getAdapter().getItem(0) instanceof Piesa);
        for (int i = 0; i < 5; i++) {
            String titlu = ((Piesa) mainList().getAdapter().getItem(i)).getTitlu();
            // Each random title must be a Comedie piece in the server's catalogue.
            assertTrue(titlu, server.getPieces().stream().anyMatch(p -> p.optString("c").equals("Comedie")
                    && p.optString("t").equals(titlu)));
        }
        Settings settings = new Settings(app);
        // Selection 0 of the count spinner is stored as 5.
        assertEquals(5, settings.getRandomLimit());
        assertEquals("Comedie", settings.getRandomCategory());
        activity.arataDialogRandom();
        Dialog again = ShadowDialog.getLatestDialog();
        // The dialog reopens with the remembered section.
        assertEquals("Comedie", ((Spinner) again.findViewById(R.id.spinnerRandomSectiune)).getSelectedItem().toString());
        // a second list, then back shows the first one
        ((Button) again.findViewById(R.id.buttonRandomGenerate)).performClick();
        waitUntil(() -> mainList().getAdapter().getCount() == 5 && mainList().getAdapter().getItem(0) instanceof Piesa);
        activity.onBackPressed();
        // Back loads the previous list, and waiting for the refresh to end makes sure it is the
        // first random list that shows.
        waitUntil(() -> !fragment().refreshLayout.isRefreshing());
        assertTrue(mainList().getAdapter().getItem(0) instanceof Piesa);
    }

    private FonotecaFragment fragment() {
        return (FonotecaFragment) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FonotecaFragment).findFirst().get();
    }

    @Test
    public void unreadableOrMissingDataGiveTheirMessages() {
        startCatalogue();
        FonotecaFragment fragment = fragment();
        // An address that answers with data the app can't parse.
        fragment.apiTemp = "http://fonoteca.example/fonoteca/nimic";
        fragment.fetchData();
        waitUntil(() -> "Datele oferite de serviciul online nu au putut fi interpretate!".equals(ShadowToast.getTextOfLatestToast()));
        // nothing listens there: the request fails
        fragment.apiTemp = "http://127.0.0.1:1/fonoteca/api/json.php";
        fragment.fetchData();
        waitUntil(() -> "Nu au fost găsite date!".equals(ShadowToast.getTextOfLatestToast()));
        // The refresh area shows the empty_error text too.
        assertEquals(activity.getString(R.string.empty_error), fragment.textRefresh.getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndTheBuildDate() {
        launch();
        chooseDrawerItem(R.id.nav_despre);
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewDespreInfo)).getText().toString();
        assertTrue(text, text.contains("1.6.1"));
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", Locale.US);
        // Formatted in Bucharest time with US month names, in the form the about text must
        // contain.
        format.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Bucharest"));
        assertTrue(text, text.contains(format.format(BuildConfig.buildTime)));
        // The build time may not lie in the future.
        assertFalse(BuildConfig.buildTime.after(new Date()));
    }
}
