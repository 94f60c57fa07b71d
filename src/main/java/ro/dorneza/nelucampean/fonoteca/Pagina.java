/*
 * Packs a catalogue page into a Parcel and rebuilds it from one; scroll is the only field that
 * changes after construction.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the catalogue navigation: its title, its address and the list position to return
 * to.
 */
public class Pagina implements Parcelable {
    private final String titlu;
    private final String url;
    private int scroll = 0;

    public Pagina(String titlu, String url) {
        this.titlu = titlu;
        this.url = url;
    }

    /**
     * The root page points at the bare API address, with no act parameter.
     */
    public static Pagina getPaginaStart() {
        return new Pagina("Fonoteca", Settings.API_URL);
    }

    public String getUrl() {
        return url;
    }

    public int getScroll() {
        return scroll;
    }

    public void setScroll(int scroll) {
        this.scroll = scroll;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order titlu, url, scroll must match the read order in createFromParcel;
        // changing one without the other mixes up the fields.
        dest.writeString(titlu);
        dest.writeString(url);
        dest.writeInt(scroll);
    }

    public static final Creator<Pagina> CREATOR = new Creator<Pagina>() {
        @Override
        public Pagina createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString becomes titlu and
            // the second url.
            Pagina pagina = new Pagina(in.readString(), in.readString());
            pagina.setScroll(in.readInt());
            return pagina;
        }

        @Override
        public Pagina[] newArray(int size) {
            return new Pagina[size];
        }
    };
}
