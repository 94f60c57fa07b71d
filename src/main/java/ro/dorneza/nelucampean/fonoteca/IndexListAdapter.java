/*
 * Shows index entries as rows of name plus description, where the action fixed at construction
 * picks the description getter for every row.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of an index list: the name and the description that fits the list's action.
 */
public class IndexListAdapter extends ArrayAdapter<IndexItem> {
    private final int layout;
    /**
     * The values log_c and log_ap are also act names in the API addresses that Settings builds.
     */
    private final String action;

    public IndexListAdapter(Context context, int layout, List<IndexItem> list, String action) {
        super(context, layout, list);
        this.layout = layout;
        this.action = action;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        IndexItem item = getItem(position);
        ((TextView) row.findViewById(R.id.textViewIndexNume)).setText(item.getNume());
        String descriere;
        // index uses getDescription, log_c getDescriptionCautari and log_ap
        // getDescriptionAutoriPreferati; any other action falls to getDescriptionPieseAutor, and a
        // null action throws NullPointerException.
        switch (action) {
            case "index":
                descriere = item.getDescription();
                break;
            case "log_c":
                descriere = item.getDescriptionCautari();
                break;
            case "log_ap":
                descriere = item.getDescriptionAutoriPreferati();
                break;
            default:
                descriere = item.getDescriptionPieseAutor();
        }
        ((TextView) row.findViewById(R.id.textViewIndexDescriere)).setText(descriere);
        return row;
    }
}
