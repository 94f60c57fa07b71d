/*
 * An Android fragment that collects every .mp3 file found recursively under the default storage
 * directory and shows them in a list where each can be opened or deleted, with opening handed to
 * the hosting MainActivity. onCreateView wires the buttons and hides the save button, bottom panel
 * and path label. onStart then runs scanDirs, but only when the activity reports file permission.
 * fill offers a second, per-directory browsing view with a parent row; it is used after a new
 * directory is created. Both views share currentDir, adapter and the files list, which walk only
 * appends to.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FisiereFragment extends Fragment {
    private Context context;
    /**
     * Starting point for both scans and the parent for new directories; it changes only when a
     * folder or parent row is tapped in the fill view.
     */
    private File currentDir;
    private FileArrayAdapter adapter;

    Button fc_b_salveaza;
    Button fc_b_iesire;
    Button fc_b_dir_nou;
    TextView fc_director;
    ListView fc_lista;

    Settings settings;
    public static boolean copyMode = true;

    /**
     * When true, fill lists supported files next to directories and the save button is hidden.
     */
    private boolean fileMode = false;
    /**
     * getScrollIndex scrolls once to the entry with this name and then clears it, so later refills
     * start at the top.
     */
    private String startFileName = "";

    /**
     * Matched as a case-insensitive suffix, so adding an entry widens both the recursive scan and
     * the browsing view.
     */
    String[] supportedExtensions = {".mp3"};

    /**
     * Accumulator shared across recursive walk calls; walk never clears it, so each full scan must
     * clear it first.
     */
    ArrayList<File> files = new ArrayList<File>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_file_chooser, rootView, false);

        // Dialogs, adapters and the clipboard lookup all use this context, taken from
        // MainActivity's static field rather than from getActivity().
        context = MainActivity.context;
        settings = new Settings(context);
        fileMode = true;
        currentDir = settings.getDefaultStorageDir();
        fc_lista = view.findViewById(R.id.fc_lista);
        fc_director = view.findViewById(R.id.fc_director);

        fc_b_dir_nou = view.findViewById(R.id.fc_b_dir_nou);
        fc_b_salveaza = view.findViewById(R.id.fc_b_salveaza);
        fc_b_iesire = view.findViewById(R.id.fc_b_iesire);

        fc_b_salveaza.setOnClickListener(view1 -> {
            Intent intent = new Intent();
            // Strips the external storage root prefix, e.g. root /storage/emulated/0 and
            // currentDir /storage/emulated/0/Music give /Music; the root itself leaves an empty
            // string, which is sent as "/".
            String securedPath = currentDir.toString().substring(Environment.getExternalStorageDirectory().toString().length());
            intent.putExtra("GetPath", securedPath.equals("") ? "/" : securedPath);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        });

        fc_b_iesire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit starts a FileChooser activity instead of finishing the current one.
                Intent i = new Intent(getActivity(), FileChooser.class);
                getActivity().startActivity(i);
            }
        });

        fc_b_dir_nou.setOnClickListener(view1 -> {
            arataDialogDirectorNou();
        });

        // fileMode was set true just above, so in this fragment the save button is always hidden.
        if (fileMode) {
            fc_b_salveaza.setVisibility(View.GONE);
        }
        LinearLayout lin = view.findViewById(R.id.fc_panou_jos);
        lin.setVisibility(View.GONE);
        fc_director.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
		// Without permission no scan runs and the list is left without an adapter.
		if (((MainActivity) getActivity()).hasFilesPermission()) {
			scanDirs();
		}
	}

    public void arataDialogDirectorNou(){
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_creare_director);
        dialog.setTitle("Director nou");

        final EditText editTextDirector = dialog.findViewById(R.id.cd_edit_dir);
        Button btn_ok = dialog.findViewById(R.id.cd_buton_creare);
        Button btn_anuleaza = dialog.findViewById(R.id.cd_buton_anulare);

        btn_anuleaza.setOnClickListener(view -> {
            dialog.dismiss();
        });
        btn_ok.setOnClickListener(view -> {
            // On failure the dialog stays open for a retry; an invalid name shows creareDirector's
            // own alert and then this one as well.
            if(creareDirector(editTextDirector.getText().toString())){
                // Refreshes with the per-directory view, not the recursive scan.
                fill(currentDir);
                dialog.dismiss();
            }else{
                arataAlerta("Eroare!", "Directorul nu a fost creat");
            }
        });

        // The keyboard's Go action reuses the OK button's click handler, so both submit paths
        // behave the same.
        editTextDirector.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_GO) {
                btn_ok.callOnClick();
                return true;
            }
            return false;
        });
        editTextDirector.setOnFocusChangeListener((view, b) -> {
            if(b) {
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.show();
    }

    /**
     * Returns true only when the name passes validation, nothing of that name exists yet and mkdir
     * succeeds; an existing name returns false without an alert of its own.
     */
    public boolean creareDirector(String valoare){
        if(validateDialogString(valoare)){
            File temp = new File(currentDir, valoare);
            if(!temp.exists()){
                return temp.mkdir();
            }
        }else{
            arataAlerta("Eroare!", "Nume director invalid");
        }
        return false;
    }
    
    public boolean validateDialogString(String input){
        // matches() needs the whole string to be one or more letters, digits or underscores, so
        // empty names, spaces, dots and slashes are rejected and the new entry stays directly
        // inside currentDir.
        return input.matches("\\w+");
    }

    public boolean isFileSupported(String fileName){
        for(String s : supportedExtensions){
            // "Song.MP3" matches ".mp3" because both sides are lower-cased.
            if(fileName.toLowerCase().endsWith(s.toLowerCase())){
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first traversal that appends matches to the shared files field and returns that same
     * list; a directory whose listFiles() is null is skipped.
     */
    public ArrayList<File> walk(File root) {
        File[] list = root.listFiles();
        if (list == null) return files;

        for ( File f : list ) {
            if ( f.isDirectory() ) {
                walk( f );
            }
            else {
                if(isFileSupported(f.getPath())){
                    files.add(f);
                }
            }
        }
        return files;
    }

    public void scanDirs(){
        // Cleared first because walk only appends; without this, each scan would duplicate earlier
        // results.
        files.clear();
        List<Item> dir = new ArrayList<Item>();
        walk(currentDir);
        DateFormat df = DateFormat.getDateTimeInstance();
        for(File file : files){
            String modifiedDate = df.format(new Date(file.lastModified()));
            dir.add(new Item(file.getName(), humanReadableByteCount(file.length(), true), modifiedDate,
                    file.getAbsolutePath(),"icon_file"));
        }
        // A new adapter is built on every scan, so the click listeners are bound again to read
        // from it.
        adapter = new FileArrayAdapter(context, R.layout.list_explorer, dir);

        fc_lista.setAdapter(adapter);
        fc_lista.setOnItemClickListener((adapterView, view, i, l) -> {
            Item o = adapter.getItem(i);
            if(o != null) {
                onFileClick(o);
            }
        });
        fc_lista.setOnItemLongClickListener((adapterView, view, i, l) -> {
            arataDialogOperatiiFisier(adapter.getItem(i));
            return true;
        });
    }

    private void fill(File f) {
        Log.d("file", f.getAbsolutePath());
        // listFiles() is null for a non-directory or an unreadable path; the method then returns
        // and leaves the previous list and label in place.
        File[] dirs = f.listFiles();
        if(dirs == null){
            return;
        }
         String secured =  currentDir.toString().substring(Environment.getExternalStorageDirectory().toString().length());
        secured = secured.equals("") ? "/" : secured;
        this.fc_director.setText("Director selectat: \n" + secured);
        List<Item> dir = new ArrayList<>();
        List<Item> fls = new ArrayList<>();
        try {
            for (File ff : dirs) {
                Log.d("file", ff.getName());
                Date lastModDate = new Date(ff.lastModified());
                DateFormat formater = DateFormat.getDateTimeInstance();
                String date_modify = formater.format(lastModDate);
                if (ff.isDirectory()) {
                    File[] fbuf = ff.listFiles();
                    int buf = 0;
                    if (fbuf != null) {
                        buf = fbuf.length;
                    }
                    String num_item = String.valueOf(buf);
                    // The count covers every raw entry, hidden ones included; 0 gets "item" and
                    // any other count gets "itemi".
                    if (buf == 0) num_item = num_item + " item";
                    else num_item = num_item + " itemi";

                    dir.add(new Item(ff.getName(), num_item, date_modify, ff.getAbsolutePath(),
                            "icon_folder"));
                }
                else {
                    // Plain files appear only in fileMode and only with a supported extension.
                    if (fileMode && isFileSupported(ff.getName())) {
                        fls.add(new Item(ff.getName(), humanReadableByteCount(ff.length(), true),
                                date_modify, ff.getAbsolutePath(), "icon_file"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Directories and files are sorted separately with Item's natural order and then joined,
        // so folders always come before files.
        Collections.sort(dir);
        Collections.sort(fls);
        dir.addAll(fls);
        // The parent entry is offered only below the external storage root
        if (f.getPath().contains(Environment.getExternalStorageDirectory().getPath())
                && f.getPath().length() > Environment.getExternalStorageDirectory().getPath().length()) {
            // Inserted after sorting so the parent row stays at index 0; e.g.
            // /storage/emulated/0/Music qualifies, but the root itself does not.
            dir.add(0, new Item("..", "Director superior", "", f.getParent(), "icon_folder_up"));
        }
        adapter = new FileArrayAdapter(context, R.layout.list_explorer, dir);
        fc_lista.setAdapter(adapter);
        fc_lista.setOnItemClickListener((adapterView, view, i, l) -> {
            Item o = adapter.getItem(i);
            // Row kind is read from the icon name: folder and parent rows move currentDir there
            // and refill, and other rows open the file.
            if (o.getImage().equalsIgnoreCase("icon_folder") || o.getImage().equalsIgnoreCase("icon_folder_up")) {
                currentDir = new File(o.getPath());
                fill(currentDir);
            }
            else {
                onFileClick(o);
            }
        });
        fc_lista.setOnItemLongClickListener((adapterView, view, i, l) -> {
            Item o = adapter.getItem(i);
            if (o.getImage().equalsIgnoreCase("icon_folder") || o.getImage().equalsIgnoreCase("icon_folder_up")) {
                arataDialogOperatiiFisier(o);
            }
            else {
                arataDialogOperatiiFisier(o);
            }
            return true;
        });
        // Scrolls to the remembered entry, or to the top when there is no match.
        fc_lista.setSelection(getScrollIndex(dir));
        fc_lista.requestFocus();
    }

    /**
     * Linear search for the first exact name match; returns 0 when nothing matches.
     */
    public Integer getScrollIndex(List<Item> dir){
        Integer scrollIndex = 0;

        for(int i = 0; i < dir.size(); i++){
            if(dir.get(i).getName().equals(startFileName)){
                scrollIndex = i;
                startFileName = "";
                break;
            }
        }

        return scrollIndex;
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit print as raw bytes, e.g. 999 with si gives "999 B".
        if (bytes < unit) return bytes + " B";
        // exp is the truncated base-unit logarithm, e.g. 1,500,000 bytes with unit 1000 gives exp
        // 2, prefix index 1 ("M"), so "1.5 MB"; 2048 with unit 1024 gives "2.0 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.US,"%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Casts the host to MainActivity, so this fragment must be hosted by that activity.
     */
    private void onFileClick(Item o) {
		((MainActivity) getActivity()).loadFile(new File(o.getPath()));
    }

    public void arataDialogOperatiiFisier(final Item o){
        final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Operații fișier");
        final ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        array_adapter.add("Deschidere");
        array_adapter.add("Ștergere");

        builder.setNegativeButton("Anulare", (dialog, i) -> dialog.dismiss());

        builder.setAdapter(array_adapter, (dialog, which) -> {
            // The indices follow the order of the adds above: 0 opens, 1 deletes.
            if (which == 0) {
                onFileClick(o);
            }
            else if (which == 1) {
                try {
                    File temp = new File(o.getPath());
                    if(temp.exists()){
                        // Directories are deleted with all their contents; afterwards the
                        // recursive scan view is rebuilt, whichever view was showing.
                        deleteRecursive(temp);
                        Toast.makeText(context, "Fișier șters: " + temp.getName(), Toast.LENGTH_SHORT).show();
                        scanDirs();
                    }
                } catch (Exception e) {
                    // Any exception during deletion is reported in an alert with its message.
                    arataAlerta("Eroare", e.getMessage());
                }
            }
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Children are removed before their parent because File.delete does not remove a non-empty
     * directory; the boolean results of delete are not checked.
     */
    public void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (fileOrDirectory.isDirectory() && children != null)
            for (File child : children)
                if(child != null) {
                    deleteRecursive(child);
                }

        fileOrDirectory.delete();
    }

    public boolean navigateBack(){
        return true;
    }

    private void arataAlerta(String titlu, String mesaj) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(titlu);
        alertDialog.setMessage(mesaj);
        alertDialog.setNegativeButton("Ok", (dialog, which) -> dialog.cancel());
        alertDialog.show();
    }

    /**
     * Mirrors a file or directory tree onto targetLocation and creates missing directories with
     * mkdirs, throwing IOException when one cannot be made; existing target files are overwritten.
     */
    public void copyDirectory(File sourceDirectory, File targetLocation) throws IOException {
        if (sourceDirectory.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Nu se poate crea folderul " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceDirectory.list();
            if(children != null) {
                for (String child : children) {
                    File newSourceDirectory = new File(sourceDirectory, child);
                    File newTargetLocation = new File(targetLocation, child);
                    copyDirectory(newSourceDirectory, newTargetLocation);
                }
            }
        } else {
            File parent = targetLocation.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Nu se poate crea folderul " + parent.getAbsolutePath());
            }

            // try-with-resources closes both streams even when the copy throws.
            try (InputStream in = new FileInputStream(sourceDirectory);
                 OutputStream out = new FileOutputStream(targetLocation)) {
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // len bytes actually read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
}
