/*
 * Holds one playlist entry that ORMLite stores as a table row: a title, a location that is either
 * a local path or a stream address, the id of the source piece (0 for a bare file), and the
 * playback progress, duration and played flag. An entry is built either from a file on disk or
 * from a Piesa. The stored location decides what isOnline and getFile report.
 */
package ro.dorneza.nelucampean.fonoteca;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable
public class PlaylistItem {
	/**
	 * Filled in by ORMLite on insert, so it stays 0 on an item that was never saved.
	 */
	@DatabaseField(generatedId = true)
	private int _id;

	@DatabaseField
	private int progress =0;

	@DatabaseField
	private int duration = 0;

	@DatabaseField
	private boolean played =false;

	@DatabaseField
	private int idPiesa;   //id-ul piesei

	@DatabaseField
	private String titlu;

	@DatabaseField
	private String url;

	public PlaylistItem() {
	}

	public PlaylistItem(File f){
		this.idPiesa =0;
		// Only the last extension is dropped: "song.live.mp3" becomes "song.live", and a name with
		// no dot is kept whole.
		int dot = f.getName().lastIndexOf(".");
		this.titlu = dot < 0 ? f.getName() : f.getName().substring(0, dot);
		this.url =f.getAbsolutePath();
	}

	public PlaylistItem(Piesa p) {
		this.idPiesa = p.getId();
		this.titlu = p.getTitlu() + " - " + p.getAutor();

		// A downloaded piece points to its local file path, and any other piece points to its
		// stream address. isOnline and getFile later read this same field.
		if (p.isDownloaded())
			this.url = p.getDefaultFile().getPath();
		else
			this.url = p.getStreamUrl();

		this.duration =p.getDurata();
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getIdPiesa() {
		return idPiesa;
	}

	public void setIdPiesa(int idPiesa) {
		this.idPiesa = idPiesa;
	}

	public boolean isOnline() {
		return this.url.startsWith("http://");
	}

	public File getFile() {
		return new File(this.url);
	}

	public boolean fileExists() {
		return this.getFile().exists();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitlu() {
		return titlu;
	}

	public void setTitlu(String titlu) {
		this.titlu = titlu;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isPlayed() {
		return played;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}

	@Override
	public String toString() {
		return "PlaylistItem{" +
				"_id=" + _id +
				", idPiesa=" + idPiesa +
				", titlu='" + titlu + '\'' +
				", url='" + url + '\'' +
				", progress=" + progress +
				", duration=" + duration +
				", played=" + played +
				'}';
	}
}
