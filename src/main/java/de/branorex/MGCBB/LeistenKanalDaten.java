/*
 * Keeps the state of one numbered channel: mode bits, actual and set values, heating and cooling
 * setpoints, a set of sender slots, a set of window contacts and a 14-entry weekly program. A
 * channel starts either empty from its number or from a hex channel string decoded through
 * AlreProtokoll. updateMitString later decodes a new string into a temporary instance and copies
 * its fields across, keeping the existing SenderDaten and KontaktSensor objects. Other messages
 * arrive separately: neueKanalDaten brings setpoints and flags, updateSenderStatus and
 * updateFensterkontaktStatus bring per-slot data filtered by channel number, and
 * neuesTagesProgramm brings day lines. The query methods combine mode bits with the hardware
 * flags.
 */
package de.branorex.MGCBB;

public class LeistenKanalDaten
{
    /**
     * Bit set built from the *_MODUS constants below, and several can be set at once: 0x22 is
     * party plus automatic. The string constructor never leaves it 0.
     */
    protected byte kanalModus;

    /**
     * A mode byte holding only this bit gives "undefiniert" in modusZuString and is left unchanged
     * by modusSchritt.
     */
    public static final byte ERRORCONNECT_MODUS = (byte) 64;  /// Kommunikation abgebrochen!
    public static final byte PARTY_MODUS = (byte) 32;
    public static final byte URLAUB_MODUS = (byte) 16;
    public static final byte ECO_MODUS = (byte) 8;            /// eco Temperatur
    public static final byte KOMFORT_MODUS = (byte) 4;        /// Komfort Temperatur
    public static final byte AUTOMATIK_MODUS = (byte) 2;      /// Wochenprogramm gesteuert
    public static final byte AUS_MODUS = (byte) 1;            /// Heizung aus

    protected String name;
    /**
     * Bit k marks window contact k as assigned, so 0x05 means contacts 0 and 2.
     */
    protected int belegungFensterkontakte;
    protected boolean fensterOffen;
    protected boolean fensterECOoderAus;
    /**
     * Only current right after updateNumOfOpenedWindowContacts; the public getter recomputes it
     * first.
     */
    private short numOfOpenWindowContacts = 0; // number of opened window contacts

    protected boolean hardwareAUS;
    protected boolean hardwareECO;
    protected boolean ignoreHardwareSoll;  /// Wenn des BIt gesetzt ist, gibt es keine Reaktion auf Schalter an Typ 3 Sendern oder Displays an Typ 2 Sendern
    protected boolean internerFehler;
    protected boolean istKuehlen;
    protected boolean heizFreigabe;
    protected boolean kuehlFreigabe;
    protected boolean taupunkt;

    protected int gruppenZugehoerigkeit;
    protected int heizenKomfortSollwert;                         /// in Zehntelgrad Celsius
    protected int heizenECODelta;                        /// in Zehntelgrad Celsius
    protected int kuehlenKomfortDelta;                        /// in Zehntelgrad Celsius
    protected int kuehlenECODelta;                            /// in Zehntelgrad Celsius
    /**
     * Slot 0 is the typ2/typ3 sender, slot 1 the typ4 sender, slot 2 the typ300 sender, and slots
     * 3 to 9 follow belegungTyp1.
     */
    protected SenderDaten[] sender;
    protected KontaktSensor[] fensterKontakte;
    protected int kanalnummer;
    protected int istwert;
    protected int sollwert;
    /**
     * Bits 0 to 6 map to sender slots 3 to 9, so 0x05 marks slots 3 and 5 as present.
     */
    protected int belegungTyp1;
    protected int fehlerzaehler;
    protected boolean anlernenAktiv;
    protected boolean sendetAnlernen;
    protected boolean ablernenAktiv;
    protected boolean sendetAblernen;
    protected boolean typ2;
    protected boolean typ3;
    protected boolean typ3schalter;
    protected boolean typ300;
    protected boolean typ4;
    protected boolean typ4eco;
    protected boolean battLow;
    protected boolean relaiszustand;

    /**
     * Null until the first neuesTagesProgramm call; getTagesprogramm returns "Fehler" while it is
     * null.
     */
    protected String[] wochenprogramm;
    /**
     * Last raw channel string, compared by updateMitString to skip unchanged data. It is "leer"
     * after the number-only constructor.
     */
    protected String kanalString;


    public LeistenKanalDaten( int kanalnummer )
    {

        // The loop below fills indices 0 to 9, so both array lengths must be at least 10.
        sender = new SenderDaten[AlreProtokoll.maxSenderProKanal];
        fensterKontakte = new KontaktSensor[AlreProtokoll.MAX_FENSTERKONTAKT_PRO_KANAL];

        for (int count = 0; count < 10; count++)
        {

            int senderTyp = 0;

            // The types are fixed here; slot 0 is type 2 because no typ3 flag is known yet.
            if( count==0 ) senderTyp=2;
            if( count==1 ) senderTyp=0x04;
            if( count==2 ) senderTyp=0x12C;
            if( count>2 ) senderTyp=0x01;


            sender[count] = new SenderDaten(SenderDaten.ungueltigerSender, senderTyp);
            fensterKontakte[count] = new KontaktSensor();

            // belegungFensterkontakte still has its default 0 in this constructor, so no contact
            // is marked as found.
            if( (belegungFensterkontakte & (1<<count)) != 0 )
            {
                fensterKontakte[count].foundSensor();
            }
        }


        kanalString = "leer";
        this.kanalnummer = kanalnummer;
    }

    public LeistenKanalDaten(String kanaldaten)
    {
        kanalString = kanaldaten;
        kanalnummer = AlreProtokoll.kanalnummerAusString(kanaldaten);
        istwert = AlreProtokoll.istwertAusKanaldaten(kanaldaten);
        sollwert = AlreProtokoll.sollwertAusKanaldaten(kanaldaten);


        String hString = AlreProtokoll.senderInfoAusKanaldaten(kanaldaten);
        belegungTyp1 = AlreProtokoll.senderBelegungAusKanaldaten(kanaldaten);
        belegungFensterkontakte = AlreProtokoll.fensterKontaktBelegungAusKanaldaten(kanaldaten);
        fensterECOoderAus = AlreProtokoll.fensterKontaktECOoderAusAusKanaldaten(kanaldaten);
        fensterOffen = AlreProtokoll.fensterGeoeffnetAusKanaldaten(kanaldaten);
        String kModus = AlreProtokoll.modusStringAusKanaldaten(kanaldaten);
        String x32_Info = AlreProtokoll.x32_InfoAusKanaldaten(kanaldaten);

        // hString is two hex digits. The bits are 0x01 typ2, 0x02 typ3, 0x04 typ3schalter, 0x08
        // relaiszustand, 0x10 typ300, 0x20 typ4, 0x40 typ4eco and 0x80 battLow. For example,
        // "a3" gives typ2, typ3, typ4 and battLow. A non-hex string throws NumberFormatException.
        byte zielByte = (byte) Integer.parseInt(hString,16);
        typ2 = ( zielByte & 0x01)!=0;
        typ3 = ( zielByte & 0x02)!=0;
        typ3schalter = ( zielByte & 0x04)!=0;
        relaiszustand = ( zielByte & 0x08)!=0;
        typ300 = ( zielByte & 0x10)!=0;
        typ4 = ( zielByte & 0x20)!=0;
        typ4eco = ( zielByte & 0x40)!=0;
        battLow = ( zielByte & 0x80)!=0;

        sender = new SenderDaten[AlreProtokoll.maxSenderProKanal];
        fensterKontakte = new KontaktSensor[AlreProtokoll.MAX_FENSTERKONTAKT_PRO_KANAL];

        for (int count = 0; count < 10; count++)
        {

            int senderTyp = 0;

            // Slot 0 takes type 0x03 when the typ3 bit is set and 0x02 otherwise, so "02" gives
            // 0x03 and "01" gives 0x02.
            if( count==0 ) senderTyp = typ3 ? 0x03 : 0x02;
            if( count==1 ) senderTyp=0x04;
            if( count==2 ) senderTyp=0x12C;

            if( count>2 ) senderTyp=0x01;

            sender[count] = new SenderDaten(SenderDaten.ungueltigerSender, senderTyp);
            fensterKontakte[count] = new KontaktSensor();

            if( (belegungFensterkontakte & (1<<count)) != 0 )
            {
                fensterKontakte[count].foundSensor();
            }
        }

        // Presence of the first three slots comes from the type bits just decoded, so this must
        // run after the hString parse.
        sender[0].senderIstDa( typ2 || typ3 );
        sender[1].senderIstDa( typ4 );
        sender[2].senderIstDa( typ300 );

        // Example: belegungTyp1 0x05 sets slots 3 and 5 present and slots 4 and 6 to 9 absent.
        for(int count = 0; count<7; count++ )
        {
            if( (belegungTyp1 & (1<<count)) != 0 )
            {
                sender[count+3].senderIstDa(true);
            } else {
                sender[count+3].senderIstDa(false);
            }

        }

        // parse_x32_Info has not run yet, so internerFehler is still false here. Slot 2 gets the
        // parsed value after it below.
        sender[2].fuehlerFehlerBeimFTRCUd(internerFehler);

        // Two hex digits are expected; the byte cast keeps the low 8 bits, so "22" gives party
        // plus automatic.
        kanalModus = (byte) Integer.parseInt(kModus,16);

        /// Hier kann kein Modus gesetzt sein.
        if(kanalModus==0)
        {
            kanalModus |= AUS_MODUS;
        }

        // Must run before the second fuehlerFehlerBeimFTRCUd call, which hands the parsed
        // internerFehler to slot 2.
        parse_x32_Info(x32_Info);
        sender[2].fuehlerFehlerBeimFTRCUd(internerFehler);

    }

    /**
     * Reads at least four hex characters: the first two are the flag byte and the next two the
     * group. Example: "8503" gives 0x85, which sets heizFreigabe, ignoreHardwareSoll and
     * istKuehlen, and group 3. A shorter string throws StringIndexOutOfBoundsException and non-hex
     * throws NumberFormatException.
     */
    private void parse_x32_Info(String daten)
    {
        int highByte = Integer.parseInt(daten.substring(0,2),16);
        heizFreigabe = (highByte & 0x01)!=0;
        kuehlFreigabe = (highByte & 0x02)!=0;
        ignoreHardwareSoll = (highByte & 0x04)!=0;
        internerFehler = (highByte & 0x08)!=0;
        taupunkt = (highByte & 0x10)!=0;
        hardwareECO = (highByte & 0x20)!=0;
        hardwareAUS = (highByte & 0x40)!=0;
        istKuehlen = (highByte & 0x80)!=0;

        gruppenZugehoerigkeit = Integer.parseInt(daten.substring(2,4),16);
    }

    /**
     * Rebuilds the flag byte with the same bit layout that parse_x32_Info reads, so the result
     * lies in 0 to 255.
     */
    private int kanalDatenZuInt()
    {
        int kanalDaten = 0;
        kanalDaten |= heizFreigabe ? 0x01 : 0x00;
        kanalDaten |= kuehlFreigabe ? 0x02 : 0x00;
        kanalDaten |= ignoreHardwareSoll ? 0x04 : 0x00;
        kanalDaten |= internerFehler ? 0x08 : 0x00;
        kanalDaten |= taupunkt ? 0x010 : 0x00;
        kanalDaten |= hardwareECO ? 0x020 : 0x00;
        kanalDaten |= hardwareAUS ? 0x040 : 0x00;
        kanalDaten |= istKuehlen ? 0x80 : 0x00;

        return kanalDaten;
    }

    /// Gibt die Kanaldaten als String zurück, mit gesetztem ignore Sollwert Bit.
    public String ignoreSollwertString()
    {
        // Bit 0x04 is forced on whatever ignoreHardwareSoll holds. Example: only heizFreigabe set
        // with group 3 gives "0503"; useSollwertString gives "0103" for the same state.
        int kDaten = kanalDatenZuInt();
        String rString = "";
        rString += String.format("%02x", kDaten | 0x04 );


        rString += String.format("%02x",gruppenZugehoerigkeit );
        return rString;
    }

    /**
     * Same four lowercase hex digits as ignoreSollwertString, but with bit 0x04 cleared.
     */
    public String useSollwertString()
    {
        int kDaten = kanalDatenZuInt();
        String rString = "";
        rString += String.format("%02x", kDaten & ~0x04 );
        rString += String.format("%02x",gruppenZugehoerigkeit );
        return rString;
    }



    /**
     * Reads a different message layout than the channel string: the four setpoints plus the flag
     * and group block. Sender slots and mode are left untouched.
     */
    public void neueKanalDaten(String kanalDaten)
    {
        heizenKomfortSollwert = AlreProtokoll.komfortHeizenAusKanalInfo(kanalDaten);
        heizenECODelta = AlreProtokoll.ecoHeizenAusKanalInfo(kanalDaten);
        kuehlenKomfortDelta = AlreProtokoll.komfortKuehlenAusKanalInfo(kanalDaten);
        kuehlenECODelta = AlreProtokoll.ecoKuehlenAusKanalInfo(kanalDaten);

        String hString = AlreProtokoll.x32_InfoAusKanalInfo(kanalDaten);
        parse_x32_Info(hString);
    }

    /**
     * Returns true only when the string differed and was applied. Parsing happens in a temporary
     * instance first, so a string that fails to parse throws before any field here changes.
     */
    public boolean updateMitString( String kanalString )
    {
        // Note that the number-only constructor stores "leer", so passing "leer" then returns
        // false.
        if( this.kanalString.equals(kanalString) ) return false;

        LeistenKanalDaten daten = new LeistenKanalDaten(kanalString);

        this.kanalString = daten.kanalString;

        istwert = daten.istwert;
        sollwert = daten.sollwert;

        typ2 = daten.typ2;
        typ3 = daten.typ3;
        typ3schalter = daten.typ3schalter;
        typ300 = daten.typ300;
        typ4 = daten.typ4;
        typ4eco = daten.typ4eco;

        battLow = daten.battLow;
        relaiszustand = daten.relaiszustand;
        // Slot 0 keeps its object, so its type is switched through mitSchalter rather than rebuilt
        // as the constructor does.
        sender[0].mitSchalter(typ3);

        // Only presence and validity are copied, so per-slot data already held by the existing
        // SenderDaten and KontaktSensor objects stays. Name, weekly program, setpoints and
        // learning flags are not in the string and are kept.
        for (int count = 0; count <10; count++ )
        {
            sender[count].senderIstDa( daten.sender[count].istGueltig() );
            if( daten.fensterKontakte[count].isValid() )
            {
                fensterKontakte[count].foundSensor();
            } else {
                fensterKontakte[count].removedSensor();
            }

        }

        belegungTyp1 = daten.belegungTyp1;
        belegungFensterkontakte = daten.belegungFensterkontakte;
        fensterECOoderAus = daten.fensterECOoderAus;
        fensterOffen = daten.fensterOffen;

        kanalModus = daten.kanalModus;

        heizFreigabe = daten.heizFreigabe;
        kuehlFreigabe = daten.kuehlFreigabe;
        taupunkt = daten.taupunkt;
        hardwareECO = daten.hardwareECO;
        hardwareAUS = daten.hardwareAUS;
        ignoreHardwareSoll = daten.ignoreHardwareSoll;
        internerFehler = daten.internerFehler;
        sender[2].fuehlerFehlerBeimFTRCUd(internerFehler);
        istKuehlen = daten.istKuehlen;

        gruppenZugehoerigkeit = daten.gruppenZugehoerigkeit;

        kanalnummer = daten.kanalnummer;



        return true;
    }

    public int istwert()
    {
        return istwert;
    }
    public void setHeizenKomfortSollwert(int wert)
    {
        heizenKomfortSollwert = wert;
    }
    public void setHeizenECODelta(int wert)
    {
        heizenECODelta = wert;
    }
    public void setKuehlenKomfortDelta(int wert)
    {
        kuehlenKomfortDelta = wert;
    }
    public void setKuehlenECODelta(int wert)
    {
        kuehlenECODelta = wert;
    }
    public void setSollwert(int wert)
    {
        sollwert = wert;
    }

    public boolean istHeizenErlaubt()
    {
        return heizFreigabe;
    }
    public boolean istKuehlenErlaubt()
    {
        return kuehlFreigabe;
    }

    /**
     * The first matching bit wins in the order Aus, Party, Urlaub, Auto, ECO, Komfort, so 0x22
     * gives the Party label. Labels come from Startbildschirm.appContext, which must be set before
     * this is called.
     */
    public static String modusZuString( byte modus )
    {
        if( (modus & AUS_MODUS) != 0 ) return Startbildschirm.appContext.getString(R.string.Aus);
        if( (modus & PARTY_MODUS) != 0 ) return Startbildschirm.appContext.getString(R.string.Party);
        if( (modus & URLAUB_MODUS) != 0 ) return Startbildschirm.appContext.getString(R.string.Urlaub);
        if( (modus & AUTOMATIK_MODUS) != 0 ) return Startbildschirm.appContext.getString(R.string.Auto);
        if( (modus & ECO_MODUS) != 0 ) return Startbildschirm.appContext.getString(R.string.ECO);
        if( (modus & KOMFORT_MODUS) != 0 ) return Startbildschirm.appContext.getString(R.string.Komfort);
        return "undefiniert";
    }

    public byte modus()
    {
        return kanalModus;
    }
    /**
     * Steps the mode once and returns the new byte. Urlaub is cleared first, then Party; otherwise
     * it cycles Auto to Komfort to ECO to Aus to Auto. Example: 0x02 becomes 0x04. With 0x12
     * (Urlaub plus Auto) one step only clears Urlaub and returns 0x02. Bits outside these, such as
     * ERRORCONNECT, are kept.
     */
    public byte modusSchritt()
    {
        if( (kanalModus & URLAUB_MODUS) != 0 )
        {
            kanalModus &= ~URLAUB_MODUS;
            return kanalModus;
        }

        if( (kanalModus & PARTY_MODUS) != 0 )
        {
            kanalModus &= ~PARTY_MODUS;
            return kanalModus;
        }

        if( (kanalModus & AUTOMATIK_MODUS) != 0 )
        {
            kanalModus &= ~AUTOMATIK_MODUS;
            kanalModus &= ~AUS_MODUS;
            kanalModus &= ~ECO_MODUS;
            kanalModus |= KOMFORT_MODUS;
            return kanalModus;
        }

        if( (kanalModus & KOMFORT_MODUS) != 0 )
        {
            kanalModus &= ~AUTOMATIK_MODUS;
            kanalModus &= ~AUS_MODUS;
            kanalModus |= ECO_MODUS;
            kanalModus &= ~KOMFORT_MODUS;
            return kanalModus;
        }

        if( (kanalModus & ECO_MODUS) != 0 )
        {
            kanalModus &= ~AUTOMATIK_MODUS;
            kanalModus |= AUS_MODUS;
            kanalModus &= ~ECO_MODUS;
            kanalModus &= ~KOMFORT_MODUS;
            return kanalModus;
        }

        if( (kanalModus & AUS_MODUS) != 0 )
        {
            kanalModus |= AUTOMATIK_MODUS;
            kanalModus &= ~AUS_MODUS;
            kanalModus &= ~ECO_MODUS;
            kanalModus &= ~KOMFORT_MODUS;
            return kanalModus;
        }

        return kanalModus;
    }
    public int sollwert()
    {
        return sollwert;
    }
    public String name()
    {
        return name;
    }
    public int sollKH()
    {
        return heizenKomfortSollwert;
    }
    public int sollEH()
    {
        return heizenECODelta;
    }
    public int sollKK()
    {
        return kuehlenKomfortDelta;
    }
    public int sollEK()
    {
        return kuehlenECODelta;
    }
    public boolean istParty()
    {
        return ((kanalModus & PARTY_MODUS) != 0);
    }
    /**
     * The hardware flag counts too, so this can be true while the mode byte shows no Aus bit.
     */
    public boolean istAusModus()
    {
        return ((kanalModus & AUS_MODUS) != 0) || hardwareAUS;
    }
    public boolean istUrlaub()
    {
        return ((kanalModus & URLAUB_MODUS) != 0);
    }
    public boolean istAutoModus() { return ((kanalModus & AUTOMATIK_MODUS) != 0); }
    /**
     * As with istAusModus, hardwareECO alone makes this true.
     */
    public boolean istECOModus()
    {
        return (((kanalModus & ECO_MODUS) != 0) || hardwareECO);
    }
    public boolean heizenOderKuehlen()
    {
        return istKuehlen;
    }
    public boolean istTaupunktErreicht()
    {
        return taupunkt;
    }
    /**
     * Empty only when no type bit is set and belegungTyp1 is 0 or less.
     */
    public boolean istKanalLeer()
    {
        if( typ2) return false;
        if( typ3) return false;
        if( typ300) return false;
        if( typ3schalter) return false;
        if( typ4) return false;
        if( typ4eco) return false;

        return belegungTyp1 <= 0;
    }
    /**
     * Unlike istKanalLeer, typ4 and typ4eco alone do not count here, so a channel with only those
     * is neither empty nor ready.
     */
    public boolean istKanalBetriebsbereit()
    {
        if( typ2 ) return true;
        if( typ3 ) return true;
        if( typ300 ) return true;
        if( typ3schalter ) return true;

        return belegungTyp1 > 0;
    }
    public void versteckeUngenutzt()
    {

    }



    /**
     * Slots 0 to 6 hold the heating days and 7 to 13 the cooling days. A tag of 7 to 13 is stored
     * directly, whatever kuehlen says. Only lines of exactly 24 characters without
     * "Fehler" are kept; others are dropped silently. A negative tag throws
     * ArrayIndexOutOfBoundsException.
     */
    public void neuesTagesProgramm( String kompletteZeile, int tag, boolean kuehlen )
    {
        if( wochenprogramm == null )
        {
            wochenprogramm = new String[14];
        }

        // Tags above 13 are ignored without an error.
        if( tag > 13 ) return;


        if( tag > 6 && !kompletteZeile.matches(".*Fehler.*") && kompletteZeile.length() == 24)
        {

            wochenprogramm[tag] = kompletteZeile;
            return;
        }

        if( tag < 7 && !kompletteZeile.matches(".*Fehler.*") && kompletteZeile.length() == 24)
        {

            // Example: tag 3 with kuehlen stores the line in slot 10, and without kuehlen in slot
            // 3.
            wochenprogramm[kuehlen ? tag+7 : tag ] = kompletteZeile;
            return;
        }


    }

    public void updateName(String name)
    {
        this.name = name;
    }

    /**
     * Returns null for a day that was never stored. Returns "Fehler" when nothing is stored yet,
     * when tag is over 13, or when tag is 7 to 13 with kuehlen set.
     */
    public String getTagesprogramm( int tag, boolean kuehlen )
    {
        if( wochenprogramm == null ) return "Fehler";
        if( tag > 13 ) return "Fehler";
        if( tag > 6 )
        {
            if (kuehlen) return "Fehler";
            return wochenprogramm[tag];
        }
        // Mirrors the storing rule: tag 3 with kuehlen reads slot 10.
        if( tag < 7 ) return wochenprogramm[kuehlen ? tag+7 : tag];
        return "Fehler";
    }

    public void setzeAnlernZustand( boolean zustand ) { anlernenAktiv = zustand; }
    public void setzeAblernZustand( boolean zustand ) { ablernenAktiv = zustand; }
    public void setzeSendetAnlernen( boolean zustand ) { sendetAnlernen = zustand; }
    public void setzeSendetAblernen( boolean zustand ) { sendetAblernen = zustand; }
    public boolean relaisZustand() { return relaiszustand; }

    /**
     * hardwareAUS is checked before hardwareECO, so with both set only the Aus label followed by
     * the Extern label in parentheses is returned. Returns "" when neither is set.
     */
    public String extControlInfo()
    {
        if( hardwareAUS ) return Startbildschirm.appContext.getString(R.string.Aus) + " ("+
                Startbildschirm.appContext.getString(R.string.Extern)+")";
        if( hardwareECO ) return Startbildschirm.appContext.getString(R.string.ECO) + " ("+
                Startbildschirm.appContext.getString(R.string.Extern)+")";
        return "";
    }

    /**
     * The order matters: hardware Aus, Aus mode and Urlaub mode block editing even when
     * ignoreHardwareSoll is set, and only after them does ignoreHardwareSoll override the sender
     * types.
     */
    public boolean istSollwertEinstellbar()
    {
        if( hardwareAUS ) return false;
        if( (kanalModus & AUS_MODUS) != 0) return false;
        if( (kanalModus & URLAUB_MODUS) != 0) return false;
        if( ignoreHardwareSoll ) return true;

        /// Solldaten, die sich nur vom Sender einstellen lassen:
        if( typ3 ) return false;
        if( typ2 ) return false;
        if( typ3schalter ) return false;

        return true;
    }

    /**
     * Unlike istSollwertEinstellbar, the mode and hardware Aus are not checked here.
     */
    public boolean istKHSollEinstellbar()
    {
        if( ignoreHardwareSoll ) return true;
        /// Solldaten, die sich nur vom Sender einstellen lassen:
        if( typ3 ) return false;
        if( typ2 ) return false;
        if( typ3schalter ) return false;

        return true;
    }

    /**
     * Returns without change when the check fails or the string names another channel, so one
     * message can be offered to every channel.
     */
    public void updateSenderStatus(String aSenderData)
    {
        if( !AlreProtokoll.checkSenderdaten(aSenderData) ) return;
        if( AlreProtokoll.kanalnummerAusString(aSenderData) != kanalnummer ) return;

        aSenderData = AlreProtokoll.nurDaten(aSenderData);

        // Each slot gets its own part of the stripped data, picked by slot index.
        for (int count = 0; count < AlreProtokoll.maxSenderProKanal; count++)
        {
            sender[count].senderUpdate(AlreProtokoll.senderDaten(aSenderData, count));
        }
    }

    /**
     * Same filtering as updateSenderStatus, applied per window contact slot.
     */
    public void updateFensterkontaktStatus( String aFensterkontaktData )
    {
        if( !AlreProtokoll.checkFensterkontaktdaten(aFensterkontaktData) ) return;
        if( AlreProtokoll.kanalnummerAusString(aFensterkontaktData) != kanalnummer ) return;

        aFensterkontaktData = AlreProtokoll.nurDaten(aFensterkontaktData);

        for (int count = 0; count < AlreProtokoll.MAX_FENSTERKONTAKT_PRO_KANAL; count++)
        {
            fensterKontakte[count].updateData(AlreProtokoll.fensterkontaktDaten(aFensterkontaktData, count));
        }
    }

    /**
     * Counts only contacts that are valid and report an open window, so an unassigned contact
     * never adds to the count.
     */
    protected void updateNumOfOpenedWindowContacts()
    {
        numOfOpenWindowContacts = 0;

        if (fensterKontakte != null)
        {
            for (int i = 0; i < fensterKontakte.length; i++)
            {
                KontaktSensor fk = fensterKontakte[i];

                if( fk.isValid() )
                {
                    numOfOpenWindowContacts += fk.isFensterOffen() ? 1 : 0;
                }
            }
        }
    }

    public short getNumOfOpenedWindowContacts()
    {
        updateNumOfOpenedWindowContacts();

        return this.numOfOpenWindowContacts;
    }

    /**
     * Counts slots whose last RSSI is not 0, not the slots flagged as present.
     */
    public int anzahlSenderAnKanal()
    {
        if( sender == null ) return 0;

        int anzahl = 0;

        for (int k=0; k<AlreProtokoll.maxSenderProKanal; k++)
        {
            if( !(sender[k].getLastRSSI() == 0))
            {
                anzahl++;
            }
        }

        return anzahl;
    }

    /**
     * Counts set bits of the assignment mask rather than the KontaktSensor states, so 0x0B gives
     * 3.
     */
    public int getNumOfWindowContacts()
    {
        int numOf = 0;
        for (int k=0; k<AlreProtokoll.MAX_FENSTERKONTAKT_PRO_KANAL; k++)
        {
            // Bitmaske der belegten Fensterkontakte
            if( (belegungFensterkontakte & (1<<k)) != 0 )
            {
                numOf++;
            }
        }

        return numOf;
    }

    public boolean isFensterOffen()
    {
        return this.fensterOffen;
    }

    public boolean isEcoControlOnAtOpenContact()
    {
        return this.fensterECOoderAus;
    }

    /**
     * Sets the flag to the given value, true or false.
     */
    protected void resetEcoControlOnAtOpenContact(boolean enableEcoControl)
    {
        this.fensterECOoderAus = enableEcoControl;
    }
}
