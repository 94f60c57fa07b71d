/*
 * Fills each list row from an Item, with three text fields and an icon, reusing a recycled row
 * when the list offers one.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the file list: name, size or item count, date and an icon chosen by the image tag.
 */
public class FileArrayAdapter extends ArrayAdapter<Item> {
    private final int layout;

    public FileArrayAdapter(Context context, int layout, List<Item> list) {
        super(context, layout, list);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating only when no recycled row is given avoids a new view per item; every field of
        // a reused row is overwritten below, so nothing from its previous item stays.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        Item item = getItem(position);
        ((TextView) row.findViewById(R.id.fd_nume)).setText(item.getName());
        ((TextView) row.findViewById(R.id.fd_info)).setText(item.getData());
        ((TextView) row.findViewById(R.id.fd_data)).setText(item.getDate());
        int icon;
        // Only the tags icon_folder and icon_folder_up get folder icons and any other tag shows
        // the file icon; a null tag throws NullPointerException, as any switch on a null String
        // does.
        switch (item.getImage()) {
            case "icon_folder":
                icon = R.drawable.icon_folder;
                break;
            case "icon_folder_up":
                icon = R.drawable.icon_folder_up;
                break;
            default:
                icon = R.drawable.icon_file;
        }
        ((ImageView) row.findViewById(R.id.fd_icon)).setImageResource(icon);
        return row;
    }
}
