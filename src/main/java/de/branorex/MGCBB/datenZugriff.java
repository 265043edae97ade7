/*
 * Contract the screens use to read and control the gateway. A bound service hands it out through
 * the nested getDatenZugriff binder, and callers register for change callbacks with updateMe. Most
 * queries and setters take a channel number. The rest cover pairing and unpairing, clock transfer,
 * day programs, the central AUS and ECO switches, and holiday and party settings. Many void
 * methods act as requests, and their results are read back later through the getters.
 */
package de.branorex.MGCBB;

import android.text.format.Time;

public interface datenZugriff {

	int anzahlBenutzerKanaele();
	/**
	 * Converts between a position in the displayed channel list and the gateway's channel number.
	 */
	int anzeigeIndexZuKanalnummer(int anzeigeIndex);
	int kanalNummerZuAnzeigeIndex(int kanalNummer);
	boolean wirdKanalBenutzt(int kanalNummer);
	LeistenKanalDaten getKanal(int kanalNummer);
	int kanalAnzahl();
	boolean istKanalLeer(int kanalNummer);
	boolean istKanalBetriebsbereit(int kanalNummer);
	String zentralInfo(int kanalNummer);
	/**
	 * The central screen uses channel 0 for the node name, read here and written with
	 * setzeNeuenKanalNamenAnKanal.
	 */
	String nameVonKanal(int kanalNummer);
	String modusSchrittAnKanal(int kanalNummer);
	boolean istManuellHeizenEingestellt();
	boolean istManuellKuehlenEingestellt();
	/**
	 * The central screen offers a manual heat/cool choice only when both kannAnlage methods are
	 * true and both gibtHardware methods are false.
	 */
	boolean kannAnlageHeizen();
	boolean kannAnlageKuehlen();
	boolean gibtHardwareHeizenVor();
	boolean gibtHardwareKuehlenVor();
	void ignoriereECOundAusHardware();
	void beachteECOundAusHardware();
	boolean ignoriertHardware();
	void senderStatusHolen();
	/**
	 * Write permission decides whether the central screen allows editing, time transfer and device
	 * management.
	 */
	boolean hatSchreibfreigabe();
	boolean datenEmpfangen();

	byte kanalModus(int kanalNummer);
	boolean relaisZustandAnKanal(int kanalNummer);
	int istwertVonKanal(int kanalNummer);
	int sollwertVonKanal(int kanalNummer);
	int sollKKVonKanal(int kanalNummer);
	int sollKHVonKanal(int kanalNummer);
	int sollEKVonKanal(int kanalNummer);
	int sollEHVonKanal(int kanalNummer);
	boolean istInternerFehlerAnKanal(int kanalNummer);
	boolean istVerbindungsverlustKanal(int kanalNummer);
	boolean istBatterieLeerKanal(int kanalNummer);
	boolean isWindowOpened(int kanalNummer);
	boolean istTaupunktErreichtKanal(int kanalNummer);
	boolean istRaumImRegelbetrieb(int kanalNummer);
	
	void urlaubAbbrechen();
	void partyBeenden();
	boolean istPartyKanal(int kanalNummer);
	boolean istUrlaubKanal(int kanalNummer);	
	boolean istModusEinstellbarAnKanal(int kanalNummer);
	boolean istAutoModusKanal(int kanalNummer);
	boolean istECOModusKanal(int kanalNummer);
	boolean istAusModusKanal(int kanalNummer);
	boolean istSollwertEinstellbarAnKanal(int kanalNummer);
	boolean istKHSollEinstellbarAnKanal(int kanalNummer);
	void setzeKanalDarfKuehlen(int kanalNummer);
	void setzeKanalDarfHeizen(int kanalNummer);
	void setzeKanalDarfNichtHeizen(int kanalNummer);
	boolean istHeizenErlaubtAnKanal(int kanalNummer);
	boolean istKuehlenErlaubtAnKanal(int kanalNummer);
	void setzeKanalDarfNichtKuehlen(int kanalNummer);
	void setzeNeuenKanalNamenAnKanal(String newName, int kanalnummer);
	void setTempSollAnKanal(int kanalnummer, int soll);
	void setzeSollwertAnKanal(int kanalnummer, int soll);
	void setzeSollwertDifferenzenKKuehlen(int kanalnummer, int ndiff);
	void setzeSollwertDifferenzenECOkuehlen(int kanalnummer, int ndiff);
	void setzeSollwertDifferenzenECOheizen(int kanalnummer, int ndiff);
	void alleSenderLoeschen(int kanalnummer, int kanalTyp);
	void senderloeschen(int kanalnummer, int senderNummer);
	void neueAdresse(String neueAdresse);

	public String getHerstelldatum();
	public String getArtikelnummer();
	public String getFirmware();
	public String getFunkmodulSoftware();
	public String getFunkmodulArtikelnummer();
	public int getDutyCycle();
	/**
	 * True while a duty-cycle block is reported; the central screen then shows an info button.
	 */
	public boolean isDutyCycleBlock();
	
	void deleteSender(int kanalNummer, int senderNummer, int senderTyp);
	
	/**
	 * Pairing and unpairing start per number, istAnlernenAktiv and istAblernenAktiv report
	 * progress, and allesAbbrechen stops it.
	 */
	void anlernenEmpfaenger(int nummer);
	void anlernenSender(int nummer);
	boolean istAnlernenAktiv(int kanalnummer);
	void ablernenEmpfaenger(int nummer);
	void ablernenSender(int nummer);
	boolean istAblernenAktiv(int kanalnummer);
	void allesAbbrechen();
	void anlernhinweiseHierAnzeigen(GatewayInterface.anlernhinweiseInterface anzeige);
	
	/**
	 * Sends a clock value to the gateway; the central screen passes the current device time.
	 */
	void zeitUebertragen(Time t1);
	int ersterFreierRaum();

	/**
	 * May return null; the central screen then shows an invalid-time text.
	 */
	Time getZeit();
	/**
	 * Asks for the gateway time; the central screen re-reads getZeit when the zeitUpdate callback
	 * arrives.
	 */
	void fetchTime();

	int teilnehmerVonGenutztenZuTeilnehmerVonLeiste(int nummer);
	int teilnehmerVonLeisteZuTeilnehmerVonGenutzten(int nummer);
	void ignoreSollwert(int nummer);
	void useSollwert(int nummer);
	
	void getKanalInfo();
	String getTagesprogramm(int nummer, int tag, boolean kuehlen);
	String getTagesprogrammAktuell(int nummer);
	void refreshTagesprogramm(int nummer);
	void setTagesprogrammAnKanal(int kanalnummer, String programm, byte tagemaske, boolean kuehlen);
	
	void setzeAnlageKannHeizenKuehlen();
	void setzeAnlageKannNurKuehlen();
	void setzeAnlageKannNurHeizen();
	void setzeAnlageManuellKuehlen();
	void setzeAnlageManuellHeizen();
	
	void freigaben(String hardwareId, String gateId);
	/**
	 * Software AUS and ECO are switched on here and off with the matching reset methods.
	 */
	void setSoftwareAus();
	void setSoftwareECO();

	void resetSoftwareAus();
	void resetSoftwareECO();
	
	void schreibfreigabeAnfragen();
	
	void werkseintellungen();
	/**
	 * Called from the central screen's onResume to let the implementation reload data if needed.
	 */
	void checkNeedsRefresh();
	/**
	 * Registers the object that receives change callbacks; the central screen calls it on connect
	 * and on resume.
	 */
	void updateMe(GatewayService.GatewayServiceUpdate update);
	
	void setControlAtOpenedWindowContact(int nummer, boolean hardwareTakesControl);
	
	/**
	 * Combined AUS and ECO state, plus which source set it; when a Kontakt method is true, the
	 * central screen disables that checkbox.
	 */
	boolean istZentralAus();
	boolean istZentralECO();
	boolean istZentralAusManuell();
	boolean istZentralECOManuell();
	boolean istZentralAusKontakt();
	boolean istZentralECOKontakt();
	
	boolean ventilSchutzTeilnahmeAnKanal(int kanalNummer);
	void ventilschutzAktivierenAnKanal(int nummer);
	void ventilschutzDeaktivierenAnKanal(int nummer);

	public UrlaubsDaten getUrlaub();
	public void urlaubEinstellen(Time von, Time bis, int sollwert, int teilnehmer);
	public PartyDaten getParty();
	public void partyEinstellen(int stunde, int minute, int teilnehmer);
	/**
	 * Requests party and holiday data; results are read later through getParty and getUrlaub.
	 */
	void partyUrlaubDatenHolen();
	boolean istPartyAktiv();

	boolean heizenOderKuehlenKanal(int anzeigekanal);
	
	
	/**
	 * Implemented by the service's binder so that clients can obtain the datenZugriff instance
	 * from it.
	 */
	interface getDatenZugriff{
		datenZugriff getService();
	}

}
