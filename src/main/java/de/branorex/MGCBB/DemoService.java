/*
 * An Android bound service that answers the datenZugriff calls from a six-channel model held in
 * memory and filled with demo data. onCreate calls initService, which builds a Leiste with six
 * LeistenKanalDaten channels, fourteen day programs per channel, names from Demodaten.randomName,
 * randomly drawn window contact states and demo device data. onBind hands out one binder whose
 * getService returns this instance, so every client reads and writes the same model. Query methods
 * read that model directly, a few setters write into it, and most device commands are empty or
 * only log. setTagesprogrammAnKanal calls the listener stored by updateMe, so updateMe must run
 * before it.
 */
package de.branorex.MGCBB;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.format.Time;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;

public class DemoService  extends Service implements datenZugriff {

    /**
     * Holds the whole model; it stays null until initService runs, and datenEmpfangen is the only
     * reader that checks for that.
     */
    private Leiste leistendaten;
	/**
	 * Set only by updateMe; setTagesprogrammAnKanal dereferences it without a null check.
	 */
	private GatewayService.GatewayServiceUpdate	wantsInfo;

	/**
	 * Sizes the channel array and is the upper bound in nameVonKanal, istKanalLeer,
	 * istKanalBetriebsbereit, wirdKanalBenutzt and anzeigeIndexZuKanalnummer.
	 */
	private final int	demoRaumAnzahl=6;  // Fix bei 6

    // die Basis Funktionen für den BInder
    private IBinder myBinder;

    // Binder bei Bind... von Aussen
    public class DemoServiceBinder extends Binder implements getDatenZugriff {
        /**
         * Returns the enclosing service, so a bound client reaches the same model that onCreate
         * built.
         */
        @Override
        public datenZugriff getService() {
            return DemoService.this;
        }
    }
    public DemoService() {
		// Created once in the constructor, so onBind returns the same binder to every client.
		myBinder = new DemoServiceBinder();
    }

    @Override
    public void onCreate() {
        // Android calls onCreate before onBind, so the model exists by the time any client binds.
        initService();
    }

    // Aufruf des Dienstes mit bind
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    public void initService() {
        leistendaten = new Leiste("Demoleiste");
        leistendaten.kanaele = new LeistenKanalDaten[demoRaumAnzahl];
        for(int index = 0; index< demoRaumAnzahl; index++) {
            leistendaten.kanaele[index] = new LeistenKanalDaten( Demodaten.exampleKanal(index));
            // Reads kanaele[index], so it must follow the assignment on the line above.
            updateOpenedWindowsStatus(index);
            // Slots 0 to 6 hold the heating days and slots 7 to 13 the cooling days, with the last
            // argument true for cooling. This matches the (kuehlen ? 7 : 0) offset in
            // setTagesprogrammAnKanal.
            for( int tageIndex = 0; tageIndex<7; tageIndex++) {
                leistendaten.kanaele[index].neuesTagesProgramm(Demodaten.exampleProgramm(), tageIndex, false);
						leistendaten.kanaele[index].neuesTagesProgramm(Demodaten.exampleProgramm(), tageIndex+7, true);
                }
				 // Writes the name field of the channel object, so it also needs the channel
				 // created first.
				 setzeNeuenKanalNamenAnKanal(Demodaten.randomName(index), index); // Zufällige Namen
            }
				// datenEmpfangen returns this flag, so callers see the model as ready only from
				// here on.
				leistendaten.kanalDatenEmpfangen = true;
				leistendaten.geraetedatenUpdate(AlreProtokoll.nurGeraeteDaten(Demodaten.demoGeratedaten()));
        }
    /**
     * Encodes the string as UTF-8 and appends each byte as two lowercase hex digits, e.g. "Ab"
     * gives "4162" and "ä" (two UTF-8 bytes) gives "c3a4"; an empty string gives "".
     */
    public static String changeToByte(String inputname) {
	    byte[] byteName = new byte[inputname.length()];
	    String nameBytes = "";
	    try {
		    byteName = inputname.getBytes("UTF-8");
	    } catch (UnsupportedEncodingException e) {
	    }
	    for (int z = 0; z < byteName.length; z++) {
		    // Formatter prints a negative byte as its unsigned value, so a byte of -61 yields "c3"
		    // and never a minus sign.
		    nameBytes += String.format("%02x", byteName[z]);
	    }
	    return nameBytes;
    }

            /*
             * Start Zugriffsfunktionen
             */

    public int sollwertVonKanal(int kanalIndex) { return leistendaten.kanaele[kanalIndex].sollwert(); }
    /**
     * The plain getters index kanaele directly, so an index outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException; only some methods range-check.
     */
    public int istwertVonKanal(int kanalIndex) {
		    return leistendaten.kanaele[kanalIndex].istwert();
    }
    public String nameVonKanal(int kanalIndex) {
			// Indices of 6 and above return an empty name; negative ones are not checked.
			if( kanalIndex >= demoRaumAnzahl ) return "";
        return leistendaten.kanaele[kanalIndex].name();
    }
    public int sollKHVonKanal(int kanalIndex) {
            // An empty slot yields 0 instead of an exception; the index itself is not
            // range-checked.
            if (leistendaten.kanaele[kanalIndex] == null) return 0;
            return leistendaten.kanaele[kanalIndex].sollKH();
    }
    public int sollEHVonKanal(int kanalIndex){
         if (leistendaten.kanaele[kanalIndex] == null) return 0;
         return leistendaten.kanaele[kanalIndex].sollEH();
    }

    public int sollKKVonKanal(int kanalIndex){
        if (leistendaten.kanaele[kanalIndex] == null) return 0;
        return leistendaten.kanaele[kanalIndex].sollKK();
    }
    public int sollEKVonKanal(int kanalIndex){
        if (leistendaten.kanaele[kanalIndex] == null) return 0;
        return leistendaten.kanaele[kanalIndex].sollEK();
    }

	public void setzeNeuenKanalNamenAnKanal(String name, int kanalIndex) {
		if( kanalIndex >= demoRaumAnzahl ) return;
        // Indices of 6 and above are ignored, but negative ones are not checked.
        leistendaten.kanaele[kanalIndex].name = name;
    }

    /**
     * Writes heizenKomfortSollwert, not the sollwert field that setTempSollAnKanal writes and
     * relaisZustandAnKanal compares.
     */
    public void setzeSollwertAnKanal(int kanalIndex, int sollwert) {
        leistendaten.kanaele[kanalIndex].heizenKomfortSollwert = sollwert;
    }

    /**
     * Sets the ECO heating, comfort cooling and ECO cooling deltas together; the
     * setzeSollwertDifferenzen... methods near the end write the same fields one at a time.
     */
    public void setzeSollwertDifferenzen(int kanalIndex, int eheizenDeltaTempSoll, int kkuehlenDeltaTempSoll, int ekuehlenDeltaTempSoll) {
        leistendaten.kanaele[kanalIndex].heizenECODelta = eheizenDeltaTempSoll;
        leistendaten.kanaele[kanalIndex].kuehlenKomfortDelta = kkuehlenDeltaTempSoll;
        leistendaten.kanaele[kanalIndex].kuehlenECODelta = ekuehlenDeltaTempSoll;
    }

    public boolean istPartyKanal(int kanalIndex) {
        // modus() is a bit field; each of these mode tests masks one flag independently of the
        // others.
        return (leistendaten.kanaele[kanalIndex].modus() & LeistenKanalDaten.PARTY_MODUS) != 0;
    }

    public boolean istAusModusKanal(int kanalIndex) {
        return ((leistendaten.kanaele[kanalIndex].modus() & LeistenKanalDaten.AUS_MODUS) != 0);
    }

    public boolean istUrlaubKanal(int kanalIndex) {
        return ((leistendaten.kanaele[kanalIndex].modus() & LeistenKanalDaten.URLAUB_MODUS) != 0);
    }

    public boolean istHeizenErlaubtAnKanal(int kanalIndex){
        return leistendaten.kanaele[kanalIndex].istHeizenErlaubt();
    }

    public boolean istKuehlenErlaubtAnKanal(int kanalIndex){
        return leistendaten.kanaele[kanalIndex].istKuehlenErlaubt();
    }

	/**
	 * Central off and ECO requests only log in demo mode, so istZentralAus and istZentralECO keep
	 * the values in the model.
	 */
	public void setSoftwareAus() { // kein zentraler AUS im Demomodus
		Log.d("Demo","kein ZentralAus");
	}
	public void resetSoftwareAus() {
		Log.d("Demo","kein ZentralAus");
	}

	public void setSoftwareECO() { // kein zentrales ECO im Demomodus
		Log.d("Demo","kein ZentralECO");
	}
	public void resetSoftwareECO() {
		Log.d("Demo","kein ZentralECO");
	}

    public boolean istAutoModusKanal(int kanalIndex){
        return ((leistendaten.kanaele[kanalIndex].modus() & LeistenKanalDaten.AUTOMATIK_MODUS) != 0);
    }

    public boolean istECOModusKanal(int kanalIndex){
        return ((leistendaten.kanaele[kanalIndex].modus() & LeistenKanalDaten.ECO_MODUS) != 0);
    }

    public boolean heizenOderKuehlenKanal(int kanalIndex){
        return leistendaten.kanaele[kanalIndex].heizenOderKuehlen();
    }
    /**
     * Example: heating with sollwert 210 and istwert 205 gives true, cooling with the same values
     * gives false; equal values give true in both directions.
     */
    public boolean relaisZustandAnKanal(int kanalIndex){
            if( !leistendaten.kanaele[kanalIndex].heizenOderKuehlen() )
            {
             // Heizen: Soll >= Ist an
             return ( leistendaten.kanaele[kanalIndex].sollwert >= leistendaten.kanaele[kanalIndex].istwert );
             }
            else
            {
                // Kühlen: Soll <= Ist an
                return ( leistendaten.kanaele[kanalIndex].sollwert <= leistendaten.kanaele[kanalIndex].istwert );
            }
    }

    public int kanalAnzahl(){
        return leistendaten.kanaele.length;
    }
    public boolean datenEmpfangen() {
			// Covers calls made before initService has built the model.
			if( leistendaten != null) {
            return leistendaten.kanalDatenEmpfangen;
            } else return false;
    }

    public void setTempSollAnKanal(int kanalIndex, int sollwert){
        leistendaten.kanaele[kanalIndex].sollwert = sollwert;
    }

	/**
	 * Indices 6 and above count as empty here, and istKanalBetriebsbereit reports them as not
	 * ready.
	 */
	public boolean istKanalLeer(int kanalIndex) {
			if(kanalIndex>=demoRaumAnzahl) return true;
			return leistendaten.kanaele[kanalIndex].istKanalLeer();
	}
	public boolean istKanalBetriebsbereit(int kanalIndex) {
             if(kanalIndex>=demoRaumAnzahl) return false;
			return leistendaten.kanaele[kanalIndex].istKanalBetriebsbereit();
	}

	/**
	 * Returns the array element itself, so changes made through it change the service's model
	 * directly.
	 */
	public LeistenKanalDaten getKanal(int kanalIndex){
            return leistendaten.kanaele[kanalIndex];
        }
    public String getTagesprogrammAktuell(int kanalIndex){
		    Time jetzt = new Time();
		    jetzt.setToNow();
		    // Time.weekDay counts Sunday as 0; adding 6 modulo 7 makes Monday 0 and Sunday 6, e.g.
		    // Sunday 0 becomes 6 and Monday 1 becomes 0.
		    int wochentag = (jetzt.weekDay + 6) % 7;
		    // The current heating or cooling state of the channel picks which half of the week
		    // program is returned.
		    return leistendaten.kanaele[kanalIndex].getTagesprogramm(wochentag, leistendaten.kanaele[kanalIndex].heizenOderKuehlen());
    }

    public String getTagesprogramm(int kanalIndex, int wochentag, boolean kuehlen) {
        // An empty slot yields the text "Fehler" instead of an exception.
        if( leistendaten.kanaele[kanalIndex] == null) return "Fehler";
        return leistendaten.kanaele[kanalIndex].getTagesprogramm(wochentag, kuehlen);
    }
    public byte kanalModus(int kanalIndex) {
            return leistendaten.kanaele[kanalIndex].modus();
    } ;
    public String modusSchrittAnKanal(int kanalIndex){ return LeistenKanalDaten.modusZuString(leistendaten.kanaele[kanalIndex].modusSchritt());}

    public String zentralInfo(int kanalIndex) {
		return leistendaten.kanaele[kanalIndex].extControlInfo();
	}

	public Time getZeit() {
		// Wraps the current Calendar time in milliseconds in an android Time object.
		Time zeitinfo = new Time();
		Calendar cal = Calendar.getInstance();
		zeitinfo.set(cal.getTimeInMillis());
		return zeitinfo;
	}

	public void setTagesprogrammAnKanal(int kanalIndex, String programmstring, byte tagemaske, boolean kuehlen) {
			// Bit tag of tagemaske selects weekday tag, e.g. 0x05 writes days 0 and 2. Only bits 0
			// to 6 are read, so the sign bit of the byte never matters.
			for(int tag=0; tag<7; tag++) {
					if( ((1<<tag) & tagemaske)!= 0) {
						leistendaten.kanaele[kanalIndex].wochenprogramm[(kuehlen ? 7:0)+tag] = programmstring;
              // The listener is called once per written day, so mask 0x05 triggers two calls.
              wantsInfo.tagesProgrammUpdate();
						}
			}
	} ;

    public boolean istModusEinstellbarAnKanal(int kanalIndex) {
				// Central ECO, central off, channel hardware off and channel hardware ECO each
				// block mode changes; only when none applies is the mode adjustable.
				if( istZentralECO() ) return false;
				if( istZentralAus() ) return false;
				if( leistendaten.kanaele[kanalIndex].hardwareAUS ) return false;
				return !leistendaten.kanaele[kanalIndex].hardwareECO;  // true, wenn keine Hardware aktiv
    }


	public void updateMe(GatewayService.GatewayServiceUpdate updateObj) {
			// Only one listener is kept; a later call replaces the earlier one.
			wantsInfo = updateObj;
	}
	public void neueAdresse(String adresse) {
		// Nichts tun
	}

    public UrlaubsDaten getUrlaub() {
        return leistendaten.getUrlaub();
    }
    public PartyDaten getParty() {
        return leistendaten.getParty();
    }

	public int ersterFreierRaum() {
		return leistendaten.ersterFreierRaum();
	}
	public int anzahlBenutzerKanaele() { return leistendaten.anzahlBenutzerKanaele(); }
	public void checkNeedsRefresh() {}
	public boolean istAnlernenAktiv( int kanalIndex) {
		return leistendaten.kanaele[kanalIndex].anlernenAktiv;
	}
	public boolean istAblernenAktiv( int kanalIndex) {
        return leistendaten.kanaele[kanalIndex].ablernenAktiv;
	}
	public boolean istBatterieLeerKanal( int kanalIndex) { return leistendaten.kanaele[kanalIndex].battLow; }
	public boolean istInternerFehlerAnKanal( int kanalIndex) { return leistendaten.kanaele[kanalIndex].internerFehler; }

	/**
	 * True when off is set manually or given by a hardware input; the next two methods report each
	 * source alone.
	 */
	public boolean istZentralAus() { return leistendaten.istManuellAUS() || leistendaten.gibtEineHardwareAUSVor(); }
	public boolean istZentralAusManuell() { return leistendaten.istManuellAUS(); }
	public boolean istZentralAusKontakt()  {return leistendaten.gibtEineHardwareAUSVor(); }

	public boolean istZentralECO() { return leistendaten.istManuellECO()|| leistendaten.gibtEineHardwareECOVor(); }
	public boolean istZentralECOManuell() { return leistendaten.istManuellECO(); }
	public boolean istZentralECOKontakt()  {return leistendaten.gibtEineHardwareECOVor(); }

	public boolean kannAnlageHeizen() { return leistendaten.kannAnlageHeizen(); }
	public boolean kannAnlageKuehlen() { return leistendaten.kannAnlageKuehlen(); }

	public boolean gibtHardwareHeizenVor() { return leistendaten.gibtEineHardwareHeizenVor(); }
	public boolean gibtHardwareKuehlenVor() { return leistendaten.gibtEineHardwareKuehlenVor(); }

	public boolean istManuellHeizenEingestellt() { return leistendaten.istManuellHeizen(); }
	public boolean istManuellKuehlenEingestellt() { return leistendaten.istManuellKuehlen(); }

	public boolean ventilSchutzTeilnahmeAnKanal( int kanalIndex ) {
		return leistendaten.istKanalVentilschutzTeilnehmer(kanalIndex);
	}

	public boolean istPartyAktiv() { return leistendaten.istPartyAktiv(); }
	public void partyEinstellen(int stunde, int minute, int teilnehmer) {
		// Delegates to the PartyDaten object of the model; urlaubEinstellen does the same with
		// UrlaubsDaten.
		leistendaten.getParty().partyEinstellen(stunde, minute, teilnehmer, true);
	}
	public void partyBeenden() {
		leistendaten.getParty().partyBeenden();
	}

	/**
	 * These release flags are read by istRaumImRegelbetrieb.
	 */
	public void setzeKanalDarfKuehlen(int kanalIndex) { leistendaten.kanaele[kanalIndex].kuehlFreigabe = true; }
	public void setzeKanalDarfHeizen(int kanalIndex) { leistendaten.kanaele[kanalIndex].heizFreigabe = true; }
	public void setzeKanalDarfNichtKuehlen(int kanalIndex) { leistendaten.kanaele[kanalIndex].kuehlFreigabe = false; }
	public void setzeKanalDarfNichtHeizen(int kanalIndex) { leistendaten.kanaele[kanalIndex].heizFreigabe = false; }

	public void urlaubEinstellen(Time von, Time bis, int sollwert, int teilnehmer) {
		leistendaten.getUrlaub().urlaubEinstellen(von,bis,sollwert,teilnehmer,true);
	}

	public int teilnehmerVonLeisteZuTeilnehmerVonGenutzten(int nummer) {
		return leistendaten.teilnehmerVonLeisteZuTeilnehmerVonGenutzten(nummer);
	}

	public int teilnehmerVonGenutztenZuTeilnehmerVonLeiste(int nummer) {
		return leistendaten.teilnehmerVonGenutztenZuTeilnehmerVonLeiste(nummer);
	}

	public void urlaubAbbrechen() {
		leistendaten.getUrlaub().urlaubBeenden();
	}

	public boolean ignoriertHardware() { return leistendaten.ignoriertHardware(); }

	public void ventilschutzAktivierenAnKanal(int kanalNummer) {
		leistendaten.ventilschutzAktivierenAnKanal(kanalNummer);
	}

	public void ventilschutzDeaktivierenAnKanal(int kanalNummer) {
		 leistendaten.ventilschutzDeaktivierenAnKanal(kanalNummer);
	}

	public boolean istVerbindungsverlustKanal(int kanalIndex) {
		if( leistendaten.kanaele[kanalIndex] == null ) return false;
		// Tests the ERRORCONNECT_MODUS bit of the kanalModus field directly, not modus(); an empty
		// slot returns false.
		return (leistendaten.kanaele[kanalIndex].kanalModus & LeistenKanalDaten.ERRORCONNECT_MODUS) != 0;
	}

	public void senderloeschen(int kanalIndex, int senderIndex) {
		// Only sender slots 0 to 9 are accepted; the sender is marked absent rather than removed
		// from the array.
		if( senderIndex<0 )return;
		if( senderIndex>9)return;
		leistendaten.kanaele[kanalIndex].sender[senderIndex].senderIstDa(false);
	}
	public String getFirmware() {
		// Each production-data getter parses the same Leiste production data with its own
		// AlreProtokoll extractor.
		return AlreProtokoll.firmwareAusHardwareIDInfo(leistendaten.getProduktionsdaten());
	}
	public String getHerstelldatum() {
		return AlreProtokoll.herstelldatumAusHardwareIDInfo(leistendaten.getProduktionsdaten());
	}
	public String getArtikelnummer() {
		return AlreProtokoll.artikelnummerAusHardwareIDInfo(leistendaten.getProduktionsdaten());
	}
	public String getFunkmodulArtikelnummer() { return AlreProtokoll.funkmodul_artikelnummerAusHardwareIDInfo(leistendaten.getProduktionsdaten()); }
	public String getFunkmodulSoftware() { return AlreProtokoll.funkmodul_SoftwareAusHardwareIDInfo(leistendaten.getProduktionsdaten()); }
	public void neueFirmwareversionInfo(String update) {
		// A null update leaves the stored firmware string unchanged.
		if( update != null) {
		leistendaten.setFirmwareString(update);
		}
	}
	public boolean istRaumImRegelbetrieb(int kanal) {
			// Releases matter only when the system can both heat and cool; e.g. with heating given
			// by hardware and heizFreigabe false the room is not in regular operation, otherwise
			// the result is true.
			if( leistendaten.kannAnlageHeizen() && leistendaten.kannAnlageKuehlen()) { // Wenn die Anlage das Heizen/Kühlen steuert
					if(leistendaten.gibtEineHardwareHeizenVor() || leistendaten.istManuellHeizen() ) // Wenn Heizen vorgegeben ist
					{
						if(! leistendaten.kanaele[kanal].heizFreigabe ) return false; // und von kanal nicht freigegeben
					}
					if( leistendaten.gibtEineHardwareKuehlenVor() || leistendaten.istManuellKuehlen() ) // Wenn Kühlen vorgegeben ist
					{
						if(! leistendaten.kanaele[kanal].kuehlFreigabe ) return false; // und von kanal nicht freigegeben
					}
			}
			return true;
	}

	@Override
	public boolean isWindowOpened(int kanalIndex) {
			// Returns the channel flag that updateOpenedWindowsStatus set during initService.
			return leistendaten.kanaele[kanalIndex].isFensterOffen();
	}
	/**
	 * Scans the channel's contact slots up to AlreProtokoll.MAX_FENSTERKONTAKT_PRO_KANAL, draws a
	 * random open state for each valid contact, and gives each closed one a
	 * minSeitLetztemTelegramm of 241 or 239 at random; it returns the channel object.
	 */
	@NonNull
	private LeistenKanalDaten updateOpenedWindowsStatus(int kanalIndex) {
			Random rnd = new Random();
			KontaktSensor sensorWithValidData = null;
			int sensorsWithDataCount = 0;
			int sensorsWithOpenedWindow = 0;

			LeistenKanalDaten aktuellesKanalObjekt = leistendaten.kanaele[kanalIndex];
			int anzahl = aktuellesKanalObjekt.getNumOfWindowContacts();

			// With no window contacts the scan is skipped and only the check below runs.
			if( anzahl > 0) {
				for (int kontaktZaehler = 0; kontaktZaehler < AlreProtokoll.MAX_FENSTERKONTAKT_PRO_KANAL; kontaktZaehler++) {
					KontaktSensor sensor = aktuellesKanalObjekt.fensterKontakte[kontaktZaehler];
					if( sensor.isValid() )
					{
						sensorsWithDataCount++;
						sensorWithValidData = sensor;
						sensor.fensterOffen = rnd.nextBoolean();
						if( sensor.isFensterOffen() ) {
							sensorsWithOpenedWindow++;
							// One open contact is enough to flag the channel open; this method
							// never resets the flag to false.
							aktuellesKanalObjekt.fensterOffen = true;
						}
						else
						{
							if( rnd.nextBoolean() ) {
								sensor.minSeitLetztemTelegramm = 241;
							}
							else
							{
								sensor.minSeitLetztemTelegramm = 239;
							}
						}
						// Stops once the expected number of valid contacts is reached, e.g. two
						// contacts in slots 0 and 3 end the scan at slot 3.
						if( sensorsWithDataCount >= anzahl) break;
					}
				}
			}
			// If the channel was already flagged open but no contact drew open, the last valid
			// contact is forced open so channel and contacts agree.
			if( aktuellesKanalObjekt.isFensterOffen() && ((sensorsWithOpenedWindow) < 1) ) {
				if( sensorWithValidData != null ) sensorWithValidData.fensterOffen = true;
			}
			return aktuellesKanalObjekt;
	}

	/**
	 * These teach-in, delete and cancel commands have empty bodies in demo mode.
	 */
	@Override
	public void ablernenEmpfaenger(int i) {

	}

	@Override
	public void ablernenSender(int i) {

	}

	@Override
	public void alleSenderLoeschen(int i, int i2) {

	}

	@Override
	public void allesAbbrechen() {

	}
	public void allesAbbrechen(int i) {

	}
	public void anlernenEmpfaenger(int i) {

	}
	public void anlernen() {

	}
	public void anlernenEmpfaenger() {

	}
	@Override
	public void anlernenSender(int i) {

	}
	public void servernameZuweisen(String servername) {

	}
	public void spracheInformation(int sprache) {

	}
	public void wasIstStatus() {

	}
	public void senderStatusHolen() {

	}
	public void senderloeschen() {

	}
	public void partyEinstellen(String s) {

	}
	@Override
	public void anlernhinweiseHierAnzeigen(final GatewayInterface.anlernhinweiseInterface ziel) {

	}
	public String[] getIP() {
		// No address exists in demo mode, so callers get null.
		return null;
	}
	public void setIP(String ip) {

	}
	public void urlaubEinstellen(String extControlInfoUrlaub) {

	}
	public void updatepruefintervall(String info) {

	}
	public void geraeteInfo(String version, String id) {

	}
	public void freigaben( String kuehlen, String heizen) {

	}
	public void leuchtendeLEDs(byte aktuelleKombiLeds, byte befehlKombiLeds) {

	}

	@Override
	public void werkseintellungen() {

	}

	@Override
	public void zeitUebertragen(Time zeitinfo ) {

	}
	@Override
	public void getKanalInfo() {

	}

	@Override
	public void schreibfreigabeAnfragen() {

	}

	@Override
	public void partyUrlaubDatenHolen() {}

	@Override
	public void refreshTagesprogramm(int kanalIndex) {}

	@Override
	public void fetchTime() {}

	@Override
	public boolean wirdKanalBenutzt(int kanalIndex) {
		// Channels below 6 count as used.
		return kanalIndex < demoRaumAnzahl;
	}

	@Override
    public int anzeigeIndexZuKanalnummer(int kanalIndex) {
			// Display index and channel number are the same; indices of 6 and above map to -1,
			// while kanalNummerZuAnzeigeIndex passes any value through.
			if(kanalIndex>=demoRaumAnzahl) return -1;
			return kanalIndex;
    }
    @Override
    public int kanalNummerZuAnzeigeIndex(int kanalIndex) {
			return kanalIndex;
    }

	/**
	 * Fixed answers: no duty cycle block, no dew point, write permission always granted and a duty
	 * cycle of 0.
	 */
	@Override
	public boolean isDutyCycleBlock() {return false;}

	@Override
	public boolean istTaupunktErreichtKanal(int kanalIndex) { return false; }

	@Override
	public boolean hatSchreibfreigabe() {
    return true;
    }

	@Override
	public int getDutyCycle() {
		return 0;
	}

	/**
	 * Setpoints are always reported as adjustable.
	 */
	@Override	public boolean istSollwertEinstellbarAnKanal(int kanalIndex) { return true; }
	@Override	public boolean istKHSollEinstellbarAnKanal(int kanalIndex) {
			return true;
	}

	@Override
	public void ignoreSollwert(final int kanalIndex) {}
	@Override
	public void ignoriereECOundAusHardware() {}
	@Override
	public void setControlAtOpenedWindowContact(int kanalIndex, boolean controlAtOpenedWindowContact) {}

	@Override
	public void useSollwert(int kanalIndex) {}

	@Override
	public void beachteECOundAusHardware() {
	}

	/**
	 * The system capability setters do nothing, so kannAnlageHeizen and kannAnlageKuehlen keep the
	 * values from the model.
	 */
	public void setzeAnlageKannHeizen() {
	}

	@Override
	public void setzeAnlageKannHeizenKuehlen() {
	}

	public void setzeAnlageKannKuehlen() {
	}

	public void setzeAnlageKannNichtHeizen() {
	}

	public void setzeAnlageKannNichtKuehlen() {
	}

	@Override
	public void setzeAnlageKannNurHeizen() {
	}

	@Override
	public void setzeAnlageKannNurKuehlen() {
	}

	@Override
	public void setzeAnlageManuellHeizen() {
	}

	@Override
	public void setzeAnlageManuellKuehlen() {
	}

	/**
	 * Each of these three setters writes one delta field of the channel, the same fields
	 * setzeSollwertDifferenzen sets together.
	 */
	@Override
	public void setzeSollwertDifferenzenECOheizen(int kanalIndex, int differenzInZehntelGrad) {
		leistendaten.kanaele[kanalIndex].heizenECODelta = differenzInZehntelGrad;
	}

	@Override
	public void setzeSollwertDifferenzenECOkuehlen(int kanalIndex, int differenzInZehntelGrad) {
		leistendaten.kanaele[kanalIndex].kuehlenECODelta = differenzInZehntelGrad;
	}

	@Override
	public void setzeSollwertDifferenzenKKuehlen(int kanalIndex, int differenzInZehntelGrad) {
		leistendaten.kanaele[kanalIndex].kuehlenKomfortDelta = differenzInZehntelGrad;
	}

	/**
	 * Does nothing; senderloeschen(int, int) is the method that marks a sender absent.
	 */
	@Override
    public void deleteSender(int kanalNummer, int senderPosition, int senderTyp) {
    }
}
