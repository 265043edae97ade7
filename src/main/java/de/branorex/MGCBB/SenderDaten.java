/*
 * Holds the state of one sender, decoded from a hex string of at least ten characters. setData
 * splits that string into a status byte, an RSSI value and the minutes since the last telegram,
 * then maps the status bits to flags. Sender type 300 takes its battery flag from
 * fuehlerFehlerBeimFTRCUd rather than from the status bit. mitSchalter switches only between types
 * 2 and 3.
 */
package de.branorex.MGCBB;

public class SenderDaten {
    /**
     * Masks within the first status byte.
     */
    private static final int BatterieBit = 0x01;
    private static final int AnlernBit = 0x20;
    private static final int VerbindungsBit = 0x80;

    public static final String ungueltigerSender = "0000000000";
    protected String letzteDaten;


    protected int sendertyp;
    protected int RSSIWert;

    protected int minSeitLetztemTelegramm;
    /**
     * setData never changes this; only senderIstDa does.
     */
    protected boolean istVorhanden = false;


    protected boolean sendetAnlernTelegramme = false;

    protected boolean sendetBatterieLeerstand = false;

    protected boolean verbindungsverlust = false;

    public SenderDaten() {
        // -1 marks that no telegram has been decoded yet.
        minSeitLetztemTelegramm = -1;
        RSSIWert = -1;

        letzteDaten = "";
    }

    public SenderDaten(String daten, int typ) {
        // The type must be set before setData, because setData checks for type 300.
        sendertyp = typ;
        setData(daten);
    }


    public void senderUpdate(String daten) {

        setData(daten);


    }

    protected void setData(String daten) {
        // Aufbau (hexadezimal): Status [0,2), RSSI [2,6), Minuten seit letztem Telegramm [6,10)
        letzteDaten = daten;
        // For example, "A100320005" gives status 0xA1, RSSI 0x32 = 50 and minutes 5; 0xA1 sets the
        // connection, learn and battery bits. Shorter input throws StringIndexOutOfBoundsException
        // and non-hex input throws NumberFormatException, after letzteDaten has already been
        // replaced.
        minSeitLetztemTelegramm = Integer.parseInt(daten.substring(6, 10), 16);
        RSSIWert = Integer.parseInt(daten.substring(2, 6), 16);

        int statusinfo = Integer.parseInt(daten.substring(0, 2), 16);

        sendetAnlernTelegramme = (statusinfo & AnlernBit) != 0;

        // For type 300 the battery flag keeps its last value here.
        if (sendertyp != 300) {
            sendetBatterieLeerstand = (statusinfo & BatterieBit) != 0;
        }
        verbindungsverlust = (statusinfo & VerbindungsBit) != 0;
    }


    public boolean istImAnlernModus() {
        return sendetAnlernTelegramme;
    }


    public boolean istBattierLeer() {
        return sendetBatterieLeerstand;
    }


    public boolean istErreichbar() {
        return !verbindungsverlust;
    }


    public String getSenderTyp() {
        return AlreStyling.senderTypName(sendertyp);
    }

    public int getSenderTypNr() {
        return sendertyp;
    }

    public int getLastRSSI() {
        return RSSIWert;
    }


    public boolean istGueltig() {
        return istVorhanden;
    }


    public void senderIstDa(boolean da) {
        istVorhanden = da;
    }


    public void fuehlerFehlerBeimFTRCUd(boolean boolfehler) {

        // Has no effect for any other sender type.
        if (sendertyp == 300)
            sendetBatterieLeerstand = boolfehler;

    }


    /**
     * Minuten seit dem letzten Telegramm als integer
     */

    public int lastMessage() {
        return minSeitLetztemTelegramm;
    }

    public void mitSchalter(boolean mitSchalter) {
        // Any other type is left unchanged.
        if (sendertyp == 2 || sendertyp == 3) {
            if (mitSchalter) {
                sendertyp = 3;
            } else {
                sendertyp = 2;
            }
        }
    }
}
