/*
 * Holds one holiday setting, made of start and end date, setpoint in hundredths of a degree,
 * participant value and an active flag, and encodes it as a hex string.
 */
package de.branorex.MGCBB;

import android.text.format.Time;

public class UrlaubsDaten {
    private Time startDatum;
    private Time endDatum;
    private int teilnehmer;
    private int urlaubsSollwert;
    private boolean aktiv;

    /**
     * Defaults: inactive, no participants, setpoint 1700 for 17.0 °C.
     */
    public UrlaubsDaten () {
        startDatum = new Time();
        endDatum = new Time();
        teilnehmer = 0;
        urlaubsSollwert = 1700;
        aktiv = false;
    }

    public Time startDatum() {
        return startDatum;
    }

    public Time endDatum() {
        return endDatum;
    }

    public int teilnehmer() {
        return teilnehmer;
    }

    public boolean istAktiv() { return aktiv; }

    public int sollwert() {
        return urlaubsSollwert;
    }

    /**
     * Keeps the passed Time objects themselves, so later changes to them by the caller also show
     * here.
     */
    public void urlaubEinstellen(Time startDatum, Time endDatum, int urlaubsSollwert, int teilnehmer, boolean aktiv) {
        this.startDatum = startDatum;
        this.endDatum = endDatum;
        this.urlaubsSollwert = urlaubsSollwert;
        this.teilnehmer = teilnehmer;
        this.aktiv = aktiv;
    }

    /**
     * Only clears the flag; dates, setpoint and participants stay as they were.
     */
    public void urlaubBeenden() {
        this.aktiv = false;
    }

    /**
     * Builds 24 hex digits: six date bytes with months counted from 1, four digits of setpoint
     * (1700 becomes 06a4), then the participant value.
     */
    public String urlaubBeendenString() {
        String rueckgabe = "";

        // Format: tt mm jj tt mm jj stst tttttttt (hex)
        rueckgabe += String.format("%02x",startDatum.monthDay);
        rueckgabe += String.format("%02x",startDatum.month +1);
        // Two hex digits hold only the years 2000 to 2255.
        rueckgabe += String.format("%02x",startDatum.year -2000);
        rueckgabe += String.format("%02x",endDatum.monthDay);
        rueckgabe += String.format("%02x",endDatum.month +1);
        rueckgabe += String.format("%02x",endDatum.year -2000);
        rueckgabe += String.format("%04x",urlaubsSollwert & 0x0000FFFF);// urlaubsSollwert
        // A participant value of 0x105 is first written as 00000105; the lines below reorder its
        // four bytes to 05010000.
        rueckgabe += String.format("%08x",teilnehmer);
        // Byte order of the participant mask is reversed (little endian)
        rueckgabe = rueckgabe.substring(0,rueckgabe.length()-8)+
                rueckgabe.substring(rueckgabe.length()-2,rueckgabe.length())+
                rueckgabe.substring(rueckgabe.length()-4,rueckgabe.length()-2)+
                rueckgabe.substring(rueckgabe.length()-6,rueckgabe.length()-4)+
                rueckgabe.substring(rueckgabe.length()-8,rueckgabe.length()-6);

        return rueckgabe;
    }
}
