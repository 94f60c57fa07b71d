/*
 * Holds one catalogue piece both as an ORMLite row and as list data, and derives from its relative
 * file path the local download location, the stream address and its display text.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.net.Uri;
import android.os.Environment;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

/**
 * One piece of the catalogue, as the API lists it. The player service caches pieces by id.
 */
@DatabaseTable
public class Piesa {
    /**
     * The API's id is the primary key and is not generated, so two pieces with the same id share
     * one row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String idCriptat;
    @DatabaseField
    private String fisier;
    @DatabaseField
    private String titlu;
    @DatabaseField
    private String autor;
    @DatabaseField
    private String categorie;
    @DatabaseField
    private int durata;
    @DatabaseField
    private int an;
    @DatabaseField
    private long dataAdaugare;

    /** For history lists: when the piece was downloaded or played, in seconds, and a note. */
    private long dataTop;
    /**
     * Like dataTop this has no DatabaseField, so it is not stored; pieces read from the table come
     * back with 0 and null here.
     */
    private String infoTop;

    public Piesa() {
    }

    public Piesa(int id, String idCriptat, String fisier, String titlu, String autor, String categorie,
                 int durata, int an, long dataAdaugare) {
        this.id = id;
        this.idCriptat = idCriptat;
        this.fisier = fisier;
        this.titlu = titlu;
        this.autor = autor;
        this.categorie = categorie;
        this.durata = durata;
        this.an = an;
        this.dataAdaugare = dataAdaugare;
    }

    public int getId() {
        return id;
    }

    public String getTitlu() {
        return titlu;
    }

    public void setTitlu(String titlu) {
        this.titlu = titlu;
    }

    public String getAutor() {
        return autor;
    }

    public void setAutor(String autor) {
        this.autor = autor;
    }

    public String getFisier() {
        return fisier;
    }

    public int getDurata() {
        return durata;
    }

    public long getDataTop() {
        return dataTop;
    }

    public void setDataTop(long dataTop) {
        this.dataTop = dataTop;
    }

    public String getInfoTop() {
        return infoTop;
    }

    public void setInfoTop(String infoTop) {
        this.infoTop = infoTop;
    }

    /**
     * Where a download of this piece lands: Music/Dorneza/Fonoteca/ plus its relative path.
     */
    public File getDefaultFile() {
        // Same base folder as Settings.getDefaultStorageDir; a fisier with subfolders lands in
        // matching subfolders, and isDownloaded checks exactly this file.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Dorneza/Fonoteca/" + fisier);
    }

    public boolean isDownloaded() {
        return getDefaultFile().exists();
    }

    public String getStreamUrl() {
        // Encoding with / allowed keeps folder separators and escapes the rest: fisier a b/c.mp3
        // becomes a%20b/c.mp3 after MP3_URL.
        return Settings.MP3_URL + Uri.encode(fisier, "/");
    }

    public String getUrlDownload() {
        // Reads preferences through the static MainActivity.context, which must be set before this
        // is called.
        return new Settings(MainActivity.context).getUrlDownload(idCriptat);
    }

    @Override
    public String toString() {
        // Example: titlu T, autor A and durata 125 give T - A (02:05).
        return titlu + " - " + autor + " (" + Settings.getTimeString(durata) + ")";
    }
}
