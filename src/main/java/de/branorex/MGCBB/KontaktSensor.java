/*
 * Window contact sender that tracks whether its window is open, together with presence and
 * connection flags kept in SenderDaten. The open state comes from the first hex byte of the data
 * string, tested against WINDOW_OPENED_INFO_MASK. This happens both in the parsing constructor and
 * in updateData.
 */
package de.branorex.MGCBB;

public class KontaktSensor extends SenderDaten {
	
	public static int WINDOW_OPENED_INFO_MASK = 0x04; 
	protected boolean fensterOffen;
	
	public KontaktSensor() {
		super();
		fensterOffen = false;
		sendertyp = AlreProtokoll.DEVICE_TYPE_WINDOW_CONTACT;
	}
	
	/**
	 * data must start with at least two hex digits, for example "0c" (12) has bit 0x04 set and
	 * means open, while "0b" (11) means closed.
	 */
	public KontaktSensor(String data) {
		super(data, AlreProtokoll.DEVICE_TYPE_WINDOW_CONTACT);
		
		int info = Integer.parseInt(data.substring(0, 2), 16);
		fensterOffen = (info & WINDOW_OPENED_INFO_MASK)!=0; //Bit 2 - Fenster offen
		
	}

	/**
	 * Sets the base class data first and then recomputes the open state, using the same test as
	 * the constructor.
	 */
	public void updateData(String data) {
		super.setData(data);

		int info = Integer.parseInt(data.substring(0, 2), 16);
		fensterOffen = (info & WINDOW_OPENED_INFO_MASK)!=0; //Bit 2 - Fenster offen
		
	}
	
	public void foundSensor(){
		istVorhanden = true;
	}
	
	public void removedSensor(){
		istVorhanden = false;
	}
	
	public boolean isValid(){
		return istVorhanden;
	}
	
	public void connectionLost(){
		verbindungsverlust = true;
	}
	
	public void connectionFound(){
		verbindungsverlust = false;
	}

	public boolean isFensterOffen(){
		return fensterOffen;
	}

	public int getMinSeitLetztemTelegramm() {
		return minSeitLetztemTelegramm;
	}

	public String getLetzteDaten() {
		return letzteDaten;
	}
}
