package de.branorex.MGCBB;

import android.text.format.Time;

import java.util.TimeZone;

/**
 * Daten einer Funkleiste mit ihren Kanaelen
 */
public class Leiste {

	/** Die letzten erhaltenen Geräte-Daten */
	private String letzteGeraeteDaten = "";
	/**
	 * Both fields change only through updateDutyCycle.
	 */
	private boolean dutyCycleBlock = false;
	private int dutyCycleTime = 0;
	/** Ob sich die Anlage im Taupunktbetrieb befindet */
	private boolean zentralTaupunkt = false;
	/** Ob eine Hardware-Komponente Heizen vorgibt */
	private boolean eineHardwareGibtHeizenVor = false;
	/** Ob eine Hardware-Komponente Kuehlen vorgibt */
	private boolean eineHardwareGibtKuehlenVor = false;
	/** Ob die Anlage manuell auf Heizen gestellt wurde */
	private boolean manuellHeizen = false;
	/** Ob die Anlage manuell auf Kuehlen gestellt wurde */
	private boolean manuellKuehlen = false;
	/** Ob die Anlage Heizen kann */
	private boolean anlageKannHeizen = false;
	/** Ob die Anlage Kuehlen kann */
	private boolean anlageKannKuehlen = false;
	/** Ob die Anlage ein Vierrohrsystem ist */
	private boolean vierRohrsystem = false;
	/** Ob eine Hardware-Komponente einen ECO-Betrieb vorgibt */
	private boolean eineHardwareGibtECOVor = false;
	/** Ob eine Hardware-Komponente einen Aus-Betrieb vorgibt */
	private boolean eineHardwareGibtAUSVor = false;
	/** Ob die Anlage manuell auf ECO gestellt wurde */
	private boolean manuellECO = false;
	/** Ob die Anlage manuell auf AUS gestellt wurde */
	private boolean manuellAUS = false;
	/** Ob Vorgaben von Hardware-Komponenten ignoriert werden */
	private boolean ignoriertHardware = false;
	/** Ob das Bedienteil einen Defekt meldet */
	private boolean bedienteilDefekt = false;
	/** Ob Kanal 0 eine Batterie- oder Verbindungs-Warnung meldet */
	private boolean kanal0BatterieOVerbindung = false;
	/** Ob eine Alarm-Meldung durchgekommen ist */
	private boolean alarm = false;
	/** Ob mit Sommer-/Winterzeit gerechnet wird */
	protected boolean mitSommerWinterZeit = true;
	/** Ob schon Kanal-Daten gekommen sind */
	protected boolean kanalDatenEmpfangen = false;
	/**
	 * Writing is off until setSchreibfreigabe(true) is called.
	 */
	protected boolean schreibfreigabe = false;

	/** Gateway der Leiste */
	protected GatewayInterface gateway;
	/** Byte-String der Hardware-ID */
	private String hardwareID = "";
	/** Byte-String der Produktionsdaten */
	private String prodData = "";
	/** String der kompletten Firmware-Version */
	private String firmwareString = "";
	/** Welche Kanäle benutzt werden */
	private int benutzteKanaele;
	/** Welche Kanäle ein Ventilschutz angeschaltet haben */
	private int ventilSchutzKanaele;
	/** LeistenKanalDaten der Räume, also die Kanäle */
	protected LeistenKanalDaten kanaele[];
	/** Aktuelle Datum und Uhrzeit der Funkanlage */
	protected Time zeit;
	/** Fehlerzaehler */
	protected int fehlerzaehler;
	/** Funkadresse der Leiste */
	private String funkAdresse;
	/** Die Party die die Leiste hat */
	private PartyDaten party;
	/** Die Urlaubszeit die die Leiste hat */
	private UrlaubsDaten urlaub;

	/**
	 * Erstelle eine Leiste mit der übergebenen Adresse
	 * @param adr Adresse der Leiste
	 */
	public Leiste(String adr) {
		// Index equals channel number: slot 0 is channel 0 and slots 1...32 are the radio
		// channels. The line-based update methods rely on this, since line i goes to kanaele[i].
		kanaele = new LeistenKanalDaten[AlreProtokoll.MAX_KANAELE];
		for(int i = 0; i < AlreProtokoll.MAX_KANAELE; i++) {
			kanaele[i] = new LeistenKanalDaten(i);
		}
		benutzteKanaele = 0;
		// gateway and zeit stay null until they are set from outside or parsed.
		gateway = null;
		zeit = null;
		fehlerzaehler = 0;
		funkAdresse = adr;
		party = new PartyDaten();
		urlaub = new UrlaubsDaten();
	}

	/**
	 * Markiere, dass die Anlage nur Heizen kann
	 */
	public void setAnlageKannNurHeizen() {
		// These capability setters are overwritten by the next geraetedatenUpdate.
		anlageKannHeizen = true;
		anlageKannKuehlen = false;
	}

	/**
	 * Markiere, dass die Anlage nur Kuehlen kann
	 */
	public void setAnlageKannNurKuehlen() {
		anlageKannHeizen = false;
		anlageKannKuehlen = true;
	}

	/**
	 * Markiere, dass die Anlage Heizen und Kuehlen kann
	 */
	public void setAnlageKannHeizenKuehlen() {
		anlageKannHeizen = true;
		anlageKannKuehlen = true;
	}

	/**
	 * Gibt die DutyCycle-Zeit zurück.
	 *
	 * @return int DutyCycle-Zeit
	 * @see de.branorex.MGCBB.Leiste#isDutyCycleBlock()
	 */
	public int getDutyCycle() { return dutyCycleTime; }

	/**
	 * Gibt zurück, ob der DutyCycle das Senden blockiert.
	 *
	 * @return boolean True wenn DutyCycle limitiert
	 */
	public boolean isDutyCycleBlock() { return dutyCycleBlock; }

	/**
	 * Gibt die PartyDaten dieser Leiste zurück
	 * @return PartyDaten Die PartyDaten dieser Leiste
	 */
	public PartyDaten getParty() { return party; }

	/**
	 * Gibt die UrlaubsDaten dieser Leiste zurück
	 * @return UrlaubsDaten Die UrlaubsDaten dieser Leiste
	 */
	public UrlaubsDaten getUrlaub() { return urlaub; }

	/**
	 * Die Adresse dieser Leiste
	 * @return String Adresse
	 */
	public String adresse() { return funkAdresse; }

	/**
	 * Rechnet einen Teilnehmerwert der Leiste in einen Teilnehmerwert der benutzten-Raeume-Reihenfolge der Leiste um.
	 *
	 * @param teilnehmerAusLeiste Teilnehmerwert bezogen auf alle Kanaele der Leiste
	 * @return Teilnehmerwert innerhalb aller benutzten Raeume
	 */
	public int teilnehmerVonLeisteZuTeilnehmerVonGenutzten(int teilnehmerAusLeiste) {
		int maskeLeiste = 1;
		int maskeGenutzte = 1;
		int teilnehmerGenutzte = 0;
		for(int ka = 1; ka < AlreProtokoll.MAX_KANAELE; ka++) {
			// Only used channels take a compact bit; a set bit of an unused channel is dropped.
			// Example: used channels 1, 2 and 4 (0b1011) with input 0b1001 (channels 1 and 4)
			// give 0b101 = 5.
			if((maskeLeiste & teilnehmerAusLeiste) != 0 && this.wirdKanalBenutztLeiste(ka)) {
				teilnehmerGenutzte |= maskeGenutzte;
				maskeGenutzte <<= 1;
			}
			else if(this.wirdKanalBenutztLeiste(ka)) maskeGenutzte <<= 1;
			maskeLeiste <<= 1;
		}
		return teilnehmerGenutzte;
	}

	/**
	 * Berechnet einen absoluten Teilnehmerwert aus einem relativen innerhalb nur der aktiven Kanaele
	 * @param teilnehmerAusAktiv Teilnehmerwert bezogen auf die aktiven Kanaele
	 * @return Teilnehmerwert bezogen auf alle Kanaele der Leiste
	 */
	public int teilnehmerVonGenutztenZuTeilnehmerVonLeiste(int teilnehmerAusAktiv) {
		int teilnehmerLeiste = 0;
		int maskeLeiste = 1;
		int maskeAktiv = 1;
		for(int ka = 1; ka < AlreProtokoll.MAX_KANAELE; ka++) {
			if(this.wirdKanalBenutztLeiste(ka)) {
				// Inverse of the method above. Example: used 0b1011 with input 5 gives 0b1001 = 9.
				// Input bits beyond the number of used channels are dropped.
				if((maskeAktiv & teilnehmerAusAktiv) != 0) teilnehmerLeiste |= maskeLeiste;
				maskeAktiv <<= 1;
			}
			maskeLeiste <<= 1;
		}
		return teilnehmerLeiste;
	}

	/**
	 * Stellt die Party aus einem String mit Party-Daten ein
	 * @param antPartyDaten String mit den Party-Informationen
	 */
	public void partyAusString(String antPartyDaten) {
		boolean aktiv = AlreProtokoll.partyAktivAusPartyDaten(antPartyDaten);
		int stunde = AlreProtokoll.stundeAusPartyDaten(antPartyDaten);
		int minute = AlreProtokoll.minuteAusPartyDaten(antPartyDaten);
		int teilnehmer = AlreProtokoll.teilnehmerAusPartyDaten(antPartyDaten);
		party.partyEinstellen(stunde, minute, teilnehmer, aktiv);
	}

	/**
	 * Gibt zurück, ob die Leiste auf zentralen Taupunkt geschaltet ist.
	 * @return boolean zentraler Taupunkt
	 */
	public boolean zentralTaupunkt() { return zentralTaupunkt; }

	/**
	 * Einstellen, ob veränderte Daten geschrieben werden duerfen.
	 * @param gefreigegeben Schreibfunktion
	 */
	public void setSchreibfreigabe(boolean gefreigegeben) { this.schreibfreigabe = gefreigegeben; }

	/**
	 * Gibt an, ob veränderte Daten geschrieben werden duerfen.
	 * @return Schreibfreigabe
	 */
	public boolean getSchreibfreigabe() { return this.schreibfreigabe; }

	/**
	 * Stellt den Urlaub aus einem String mit Urlaubs-Daten ein
	 * @param stringMitUrlaubsDaten String mit den Urlaubs-Informationen
	 */
	public void urlaubAusString(String stringMitUrlaubsDaten) {
		Time start = new Time();
		Time ende = new Time();

		boolean aktiv = AlreProtokoll.urlaubAktivAusUrlaubsDaten(stringMitUrlaubsDaten);

		// Time.set takes day, 0-based month and full year, while the data carries month 1...12 and
		// a two-digit year. Example: month 12, year 24 becomes 11, 2024.
		start.set(
				AlreProtokoll.startTagAusUrlaubsDaten(stringMitUrlaubsDaten),
				AlreProtokoll.startMonatAusUrlaubsDaten(stringMitUrlaubsDaten) -1,
				AlreProtokoll.startJahrAusUrlaubsDaten(stringMitUrlaubsDaten) +2000);
		ende.set(
				AlreProtokoll.endeTagAusUrlaubsDaten(stringMitUrlaubsDaten),
				AlreProtokoll.endeMonatAusUrlaubsDaten(stringMitUrlaubsDaten) -1,
				AlreProtokoll.endeJahrAusUrlaubsDaten(stringMitUrlaubsDaten) +2000);

		int sollwert = AlreProtokoll.sollwertAusUrlaubsDaten(stringMitUrlaubsDaten);
		int teilnehmer = AlreProtokoll.teilnehmerAusUrlaubsDaten(stringMitUrlaubsDaten);

		urlaub.urlaubEinstellen(start, ende, sollwert, teilnehmer, aktiv);
	}

	/**
	 * Die Ventilschutz-Teilnehmer wurden in aktueller Antwort mitgeteilt
	 * @param stringMitVentilschutzDaten Hex-String der 32Bit Teilnehmer-Informationen
	 */
	public void updateVentilSchutz(String stringMitVentilschutzDaten) {
		// The four hex bytes arrive least significant first and are reversed before parsing. The
		// value is parsed as a long because a set channel-32 bit exceeds the int range. The cast
		// keeps all 32 bits. Example: "01000080" becomes 0x80000001, so channels 1 and 32 are set.
		// At least 8 characters are required.
		long lVentilSchutz = Long.parseLong(stringMitVentilschutzDaten.substring(6, 8) +
				stringMitVentilschutzDaten.substring(4, 6) +
				stringMitVentilschutzDaten.substring(2, 4) +
				stringMitVentilschutzDaten.substring(0, 2), 16);
		ventilSchutzKanaele = (int) lVentilSchutz;
	}

	/**
	 * Uebernimmt die DutyCycle-Daten
	 *
	 * @param stringMitDutyCycleDaten String mit den DutyCycle-Informationen
	 */
	public void updateDutyCycle(String stringMitDutyCycleDaten) {
		dutyCycleBlock = AlreProtokoll.dutyCycleBlockAusDutyCycleDaten(stringMitDutyCycleDaten);
		dutyCycleTime = AlreProtokoll.dutyCycleAusDutyCycleDaten(stringMitDutyCycleDaten);
	}

	/**
	 * Schaltet den Ventilschutz dieser Leiste an Kanal-Position [1...32] an.
	 * @param kanalPosition Position des Kanals innerhalb des Leisten-Arrays
	 * @return Hex-String mit den Ventilschutz-Status aller Kanaele
	 */
	public String ventilschutzAktivierenAnKanal(int kanalPosition) {
		// Channel 1 is bit 0 and channel 32 is bit 31. The returned string is the full mask, not
		// only this channel.
		int pruefen = 1 << (kanalPosition - 1);
		ventilSchutzKanaele |= pruefen;
		// %08x prints the int as 8 unsigned hex digits even when bit 31 makes it negative. The
		// byte reversal gives the same order that updateVentilSchutz reads. Example: only channel
		// 1 gives "00000001", returned as "01000000".
		String mitMSB = String.format("%08x", ventilSchutzKanaele);
		// Byte-Reihenfolge umkehren
		return mitMSB.substring(6, 8) + mitMSB.substring(4, 6) + mitMSB.substring(2, 4) + mitMSB.substring(0, 2);
	}

	/**
	 * Schaltet den Ventilschutz dieser Leiste an Kanal-Position [1...32] aus.
	 * @param kanalPosition Position des Kanals innerhalb des Leisten-Arrays
	 * @return Hex-String mit den Ventilschutz-Status aller Kanaele
	 */
	public String ventilschutzDeaktivierenAnKanal(int kanalPosition) {
		int pruefen = 1 << (kanalPosition - 1);
		int inverseMaske = ~pruefen; // Alle Bits ausser dem Kanal-Bit sind 1
		// Clears only this channel's bit. Example: mask 0b101 and channel 3 give 0b001.
		ventilSchutzKanaele &= inverseMaske;
		String mitMSB = String.format("%08x", ventilSchutzKanaele);
		// Byte-Reihenfolge umkehren
		return mitMSB.substring(6, 8) + mitMSB.substring(4, 6) + mitMSB.substring(2, 4) + mitMSB.substring(0, 2);
	}

	/**
	 * Stelle die Zeit der Leiste anhand eines Zeit-Strings ein.<br><br>
	 * 
	 * String-Format (Zeichenpositionen):<br>
	 * 16-17 Sekunde, 18-19 Minute, 20-21 Stunde, 24-25 Tag, 26-27 Monat, 28-29 Jahr,
	 * 32-33 Zeitzonen-Offset in Viertelstunden (hex)<br><br>
	 * 
	 * @param fp1xZeitString Zeit-String der Leiste
	 */
	public void neueZeitAusString(String fp1xZeitString) {
		String sekund, minut, stund, tag, monat, jahr, timeZoneNumberOffset;
		
		// On an error reply or a length other than 34 characters (17 bytes as hex), the previous
		// zeit is kept.
		if(fp1xZeitString.indexOf("Fehler") != -1) return;
		if(fp1xZeitString.length() != 34 /*Byte*/) return;
		sekund = fp1xZeitString.substring(16,18);
		minut = fp1xZeitString.substring(18,20);
		stund = fp1xZeitString.substring(20,22);
		tag = fp1xZeitString.substring(24,26);
		monat = fp1xZeitString.substring(26,28);
		jahr = fp1xZeitString.substring(28,30);
		timeZoneNumberOffset = fp1xZeitString.substring(32,34);
		try {
			zeit = new Time("UTC");
			// The offset is two hex digits counting quarter hours, with bit 0x80 marking a zone
			// west of UTC (as zeitZuString writes it). Example: "04" gives 4 * 15 min = 3 600 000
			// ms, one hour, and "94" minus five hours. If no zone ID has exactly this raw offset,
			// zeit stays in UTC.
			int offset_ms = viertelstundenZuMs(Integer.parseInt(timeZoneNumberOffset, 16));
			if(TimeZone.getAvailableIDs(offset_ms).length > 0) {
				String standardZeitzone = TimeZone.getAvailableIDs(offset_ms)[0];
				// The zone is switched before set(), so the parsed fields are taken as local time
				// of that zone. The portal variant below sets first and switches afterwards, which
				// shifts the fields by the offset.
				zeit.switchTimezone(standardZeitzone);
			}
			zeit.set(Integer.parseInt(sekund, 10), Integer.parseInt(minut, 10), Integer.parseInt(stund, 10),
				Integer.parseInt(tag, 10), Integer.parseInt(monat, 10) - 1, Integer.parseInt(jahr, 10) + 2000);
			// normalize(true) ignores the isDst field and recomputes it together with the weekday
			// and yearday from the set fields.
			zeit.normalize(true);
		} catch (NumberFormatException e) {
			// After a parse failure zeit is null, as it is before the first time string, so
			// readers must expect null.
			zeit = null;
		}
	}

	/**
	 * Rechnet den Zeitzonen-Offset der Leiste (Viertelstunden, Vorzeichen-Bit 0x80) in ms um
	 */
	private static int viertelstundenZuMs(int offset) {
		return ((offset & 0x80) != 0 ? -(offset & 0x7f) : offset) * 1000 * 60 * 15;
	}

	/**
	 * Stelle die Zeit der Leiste anhand eines Portal-Strings ein.<br><br>
	 *
	 * String-Format (Zeichenpositionen):<br>
	 * 16-17 Sekunde, 18-19 Minute, 20-21 Stunde, 24-25 Tag, 26-27 Monat, 28-29 Jahr,
	 * 32-33 Zeitzonen-Offset in Viertelstunden (hex)<br><br>
	 *
	 * @param fp1xZeitString Zeit-String des Portals
	 */
	public void neueZeitAusPortalString(String fp1xZeitString) {
		String sekund, minut, stund, tag, monat, jahr, timeZoneNumberOffset;

		if(fp1xZeitString.indexOf("Fehler") != -1) return;
		if(fp1xZeitString.length() != 34 /*Byte*/) return;
		sekund = fp1xZeitString.substring(16,18);
		minut = fp1xZeitString.substring(18,20);
		stund = fp1xZeitString.substring(20,22);
		tag = fp1xZeitString.substring(24,26);
		monat = fp1xZeitString.substring(26,28);
		jahr = fp1xZeitString.substring(28,30);
		timeZoneNumberOffset = fp1xZeitString.substring(32,34);
		try {
			zeit = new Time("UTC");
			int offset_ms = viertelstundenZuMs(Integer.parseInt(timeZoneNumberOffset, 16));
			zeit.set(Integer.parseInt(sekund, 10), Integer.parseInt(minut, 10), Integer.parseInt(stund, 10),
					Integer.parseInt(tag, 10), Integer.parseInt(monat, 10) - 1, Integer.parseInt(jahr, 10) + 2000);
			zeit.normalize(true);
			// The switch happens after set() here, so the fields are read as UTC and then
			// converted. This differs from neueZeitAusString, where the same fields are taken as
			// local time.
			if(TimeZone.getAvailableIDs(offset_ms).length > 0) {
				String standardZeitzone = TimeZone.getAvailableIDs(offset_ms)[0];
				zeit.switchTimezone(standardZeitzone);
			}
		} catch (NumberFormatException e) {
			zeit = null;
		}
	}

	/**
	 * Ist die Party dieser Leiste aktiv
	 * @return true wenn aktiv
	 */
	public boolean istPartyAktiv() {
		return party.istAktiv();
	}

	/**
	 * Setzt die Namen dieser Leiste: String mit \n getrennt
	 * @param namenMitZeilenumbruch String mit Textzeilen, getrennt durch \n
	 * @return true wenn Namen uebernommen werden konnten
	 */
	public boolean neueNamen(String namenMitZeilenumbruch) {
		if(namenMitZeilenumbruch.length() == 0) return false;
		// Limit -1 keeps trailing empty lines, so line i stays aligned with channel i, starting at
		// channel 0.
		String[] namen = namenMitZeilenumbruch.split("\n", -1);
		if(kanaele == null) return false;
		// Names beyond the 33 slots are ignored.
		int maxNamen = (kanaele.length < namen.length) ? kanaele.length : namen.length;
		for(int i = 0; i < maxNamen; i++) {
			// Lines containing "Fehler" leave that channel's previous name unchanged.
			if(namen[i].indexOf("Fehler") != -1) continue;
			if(i < kanaele.length && kanaele[i] != null) kanaele[i].updateName(namen[i]);
		}
		return true;
	}

	/**
	 * Aktualisiert die Kanaele mit den Kanal-Statusdaten
	 * 
	 * @param raumDatenMitZeilenumbruch String mit Kanal-Statusdaten, getrennt durch Zeilenumbruch
	 * @return true wenn der String nicht leer war
	 */
	public boolean vonString(String raumDatenMitZeilenumbruch) {
		if(raumDatenMitZeilenumbruch.length() == 0) return false;
		String[] raeume = raumDatenMitZeilenumbruch.split("\n", -1);
		for(int r = 0; r < raeume.length; r++) {
			if(!AlreProtokoll.checkKanalStatusdaten(raeume[r])) continue;
			if(r < kanaele.length) {
				// The target channel comes from the line content, not its position. r only limits
				// processing to the first 33 lines.
				int kanal = AlreProtokoll.kanalnummerAusString(raeume[r]);
				kanaele[kanal].updateMitString(raeume[r]);
				// This is set once any valid line arrives and is never reset here.
				this.kanalDatenEmpfangen = true;
			}
		}
		return true;
	}

	/**
	 * Einstellen, ob mit Sommer-/Winterzeit gerechnet wird
	 * @param g True bei Sommer-/Winterzeit
	 */
	public void setMitSommerWinterZeit(boolean g) {
		mitSommerWinterZeit = g;
	}

	/**
	 * Aktualisiert die GeraeteDaten dieser Leiste
	 * @param geraeteDatenString String der Leiste mit den Geraete-Einstellungen
	 */
	public void geraetedatenUpdate(String geraeteDatenString) {
		letzteGeraeteDaten = geraeteDatenString;
		zentralTaupunkt = AlreProtokoll.taupunktAusGeraeteDaten(geraeteDatenString);
		eineHardwareGibtHeizenVor = AlreProtokoll.hardwareHeizenAusGeraeteDaten(geraeteDatenString);
		eineHardwareGibtKuehlenVor = AlreProtokoll.hardwareKuehlenAusGeraeteDaten(geraeteDatenString);
		manuellHeizen = AlreProtokoll.manuellHeizenAusGeraeteDaten(geraeteDatenString);
		manuellKuehlen = AlreProtokoll.manuellKuehlenAusGeraeteDaten(geraeteDatenString);
		anlageKannHeizen = AlreProtokoll.kannHeizenAusGeraeteDaten(geraeteDatenString);
		anlageKannKuehlen = AlreProtokoll.kannKuehlenAusGeraeteDaten(geraeteDatenString);
		// If neither mode is reported, heating is assumed, so after an update at least one
		// capability is always true.
		if(!anlageKannHeizen && !anlageKannKuehlen) anlageKannHeizen = true;
		vierRohrsystem = AlreProtokoll.vierRohrAusGeraeteDaten(geraeteDatenString);
		eineHardwareGibtECOVor = AlreProtokoll.hardwareECOAusGeraeteDaten(geraeteDatenString);
		eineHardwareGibtAUSVor = AlreProtokoll.hardwareAUSAusGeraeteDaten(geraeteDatenString);
		manuellECO = AlreProtokoll.manuellECOAusGeraeteDaten(geraeteDatenString);
		manuellAUS = AlreProtokoll.manuellAUSAusGeraeteDaten(geraeteDatenString);
		ignoriertHardware = AlreProtokoll.ignoreHWAusGeraeteDaten(geraeteDatenString);
		bedienteilDefekt = AlreProtokoll.bedienteilDefektAusGeraeteDaten(geraeteDatenString);
		kanal0BatterieOVerbindung = AlreProtokoll.kanal0BattOVerbAusGeraeteDaten(geraeteDatenString);
		alarm = AlreProtokoll.alarmAusGeraeteDaten(geraeteDatenString);
		int verwendeteKanaele = AlreProtokoll.benutzteKanaeleAusGeraeteDaten(geraeteDatenString);
		// Bit k-1 stands for channel k. Replacing the mask changes the results of all the index
		// mapping methods below.
		benutzteKanaele = verwendeteKanaele;
	}

	/**
	 * Aktualisiere die HardwareID dieser Leiste mit einem Produktionsdaten-String
	 * @param produktionsDatenString Produktionsdaten
	 */
	public void hardwareIDInfoUpdate(String produktionsDatenString) {
		this.prodData = produktionsDatenString;
		hardwareID = AlreProtokoll.hardwareIDAusHardwareIDInfo(produktionsDatenString);
	}

	/**
	 * Gib den Produktionsdaten-String zurueck
	 * 
	 * @return Produktionsdaten-String
	 */
	public String getProduktionsdaten() {
		return prodData;
	}

	/**
	 * Returns a modified copy of the last device data with bit 4 (0x10) of the second byte
	 * (characters 2-3) set. Example: "..05..." becomes "..15...". The stored string is not
	 * changed. geraetedatenUpdate must have stored at least four characters, otherwise substring
	 * throws.
	 */
	public String ignoreECOAusHardwareString() {
		String ersetzt = letzteGeraeteDaten;
		int flag = Integer.parseInt(letzteGeraeteDaten.substring(2, 4), 16);
		flag |= (1 << 4); // Bit 4 setzen
		// mit fuehrenden Nullen
		String flagStringPositiveHex = String.format("%02x", flag);
		return ersetzt.substring(0, 2) + flagStringPositiveHex + ersetzt.substring(4);
	}

	/**
	 * Same as above but clears bit 4. Example: "15" becomes "05". The output uses lowercase hex.
	 */
	public String beachteECOAusHardwareString() {
		String ersetzt = letzteGeraeteDaten;
		int flag = Integer.parseInt(letzteGeraeteDaten.substring(2, 4), 16);
		flag &= ~(1 << 4); // Bit 4 loeschen
		// mit fuehrenden Nullen
		String flagStringPositiveHex = String.format("%02x", flag);
		return ersetzt.substring(0, 2) + flagStringPositiveHex + ersetzt.substring(4);
	}

	/**
	 * Ist der Kanal an dieser Stelle Teil der Ventilschutz-Teilnehmer?
	 * 
	 * @param kanalPosition Wert von 1...32 als Position im Leisten-Array
	 * @return true, wenn der Kanal gerade am Ventilschutz teilnimmt
	 */
	public boolean istKanalVentilschutzTeilnehmer(int kanalPosition) {
		int pruefen = 1 << (kanalPosition - 1);
		int erg = ventilSchutzKanaele & pruefen;
		return erg != 0;
	}

	/**
	 * Gibt die letzten Geraetedaten als String zurueck
	 * @return String der letzten Geraete-Daten
	 */
	public String letzteGerateDaten() {
		return letzteGeraeteDaten;
	}

	/**
	 * Wird der Kanal an dieser Position benutzt?
	 * @param pos Wert von 1 bis 32 als Position im Leisten-Array
	 * @return true wenn der Kanal benutzt wird
	 */
	public boolean wirdKanalBenutztLeiste(int pos) {
		// Channel pos maps to bit pos-1, so only 1...32 have their own bit. Java uses only the low
		// five bits of a shift distance, so other values wrap onto another bit.
		int pruefen = 1 << (pos - 1);
		int erg = benutzteKanaele & pruefen;
		return erg != 0;
	}

	/**
	 * Ob sich die Anlage im Taupunktbetrieb befindet
	 * @return true bei Taupunktbetrieb
	 */
	public boolean istZentralTaupunkt() {
		return zentralTaupunkt;
	}

	/**
	 * Ob eine Hardware-Komponente Heizen vorgibt
	 * @return true bei Heizen durch Hardwarekomponente
	 */
	public boolean gibtEineHardwareHeizenVor() {
		return eineHardwareGibtHeizenVor;
	}

	/**
	 * Ob eine Hardware-Komponente Kuehlen vorgibt
	 * @return true bei Kuehlen durch Hardwarekomponente
	 */
	public boolean gibtEineHardwareKuehlenVor() {
		return eineHardwareGibtKuehlenVor;
	}

	/**
	 * Ob die Anlage manuell in den Heiz-Modus gestellt wurde
	 * @return true bei manuell erzwungenem Heiz-Betrieb
	 */
	public boolean istManuellHeizen() {
		return manuellHeizen;
	}

	/**
	 * Changes only the local flag, not letzteGeraeteDaten.
	 */
	public void setManuellHeizen(boolean manuellHeizen) {
		this.manuellHeizen = manuellHeizen;
	}

	/**
	 * Ob die Anlage manuell in den Kuehl-Modus gestellt wurde
	 * @return true bei manuell erzwungenem Kuehl-Betrieb
	 */
	public boolean istManuellKuehlen() {
		return manuellKuehlen;
	}

	public void setManuellKuehlen(boolean manuellKuehlen) {
		this.manuellKuehlen = manuellKuehlen;
	}

	/**
	 * Kann die Anlage Heizen
	 * @return True bei Anlage mit Heizkomponenten
	 */
	public boolean kannAnlageHeizen() {
		return anlageKannHeizen;
	}

	/**
	 * Kann die Anlage Kuehlen
	 * @return True bei Anlage mit Kuehlkomponenten
	 */
	public boolean kannAnlageKuehlen() {
		return anlageKannKuehlen;
	}

	/**
	 * Ist dies eine Anlage mit Heiz- und Kuehl-Kreis
	 * @return True bei Anlage mit separaten Kuehl- und Heizkreisen
	 */
	public boolean istVierRohrsystem() {
		return vierRohrsystem;
	}

	/**
	 * Ob eine Hardware-Komponente ECO vorgibt
	 * @return True bei Hardware-Komponente die den ECO-Modus vorgibt
	 */
	public boolean gibtEineHardwareECOVor() {
		return eineHardwareGibtECOVor;
	}

	/**
	 * Ob eine Hardware-Komponente AUS vorgibt
	 * @return True bei Hardware-Komponente die den Aus-Modus vorgibt
	 */
	public boolean gibtEineHardwareAUSVor() {
		return eineHardwareGibtAUSVor;
	}

	/**
	 * Ob die Anlage manuell auf ECO gestellt wurde
	 * @return True bei manuellem ECO-Modus
	 */
	public boolean istManuellECO() {
		return manuellECO;
	}

	/**
	 * Ob die Anlage manuell auf AUS gestellt wurde
	 * @return True bei manuellem Aus-Modus
	 */
	public boolean istManuellAUS() {
		return manuellAUS;
	}

	/**
	 * Ob die Vorgaben von Hardware-Komponenten ignoriert werden
	 * @return true bei Ignorierung anderer Geraete und Komponenten
	 */
	public boolean ignoriertHardware() {
		return ignoriertHardware;
	}

	/**
	 * Ob das Bedienteil einen Defekt meldet
	 * @return True bei Defekt in Bedienteil
	 */
	public boolean bendienteilDefekt() {
		return bedienteilDefekt;
	}

	/**
	 * Einstellen, ob die Anlage Vorgaben von Hardware-Komponenten ignoriert.
	 * @param ignoriert Vorgaben ignorieren
	 */
	public void setIgnoreECOAUSHardware(boolean ignoriert) {
		// Changes only the local flag. The strings from ignoreECOAusHardwareString are built
		// separately from letzteGeraeteDaten.
		ignoriertHardware = ignoriert;
	}

	/**
	 * Stelle die Zeit der Leiste auf die uebergebene Zeit ein
	 * @param neueZeit Zeit
	 */
	public void setTime(Time neueZeit) {
		zeit = neueZeit;
	}

	/**
	 * Einstellen, ob die Anlage manuell auf Aus geschaltet wurde
	 * @param aus auf Aus geschaltet
	 */
	public void setManuellAUS(boolean aus) {
		manuellAUS = aus;
	}

	/**
	 * Einstellen, ob die Anlage manuell auf Eco geschaltet wurde
	 * @param eco auf Eco geschaltet
	 */
	public void setManuellECO(boolean eco) {
		manuellECO = eco;
	}

	/**
	 * Wandelt die uebergebene lokale Zeit in einen Zeit-String der Leiste um
	 * 
	 * @param uhrzeit Lokale Zeit
	 * @return Zeit-String mit Dezimal-Werten, DST-Info und GMT-Offset in Viertelstunden
	 */
	public static String zeitZuString(Time uhrzeit) {
		// gmtoff is in seconds and 900 s is one quarter hour. Example: +3600 gives 4. A zone at
		// -3:30 gives -14, which is sent as 14 | 0x80 = 0x8e.
		int gmtManuell = (int) (uhrzeit.gmtoff /*GMT-Offset in Sekunden*/ / 900 /*in Viertelstunden*/);
		int dst = TimeZone.getTimeZone(uhrzeit.timezone).getDSTSavings();
		String uTime = "";
		uTime += String.format("%02d", uhrzeit.second);
		uTime += String.format("%02d", uhrzeit.minute);
		uTime += String.format("%02d", uhrzeit.hour);
		// Field order is second, minute, hour, weekday, day, month, year. Each field has two
		// decimal digits, followed by the DST flag and the offset in hex, 18 characters in all.
		uTime += String.format("%02d", uhrzeit.weekDay);
		uTime += String.format("%02d", uhrzeit.monthDay);
		uTime += String.format("%02d", uhrzeit.month + 1) ;
		uTime += String.format("%02d", uhrzeit.year - 2000);
		// The flag is 5 whenever the zone has any DST savings, even if DST is not in effect at
		// this time. Otherwise it is 1.
		dst = (dst != 0) ? 5 : 1;
		uTime += String.format("%02x", dst);
		// Negative Zeitzone: Betrag mit gesetztem Vorzeichen-Bit 0x80
		boolean niBit = gmtManuell < 0;
		int zLow = (niBit) ? (-gmtManuell | 0x80) : gmtManuell;
		uTime += String.format("%02x", zLow);
		return uTime;
	}

	/**
	 * Setze den Sender-Status der Kanaele
	 * @param fp1xSenderStatus String mit Status-Antworten, getrennt mit Zeilenumbruch
	 * @return true wenn der String nicht leer war
	 */
	public boolean neuerSenderStatus(String fp1xSenderStatus) {
		int statusLaenge = fp1xSenderStatus.length();
		if(statusLaenge == 0) return false;
		// Limit -1 keeps line i aligned with kanaele[i], including channel 0. Lines with "Fehler"
		// keep the previous status.
		String[] status = fp1xSenderStatus.split("\n", -1); 
		if(kanaele == null) return false;
		for(int i = 0; i < status.length; i++) {
			if(status[i].indexOf("Fehler") != -1) continue;
			if(i < kanaele.length && kanaele[i] != null) {
				kanaele[i].updateSenderStatus(status[i]);
			}
		}
		return true;
	}

	/**
	 * Setze den Fensterkontakt-Status der Kanaele
	 * @param fp1xFensterkontaktStatus String mit Status-Antworten, getrennt mit Zeilenumbruch
	 * @return true wenn der String nicht leer war
	 */
	public boolean neuerFensterkontaktStatus(String fp1xFensterkontaktStatus) {
		int statusLaenge = fp1xFensterkontaktStatus.length();
		if(statusLaenge == 0) return false;
		// Same alignment as above: line i goes to kanaele[i], and "Fehler" lines are skipped.
		String[] status = fp1xFensterkontaktStatus.split("\n", -1); 
		if(kanaele == null) return false;
		for(int i = 0; i < status.length; i++) {
			if(status[i].indexOf("Fehler") != -1) continue;
			if(i < kanaele.length && kanaele[i] != null) {
				kanaele[i].updateFensterkontaktStatus(status[i]);
			}
		}
		return true;
	}

	/**
	 * Gibt die Raumposition des ersten freien Raumes zurück
	 * @return Kanalposition des ersten freien Raumes, -1 wenn bereits alle 32 Raeume belegt sind
	 */
	public int ersterFreierRaum() {
		// Channel 0 is never offered. The search covers only 1...32.
		for(int i = 1; i < AlreProtokoll.MAX_KANAELE; i++){
			if(!wirdKanalBenutztLeiste(i)) return i;
		}
		return -1;
	}

	/**
	 * Wie viele der Kanaele 1...32 werden benutzt?
	 * @return Anzahl der benutzten Kanaele
	 */
	public int anzahlBenutzerKanaele() {
		int n = 0;
		for(int i = 1; i < AlreProtokoll.MAX_KANAELE; i++){
			if(wirdKanalBenutztLeiste(i)) n++;
		}
		return n;
	}

	/**
	 * Rechnet eine Kanalnummer in den Anzeige-Index unter den benutzten Kanaelen um
	 * @param kanalNummer Kanalnummer 1...32
	 * @return Anzeige-Index ab 0, oder -1 wenn der Kanal nicht benutzt wird
	 */
	public int kanalNummerZuAnzeigeIndex(int kanalNummer) {
		// The index counts the used channels below this one. Example: with used channels 1, 2 and
		// 4, channel 4 gives 2.
		if(!wirdKanalBenutztLeiste(kanalNummer)) return-1;
		int index = 0;
		for(int i = 1; i < AlreProtokoll.MAX_KANAELE; i++) {
			if(i == kanalNummer) {
				return index;
			}
			if(wirdKanalBenutztLeiste(i)) {
				index++;
			}
		}
		return -1;
	}

	/**
	 * Rechnet einen Anzeige-Index in die Kanalnummer um
	 * @param anzeigeIndex Index unter den benutzten Kanaelen (0 .. ANZAHL-1)
	 * @return Kanal-Nummer 1...32, oder -1
	 */
	public int anzeigeIndexZuKanalnummer(int anzeigeIndex) {
		int zaehler = 0;
		for(int i = 1; i < AlreProtokoll.MAX_KANAELE; i++) {
			// With used channels 1, 2 and 4, index 2 gives channel 4. A negative index or one at
			// least equal to the count gives -1.
			if(zaehler == anzeigeIndex && wirdKanalBenutztLeiste(i)) {
				return i;
			}
			if(wirdKanalBenutztLeiste(i)) {
				zaehler++;
			}
		};
		return -1;
	}

	/**
	 * Gibt die Anzahl der benutzten Kanaele bis einschliesslich der uebergebenen Kanalnummer zurueck
	 * @param absoluteKanalnummer Kanalnummer 1...32
	 * @return BENUTZER-Kanalnummer
	 */
	public int kanalNummerZuBenutzerKanalNummer(int absoluteKanalnummer) {
		int zaehler = 0;
		// The count is inclusive, so a used channel gets its 1-based position (channel 4 gives 3).
		// An unused channel gets the count of used channels below it.
		for(int i = 1; i <= absoluteKanalnummer; i++) {
			if(wirdKanalBenutztLeiste(i)) {
				zaehler++;
			}
		}
		return zaehler;
	}

	/**
	 * Rechnet eine BENUTZER-Kanalnummer in die Kanalnummer der Leiste um
	 *
	 * @param benutzerKanalnummer 1...ANZAHL, 1-basiert
	 * @return Kanal-Nummer 1...32, oder -1
	 */
	public int benutzerKanalNummerZuKanalNummer(int benutzerKanalnummer) {
		// Example: with used channels 1, 2 and 4, the value 3 gives 4. A value of 0 or less never
		// reaches zero, so the result is -1.
		int zaehler = benutzerKanalnummer;
		for(int i = 1; i < AlreProtokoll.MAX_KANAELE; i++) {
			if(wirdKanalBenutztLeiste(i)) {
				zaehler--;
				if (zaehler == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Setzt den FirmwareString dieser Leiste
	 * @param firmwareString String der die vollständige Firmware-Version enthält
	 */
	public void setFirmwareString(String firmwareString) {
		this.firmwareString = firmwareString;
	}

	/**
	 * Gibt den FirmwareString dieser Leiste zurück
	 *
	 * @return String der die vollständige Firmware-Version enthält
	 */
	public String getFirmwareString() { return  firmwareString; }
}
