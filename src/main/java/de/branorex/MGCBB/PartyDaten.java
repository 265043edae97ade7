/*
 * Holds one party setting for the gateway: end hour, end minute, a participant bitmask and an
 * active flag. partyEinstellen overwrites all four values at once, and partyBeenden clears only
 * the flag. partyBeendenString turns the stored values into a hex string.
 */
package de.branorex.MGCBB;

public class PartyDaten {
	private int endStunde = 0;
	private int endMinute = 0;
	private int teilnehmer = 0;
	private boolean aktiv = false;

	public int endStunde() {
		return (this.endStunde);
	}

	public int endMinute() {
		return (this.endMinute);
	}

	public int teilnehmer() {
		return (this.teilnehmer);
	}

	public boolean istAktiv() {
		return (this.aktiv);
	}

	public void partyEinstellen(int endStunde, int endMinute, int teilnehmer,
			boolean aktiv) {
		this.endStunde = endStunde;
		this.endMinute = endMinute;
		this.teilnehmer = teilnehmer;
		this.aktiv = aktiv;
	}

	public void partyBeenden() {
		this.aktiv = false;
	}

	public String partyBeendenString() {
		String partyStop = "";

		// The result is hour (low 7 bits), minute, then the participant mask in little-endian byte
		// order; hour 22, minute 30, mask 5 gives "16" + "1e" + "05000000" = "161e05000000".
		partyStop += String.format("%02x",
				(this.endStunde & 0x7f));
		partyStop += String.format("%02x",
				this.endMinute);
		String teilnehmerHex = String.format("%08x", this.teilnehmer);

		// Teilnehmer in umgekehrter Bytereihenfolge anhaengen

		String temp = "";
		temp = teilnehmerHex.substring(6, 8);
		temp += teilnehmerHex.substring(4, 6);
		temp += teilnehmerHex.substring(2, 4);
		temp += teilnehmerHex.substring(0, 2);
		partyStop += temp;
		return partyStop;
	}

}
