/*
 * Draws each playlist entry with a check mark when played, in bold when its position equals the
 * stored playlist cursor, and with a progress bar for how much was heard.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the playlist: the title and the item's progress. The current item is bold, played
 * items are marked.
 */
public class PlayListAdapter extends ArrayAdapter<PlaylistItem> {
    private final int layout;
    private final Settings settings;

    public PlayListAdapter(Context context, int layout, List<PlaylistItem> list) {
        super(context, layout, list);
        this.layout = layout;
        this.settings = new Settings(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        PlaylistItem item = getItem(position);
        TextView titlu = row.findViewById(R.id.textViewPlaylistTitlu);
        titlu.setText(item.isPlayed() ? "✓ " + item.getTitlu() : item.getTitlu());
        // The cursor is read from preferences for every row, so a changed cursor shows as soon as
        // the list is redrawn.
        titlu.setTypeface(null, position == settings.getPlaylistCursor() ? Typeface.BOLD : Typeface.NORMAL);
        // Milliseconds divided by seconds times 10 give a percentage: 100000 ms of a 200 s item is
        // 100000 / 2000 = 50; a zero duration gives 0 instead of dividing by zero.
        ProgressBar progressBar = row.findViewById(R.id.progressBarPlaylist);
        // progress is in milliseconds and duration in seconds
        progressBar.setProgress(item.getDuration() > 0 ? item.getProgress() / (item.getDuration() * 10) : 0);
        return row;
    }
}
