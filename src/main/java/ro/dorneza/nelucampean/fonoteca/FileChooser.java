package ro.dorneza.nelucampean.fonoteca;

import android.app.Activity;
import android.os.Bundle;

/**
 * The file browser screen that the files tab's exit button opens.
 */
public class FileChooser extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
    }
}
