/*
 * Builds hex-encoded demo telegrams and names with random content so the app can run without a
 * real gateway. exampleKanal assembles one channel record field by field, each written as two or
 * four hex digits, and finally prefixes its byte count. A static random value, reset on each
 * exampleKanal call, feeds getNumOfOpenWindowContacts, which picks a window count from a fixed
 * table. createWindowsContactProtocolBytes turns that count into two protocol bytes.
 */
package de.branorex.MGCBB;

import java.util.Random;

public class Demodaten {
	private final static short CHANNELS_OPEN_WINDOWS[] = {2,0,1,0,0,1};
	
	/**
	 * Used as the modulus in getNumOfOpenWindowContacts, so it must be non-zero and no larger than
	 * the length of CHANNELS_OPEN_WINDOWS, or the index falls outside the table.
	 */
	public static short CHANNEL_NUMBER_MAX = 6;
	
	private static int rand = 0;
	
	public static String exampleKanal(int kanal) {
		Random r = new Random();
		// Reseeds the shared value read by getNumOfOpenWindowContacts, so the window count chosen
		// for a channel changes from call to call.
		rand = new Random().nextInt();
		
		String daten = "0102030406";
		daten += String.format("%02x", kanal) + "40";
		// Temp Ist
		daten += String.format("%04x", r.nextInt(1001)+1800);
		// Temp Soll
		daten += String.format("%04x", r.nextInt(2501)+500);
		
		//Freigaben (pro Kanal)
		int flag = 0;
		// Bit 0x08 is never set in this byte, and flag3 below is built the same way.
		if(r.nextBoolean())flag |= 0x01;
		if(r.nextBoolean())flag |= 0x02;
		if(r.nextBoolean())flag |= 0x04;
		if(r.nextBoolean())flag |= 0x10;
		if(r.nextBoolean())flag |= 0x20;
		if(r.nextBoolean())flag |= 0x40;
		
		if(r.nextBoolean())flag |= 0x80;
		daten += String.format("%02x", flag);
		
		//Presence / Absence Wahl
		int presenceFlag = r.nextInt(8);
		daten += String.format("%02x", presenceFlag);
		
		// Info Flag 2 
		int flag2 = 1 << r.nextInt(4);
		if(r.nextBoolean())flag2 |= 0x10;
		if(r.nextBoolean())flag2 |= 0x20;
		if(r.nextBoolean())flag2 |= 0x40;
		
		if(r.nextBoolean())flag2 |= 0x80;
		daten += String.format("%02x", flag2);
		
		// Info Flag 3
		int flag3 = 0;
		if(r.nextBoolean())flag3 |= 0x01;
		if(r.nextBoolean())flag3 |= 0x02;
		if(r.nextBoolean())flag3 |= 0x04;
		if(r.nextBoolean())flag3 |= 0x10;
		if(r.nextBoolean())flag3 |= 0x20;
		if(r.nextBoolean())flag3 |= 0x40;
		
		if(r.nextBoolean())flag3 |= 0x80;
		daten += String.format("%02x", flag3);
		
		// Wert Lüftung
		daten += "00";
		
		// Window Contact Protocol
		short fensterZahl = getNumOfOpenWindowContacts(kanal);

		daten += createWindowsContactProtocolBytes(fensterZahl, fensterZahl>0);
		
		// The prefix counts bytes, not characters: the fixed fields plus the two window bytes make
		// 36 hex characters, so the result starts with "12" (18 bytes).
		return String.format("%02x", daten.length()/2) + daten;
	}
	
	public static String exampleGeratedaten(){
		Random r = new Random();
		
		String daten = "0D010203040600";
		daten += "35";
		// The shifted value is 1 or 2, so this byte is 0x68 or 0x70, and the next one is 0x20 or
		// 0x40.
		daten += String.format("%02x", 0x60 | ((r.nextInt(2)+1) << 3));
		daten += String.format("%02x", ((r.nextInt(2)+1) << 5));
		daten += "FFFFFFFF";
		return daten;
	}
	
	public static String exampleProgramm(){
		Random rand = new Random();
		String prog = "";
		String curString = "0";
		// Each of the 24 characters is "0" or "F" and starts from "0"; a draw of 8 or 9 out of
		// 0..9 toggles the state (a 20 % chance), and any other draw keeps it.
		for (int i=0;i<24;i++){
			if(rand.nextInt(10)>7){
				if (curString.equals("F")) curString = "0"; else curString = "F";
			}
			else{
				if (curString.equals("F")) {curString = "F";} else curString = "0";
			}
				
			prog += curString;
		}
		return prog;
	}
	
	public static String randomName(int index){
		// Only remainders 0 to 5 give a name; every other index, including negative ones whose
		// remainder is negative, gives an empty string.
		switch (index%18) {
		case 0: return "Wohnzimmer";
		case 1: return "Schlafzimmer";
		case 2: return "Kinderzimmer";
		case 3: return "Arbeitszimmer";
		case 4: return "K\u00fcche";
		case 5: return "Bad";
		default: return "";
		}
	}


	public static String createWindowsContactProtocolBytes(int anzahl, boolean auf) {
		String fensterOffen = auf ? "80":"00";
		// Byte1: open Fenster mask
		short fensterBits = 0;
		// Sets the lowest min(anzahl, 8) bits, so anzahl 2 gives 1 + 2 = 3, written "03"; zero or
		// a negative count gives "00".
		for (int i = 0; (i < anzahl) && (i<8); i++) {
			fensterBits += Math.pow(2, i);
		}
		
		return String.format("%02x", fensterBits) + fensterOffen;
	}
	
	public static short getNumOfOpenWindowContacts(int channel){
		// Example: with rand 7 and channel 3, the index is 10 % 6 = 4, which yields 0 open
		// windows.
		int index = (Math.abs(rand)+channel) % CHANNEL_NUMBER_MAX;
		return CHANNELS_OPEN_WINDOWS[index];
	}

	public static String demoGeratedaten() {
		return "0D0202020204003578003f000000";
	}
	
}
