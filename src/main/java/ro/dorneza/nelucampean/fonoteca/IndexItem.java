/*
 * Holds one row of an index list, built from the service's string fields: counts are parsed with
 * Integer.valueOf and Long.valueOf, which throw NumberFormatException on non-numeric text. The
 * action given at construction decides, in getUrl, which address a tap on the row loads. The
 * description methods format the counts and dates for display.
 */
package ro.dorneza.nelucampean.fonoteca;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

public class IndexItem {
	private String nume;
	private int piese;
	private int autori;
	private String action;
	private String sectiune;
	private Long secunde;


	public IndexItem(String nume, int piese, int autori, Long secunde) {
		this.nume = nume;
		this.piese = piese;
		this.autori = autori;
		this.secunde = secunde;
	}

	public IndexItem(String action, String n, String p, String a, String s) {
		this.nume = n;
		this.piese = Integer.valueOf(p);
		this.autori = Integer.valueOf(a);
		this.secunde = Long.valueOf(s);
		this.action = action;
	}

	/**
	 * This constructor leaves autori at 0 and secunde null.
	 */
	public IndexItem(String action, String n, String p) {
		this.nume = n;
		piese = Integer.valueOf(p);
		this.action = action;
	}

	public String getNume() {
		return nume;
	}

	public void setNume(String nume) {
		this.nume = nume;
	}

	public int getPiese() {
		return piese;
	}

	public void setPiese(int piese) {
		this.piese = piese;
	}

	public int getAutori() {
		return autori;
	}

	public void setAutori(int autori) {
		this.autori = autori;
	}

	public Long getSecunde() {
		return secunde;
	}

	public void setSecunde(Long secunde) {
		this.secunde = secunde;
	}

	public void setSectiune(String sectiune){
		this.sectiune = sectiune;
	}

	public String getDescription() {
		return String.format("%d autori, %d piese", autori, piese);
	}

	public String getDescriptionPieseAutor() {
		return piese == 1 ? "O piesă" : String.format("%d piese", piese);
	}

	public String getDescriptionCautari() {
		// Needs secunde set, as log_c rows get through setSecunde; seconds × 1000 gives the
		// milliseconds Date expects.
		Date date = new Date(secunde * 1000);
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return String.format("%d rezultate, în %s", piese,
				dateFormat.format(date));
	}

	public String getDescriptionAutoriPreferati() {
		return piese == 1 ? "O accesare" : String.format("%d accesări", piese);
	}

	public String getUrl() {

		// Needs action set, which the four-argument constructor doesn't do. Example: "index" with
		// nume "Jazz" gives ...?act=i_a&cat=Jazz; i_a rows with sectiune "%" get cat=%25.
		if (action.equals("index")) {
			return "http://fonoteca.example/fonoteca/api/json.php?act=i_a&cat="
					+ URLEncoder.encode(nume);
		} else if (action.equals("i_a") || action.equals("top_ta")
				|| action.equals("log_ap")) {
			// These types need sectiune set first, as the fragment does for each of them.
			return "http://fonoteca.example/fonoteca/api/json.php?act=i_pa&cat="
					+ URLEncoder.encode(sectiune) + "&aut="
					+ URLEncoder.encode(nume);
		} else {
			return "http://fonoteca.example/fonoteca/api/json.php";
		}

	}

	public String getAction() {
		return action;
	}

	@Override
	public String toString() {
		return nume;
	}

}
