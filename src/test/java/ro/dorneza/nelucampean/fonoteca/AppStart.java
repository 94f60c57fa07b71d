/*
 * Launches MainActivity with stored demo credentials, waits for the silent login, delivers its
 * intent and waits for the catalogue. It then prints the toolbar title, the tabs, each row's name
 * and description and any toast, and finally renders the window into a bitmap and writes it as a
 * PNG.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user opening it, with the demo user's stored credentials, against the
 * Fonoteca server stand-in; prints what the screen shows and saves target/screenshot.png.
 * Not part of the test suite: run it with the command in README.md.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Settings settings = new Settings(app);
        settings.setUserName("demo");
        settings.setPassword("teatru123");
        launch();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The login intent must reach MainActivity before the list gets an adapter.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        waitUntil(() -> mainList().getAdapter() != null && mainList().getAdapter().getCount() > 0);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        StringBuilder screen = new StringBuilder("Toolbar: " + activity.getSupportActionBar().getTitle() + "\nTabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The selected tab is printed in brackets.
            screen.append(tabs.getTabAt(i).isSelected() ? " [" + tabs.getTabAt(i).getText() + "]" : " " + tabs.getTabAt(i).getText());
        }
        ListView list = mainList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, so every row is printed whether or not it
            // would fit on screen.
            View row = list.getAdapter().getView(i, null, list);
            screen.append("\n  ").append(rowText(list, i)).append(" - ")
                    .append(((TextView) row.findViewById(R.id.textViewIndexDescriere)).getText());
        }
        if (ShadowToast.getTextOfLatestToast() != null) screen.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
        System.out.println(screen);

        View decor = activity.getWindow().getDecorView();
        // The decor view has the size set by the Config qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        // FileOutputStream needs the target folder to exist already; the path is relative to the
        // working directory.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
