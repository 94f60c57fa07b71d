/*
 * Binds a piece to a row; the extra line appears only for pieces whose dataTop was set, as history
 * lists do, and is hidden otherwise.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of a piece list: title, author and duration, and for history lists when and what.
 */
public class PieseListAdapter extends ArrayAdapter<Piesa> {
    private final int layout;

    public PieseListAdapter(Context context, int layout, List<Piesa> list) {
        super(context, layout, list);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        Piesa piesa = getItem(position);
        ((TextView) row.findViewById(R.id.textViewPiesaTitlu)).setText(piesa.getTitlu());
        ((TextView) row.findViewById(R.id.textViewPiesaAutor)).setText(piesa.getAutor());
        ((TextView) row.findViewById(R.id.textViewPiesaDurata)).setText(Settings.getTimeString(piesa.getDurata()));
        TextView top = row.findViewById(R.id.textViewPiesaTop);
        if (piesa.getDataTop() > 0) {
            // dataTop is in seconds and Date takes milliseconds, hence the factor 1000; the text
            // is the locale's date and time, followed by infoTop when it is not null.
            String data = DateFormat.getDateTimeInstance().format(new Date(piesa.getDataTop() * 1000));
            top.setText(piesa.getInfoTop() == null ? data : data + " - " + piesa.getInfoTop());
            top.setVisibility(View.VISIBLE);
        } else {
            // Hiding is needed as well as showing, since a recycled row may still carry the line
            // of a history piece.
            top.setVisibility(View.GONE);
        }
        return row;
    }
}
