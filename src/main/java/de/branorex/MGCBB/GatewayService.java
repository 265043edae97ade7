/*
 * Runs as an Android bound service that keeps a local model of a heating and cooling controller
 * (Leiste) in step with a gateway reached through GatewayInterface, and turns client requests into
 * hex command strings. Every gateway access runs as a Thread placed in one of two queues, and the
 * queued threads run one after another because each one calls serveQueue as its last step.
 * Commands go to the fast lane, which is emptied before any read waiting in the slow lane. A
 * CountDownTimer that restarts itself polls the gateway while at least one client is bound.
 * Replies come back through the GatewayData callbacks, which update the model and notify the
 * single registered GatewayServiceUpdate listener; most command methods also change the model at
 * once, so the UI shows the new state before the gateway confirms it.
 */
package de.branorex.MGCBB;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts both as the gateway's callback target (the init thread hands this instance to
 * GatewayInterface and sets it as delegate) and as the datenZugriff API that bound clients reach
 * through GatewayServiceBinder.
 */
public class GatewayService extends Service implements GatewayInterface.GatewayData, datenZugriff  {
	/**
	 * 180 s × 1000; it is also the portal tick interval and the base of the portal round length.
	 */
	public static final long THREE_MINUTES_IN_MILLI_SEC = 180000L;
	
	private static final long refreshInterval_local = 5*1000; // in milli sekunden
	/**
	 * Length of one local timer round; the timer itself runs 900 ms longer, and each finish queues
	 * a time and channel data read, so this is roughly the local time-read period.
	 */
	private static final long timeReadInterval_local = 5*6*1000; // 30 sekunden
	private static final long refreshInterval_portal = THREE_MINUTES_IN_MILLI_SEC; // in milli sekunden
	/**
	 * With the 900 ms that the timer adds, one portal round lasts 540.9 s and has a tick every 180
	 * s.
	 */
	private static final long timeReadInterval_portal = 3*THREE_MINUTES_IN_MILLI_SEC; // 3 mal 3 minuten
	
	/**
	 * These thread names double as queue keys: addToQueue drops a new thread when a thread with
	 * the same name is already waiting in the same lane, so each named job is pending at most once
	 * per lane.
	 */
	private static final String partyUrlaubDatenHolenThreadName = "partyUrlaubDatenHolen";
	private static final String refreshTagesprogrammThreadName = "refreshTagesprogramm";
	private static final String senderDatenHolenThreadName = "senderDatenHolen";
	private static final String checkNeedsRefreshThreadName = "checkNeedsRefresh";
	private static final String senderStatusHolenThreadName = "senderStatusHolen";
	private static final String portalupdatetimerOnFinishThreadName = "portalupdatetimerOnFinish";
	private static final String localupdatetimeronFinishThreadName = "localupdatetimeronFinish";
	private static final String portalupdatetimerOnTickThreadName = "portalupdatetimerOnTick";
	private static final String localupdatetimerOnTickThreadName = "localupdatetimerOnTick";
	private static final String getKanalInfoThreadName = "getKanalInfo";
	private static final String initServiceThreadName = "initService";
	private static final String fetchTimeThreadName = "fetchTime";
	
	
	/**
	 * Created only inside the init thread, so it stays null until that thread has run;
	 * serviceReady tells whether it exists yet.
	 */
	private GatewayInterface myGateway;
	private IBinder myBinder;
	/**
	 * Local model of the controller; filled by the gateway callbacks and changed directly by most
	 * command methods right after they queue their command.
	 */
	private Leiste leistendaten;
	private boolean serviceReady = false;
	/**
	 * Counts consecutive failed reads; successful data, name, time and day-program callbacks reset
	 * it to 0, and once dataError pushes it above 13 the service stops itself.
	 */
	private int dataErrorCnt = 0;
	/**
	 * Set by a timer's onFinish when the app was paused at that moment and cleared by a finish
	 * while it is active; checkNeedsRefresh only does its full reload while this is true.
	 */
	protected boolean appLongPaused = false;
	/**
	 * True while a tick-triggered poll thread is queued or running, so ticks do not stack polls
	 * behind a slow gateway; the poll thread clears it when done and each onFinish clears it too.
	 */
	protected boolean dataUpdateRunning = false;
	/**
	 * Per channel: true from the moment a day-program fetch is queued until TagesprogrammHolen has
	 * finished it, so refreshTagesprogramm never has two fetches for one channel.
	 */
	protected boolean tagesprogrammAbruf[] = new boolean[AlreProtokoll.MAX_KANAELE];
	
	/**
	 *Aufrufender muss datenUpdate(), zeitUpdate() aktzeptieren
	 *wird regelmässig aktualisiert.
	 *
	 */
	interface GatewayServiceUpdate{
		/**
		 * Called after channel data, names or a single channel's info have been stored in the
		 * model.
		 */
		public void datenUpdate();
		public void zeitUpdate();
		public void partyDatenUpdate();
		public void urlaubsDatenUpdate();
		public void tagesProgrammUpdate();
		public void senderUpdate();
		/**
		 * Called just before the service cancels polling and stops itself, after too many data
		 * errors, a timeout or no gateway.
		 */
		public void noAnswerError();
	}
	
	/**
	 * Single listener; updateMe replaces any earlier one, and every callback checks it for null
	 * because it may never be set.
	 */
	private GatewayServiceUpdate wantsInfo;
	/**
	 * Optional receiver for learn-mode hints; neueAnlernInfo shows nothing while it is null.
	 */
	private GatewayInterface.anlernhinweiseInterface kannAnlernhinweiseZeigen;
	
	
	@Override
	public void anlernhinweiseHierAnzeigen(GatewayInterface.anlernhinweiseInterface aufrufender){
		kannAnlernhinweiseZeigen = aufrufender;
	}
	
	
	/**
	 * Slow lane: reads, polls, init and refresh jobs.
	 */
	private ConcurrentLinkedQueue<Thread> anfragen = new ConcurrentLinkedQueue<Thread>();
	/**
	 * Fast lane: commands built by sendePerThread; serveQueue takes from here first whenever it
	 * holds anything.
	 */
	private ConcurrentLinkedQueue<Thread> fastLaneAnfragen = new ConcurrentLinkedQueue<Thread>();
	/**
	 * True while a started queue thread is expected to call serveQueue when it ends; while false,
	 * addToQueue has to start the next thread itself.
	 */
	private boolean serving = false;
	
	@Override
	public void onCreate() {
		// The binder exists before initService runs, so onBind can hand it out at once even though
		// the gateway setup happens later on the queue.
		myBinder = new GatewayServiceBinder();
		
		initService();
	}
	
	
	/**
	 * Starts the next queued thread without waiting for it; that thread calls serveQueue again at
	 * its end, which chains the jobs one at a time. With both lanes empty it clears serving so
	 * that the next addToQueue restarts the chain.
	 */
	private void serveQueue(){
		if (anfragen.isEmpty() && fastLaneAnfragen.isEmpty()){
			serving = false; 
			return;
		}
		serving = true;
		Log.d("GatewayService", "noch " + anfragen.size() + " Threads");
		try {	
			ConcurrentLinkedQueue<Thread> laneToUse;
			if (!fastLaneAnfragen.isEmpty()){
				laneToUse = fastLaneAnfragen;
			}else{
				laneToUse = anfragen;
			}
			(laufenderThread = laneToUse.remove()).start();
		} catch (NoSuchElementException e) {
			// Reached when the chosen lane was emptied between the isEmpty check and remove; the
			// chain stops here and the next addToQueue starts it again.
			serving = false;
		} 

	}
	
	/** The queued thread started last; while it is alive the queue is being served. */
	private Thread laufenderThread;

	/**
	 * Slow-lane shortcut used by every read and poll job.
	 */
	private void addToQueue(Thread toAdd){
		addToQueue(toAdd, false);
	}
	
	/**
	 * add a thread to fastLane/slowLane
	 * ein Thread mit einem Namen, der schon wartet, wird nicht nochmal eingereiht
	 * @param toAdd
	 * @param fastlane
	 */
	private void addToQueue(Thread toAdd, boolean fastlane){
		
		boolean schonEingereiht = false;
		ConcurrentLinkedQueue<Thread> laneToUse;
		if (fastlane){
			laneToUse = fastLaneAnfragen;
		}else{
			laneToUse = anfragen;
		}
		
		// Dedup compares only against threads still waiting, not the one already removed and
		// running: a second fetchTime while one waits is dropped, but one added while the first is
		// running is kept.
		if (toAdd.getName().length() > 0){
			// falls ein Thread mit gleichem Namen schon wartet, nicht noch einen setzen
			for (Iterator<Thread> iterator = laneToUse.iterator(); iterator.hasNext();) {
				Thread pendingThread = iterator.next();
				if (toAdd.getName().equals(pendingThread.getName())){
					schonEingereiht = true;
					break;
				}
			}
		}
		if (!schonEingereiht){
			laneToUse.add(toAdd);
		}

		// Starts the queue only when no chain is active; otherwise the running thread picks up the
		// new entry when it calls serveQueue.
		if (!serving){
			serveQueue();
		}
	}

	
	/**
	 * Set by initService to localupdatetimer or portalupdatetimer; both are field initializers
	 * that run while the object is constructed, before onCreate, so neither is null at that point.
	 */
	CountDownTimer updatetimer;
	@Override
	public void updateMe(GatewayServiceUpdate wantsIt){
		wantsInfo = wantsIt;
	}
	
	private int serviceConnections = 0;
	
	/**
	 * Each bind raises the count that gates timer polling; onUnbind lowers it again.
	 */
	@Override
	public android.os.IBinder onBind(Intent intent) {
		serviceConnections++;

		return myBinder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		serviceConnections--;
		
		return super.onUnbind(intent);
	}
	
	
	/**
	 * Ignored until the init thread has created myGateway; afterwards it replaces the delegate
	 * that init set to this service.
	 */
	public void setDelegate(GatewayInterface.GatewayData delegate){
		if (!serviceReady){
			return;
		}
		
		myGateway.setDelegate(delegate);
	}
	
	/**
	 * Reloads discovery, rooms, channel data and time as one slow-lane job, but only when a timer
	 * finish has seen the app paused; otherwise nothing is queued.
	 */
	@Override
	public void checkNeedsRefresh(){
		if (!appLongPaused){
			// kein Refresh noetig
			return;
		}
		Thread checkThread = new Thread(checkNeedsRefreshThreadName) {
			@Override
			public void run() {
				
				myGateway.explore();
				myGateway.rooms();
				myGateway.kanaldatenholen();
				myGateway.timeFromGateway();
				serveQueue();
			}
		};
		addToQueue(checkThread);
	}
	
	/**
	 * Builds the model, picks the timer by GatewayInterface.portalWirdBenutzt and queues the init
	 * job. Polling begins only when that job reaches updatetimer.start(), so no timer job runs
	 * before myGateway exists.
	 */
	public void initService(){
		
		leistendaten = new Leiste(AlreProtokoll.getMyAdress());
		updatetimer = GatewayInterface.portalWirdBenutzt? portalupdatetimer:localupdatetimer;
		
		Thread initThread = new Thread(initServiceThreadName) {
			@Override
			public void run() {
				myGateway = new GatewayInterface(GatewayService.this);
				serviceReady = true;
				
				myGateway.setDelegate(GatewayService.this);
				// Only without the portal is write permission requested here; with the portal,
				// hatSchreibfreigabe reports permission regardless.
				if (!GatewayInterface.portalWirdBenutzt){
					myGateway.sendeKommando(AlreProtokoll.schreibFreigabeAnfrageString());
				}
				
				myGateway.timeFromGateway();
				myGateway.explore();
				myGateway.rooms();
				updatetimer.start();
				serveQueue();
			}
		};
		addToQueue(initThread);
	}
	
	/**
	 * Queues the write-permission request as a fast-lane command.
	 */
	private void frageNachSchreibfreigabe(){
		sendePerThread(AlreProtokoll.schreibFreigabeAnfrageString());
	}


	/**
	 * Für Menus
	 * @return Sollwert in Celsius mal 100
	 */
	@Override
	public int sollwertVonKanal(int kanal){
		return leistendaten.kanaele[kanal].sollwert();
	}
	
	/**
	 * Für Menus
	 * @return IstWert in Celsius mal 100
	 */
	@Override
	public int istwertVonKanal(int kanal){
		return leistendaten.kanaele[kanal].istwert();
	}
	
	/**
	 * Returns the text Fehler instead of failing when the channel has no data; the index must
	 * still lie inside the array.
	 */
	@Override
	public String nameVonKanal(int kanal){
		if (leistendaten.kanaele[kanal] == null){
			return "Fehler";
		}
		return leistendaten.kanaele[kanal].name();
	}
	/**
	 * Für Menus
	 * @return Sollwert in Celsius mal 100
	 */
	@Override
	public int sollKHVonKanal(int kanal){
		// A channel without data reads as 0, as in the other soll getters below.
		if (leistendaten.kanaele[kanal] == null){
			return 0;
		}

		// wenn am Kanal nicht geheizt werden kann, fester Wert von 17 Grad
		if ((leistendaten.kannAnlageKuehlen() && !leistendaten.kannAnlageHeizen())
		|| (leistendaten.kannAnlageHeizen() && leistendaten.kannAnlageKuehlen() && !istHeizenErlaubtAnKanal(kanal))){
			// Case table: plant only cools gives the fixed value; plant heats and cools but this
			// channel may not heat also gives it; every other case returns the channel's own KH
			// value.
			return AlreProtokoll.heizenKHValueWennNurKuehlen;
		}
		
		return leistendaten.kanaele[kanal].sollKH();
	}
	
	/**
	 * Für Menus
	 * @return Sollwert in Celsius mal 100
	 */
	@Override
	public int sollEHVonKanal(int kanal){
		if (leistendaten.kanaele[kanal] == null){
			return 0;
		}
		return leistendaten.kanaele[kanal].sollEH();
	}
	
	@Override
	public int sollKKVonKanal(int kanal){
		if (leistendaten.kanaele[kanal] == null){
			return 0;
		}
		return leistendaten.kanaele[kanal].sollKK();
	}
	
	@Override
	public int sollEKVonKanal(int kanal){
		if (leistendaten.kanaele[kanal] == null){
			return 0;
		}
		return leistendaten.kanaele[kanal].sollEK();
	}
	
	/**
	 * Out-of-range times are dropped silently. The command is address, three fixed bytes and the
	 * party data, with the length put in front; the same party data then updates the model, so
	 * gateway and model hold identical party settings.
	 */
	@Override
	public void partyEinstellen(int stunde, int minute, int teilnehmer){
		
		if (stunde < 0 || stunde > 23 || minute < 0 || minute > 59){
			return;
		}
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += "00";
		optionString += "33";
		
		// Bit 7 der Stunde wird gesetzt
		stunde |= 128;
		
		// Hour with bit 7 set, then minute, then the participant mask as four bytes, least
		// significant first. For example, 20:30 becomes "94" "1e".
		String partyDaten = String.format("%02x", stunde);
		partyDaten += String.format("%02x", minute);
		// Participant mask, least significant byte first: teilnehmer 0x00000105 gives 05 01 00 00.
		partyDaten += String.format("%02x", teilnehmer & 0xFF);
		partyDaten += String.format("%02x", (teilnehmer & 0xFF00) >> 8);
		partyDaten += String.format("%02x", (teilnehmer & 0xFF0000) >> 16);
		// Masking with 0x7F000000 before the shift keeps the result in 0..127 even for a negative
		// mask; bit 7 is restored below, so teilnehmer -1 gives ff ff ff ff.
		int hoechstesByte = (teilnehmer & 0x7F000000) >> 24;
		if (teilnehmer < 0){
			hoechstesByte |= 128;	
		}
		partyDaten += String.format("%02x", hoechstesByte);
		optionString += partyDaten;

		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.partyAusString(partyDaten);
	}
	
	/**
	 * Sends the end string from the current PartyDaten and stores the same string in the model.
	 */
	@Override
	public void partyBeenden(){
	
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += "00";
		optionString += "33";
		optionString += leistendaten.getParty().partyBeendenString();
		
		optionString = addProtocolDataLength(optionString);
		
		
		Log.d("GatewayService", "Beende Party");
		
		sendePerThread(optionString);
		leistendaten.partyAusString(leistendaten.getParty().partyBeendenString());
	}
	
	/**
	 * ändert Kanalnamen
	 * @param name
	 * @param kanalnummer
	 */
	@Override
	public void setzeNeuenKanalNamenAnKanal(String name, int kanalnummer){
		// The name is hex-encoded by AlreProtokoll.changeToByte and sent with option code 29 on
		// the given channel.
		String gateway = leistendaten.adresse();
		String nameAlsHex = AlreProtokoll.changeToByte(name);
		
		String optionString = "" + gateway;
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "29";
		optionString += nameAlsHex;
		
		// Length prefix computed by hand: half the hex length in base 16, padded to two digits, so
		// a 20-byte body gives 14; for bodies under 256 bytes this matches addProtocolDataLength.
		String laenge = Integer.toString(optionString.length() /2,16);
		if (laenge.length() == 1){
			laenge = "0" + laenge;
		}
		
		sendePerThread(laenge + optionString);
		// The local name changes right after queuing, before the gateway has applied it.
		leistendaten.kanaele[kanalnummer].name = name;
	}
	
	/**
	 * Setzt den Sollwert des KH an einem Kanal 
	 * @param kanalnummer Kanalnummer 0 bis 32
	 * @param sollwert KH am Kanal in Celsius mal 100
	 */
	@Override
	public void setzeSollwertAnKanal(int kanalnummer, int sollwert){
		// The value goes out as four hex digits of its low 16 bits: 2150 (21.5 °C) gives 0866, and
		// a negative value such as -50 gives ffce.
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "2b";
		optionString += String.format("%04x", sollwert & 0xffff);
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanalnummer].setHeizenKomfortSollwert(sollwert);
	}
	
	/**
	 * Same layout and masking as setzeSollwertAnKanal, with option code 2c and the heating ECO
	 * delta.
	 */
	@Override
	public void setzeSollwertDifferenzenECOheizen(int kanalnummer, int eko){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "2c";
		optionString += String.format("%04x", eko & 0xffff);
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanalnummer].setHeizenECODelta(eko);
	}
	
	/**
	 * Option code 2d with the cooling comfort delta; layout and masking as above.
	 */
	@Override
	public void setzeSollwertDifferenzenKKuehlen(int kanalnummer, int kuehlen){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "2d";
		optionString += String.format("%04x", kuehlen & 0xffff);

		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanalnummer].setKuehlenKomfortDelta(kuehlen);
	}
	
	/**
	 * Option code 2e with the cooling ECO delta; layout and masking as above.
	 */
	@Override
	public void setzeSollwertDifferenzenECOkuehlen(int kanalnummer, int eko){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "2e";
		optionString += String.format("%04x", eko & 0xffff);

		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanalnummer].setKuehlenECODelta(eko);
	}
	
	@Override
	public boolean istPartyKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer].istParty();
	}
	
	@Override
	public boolean istAusModusKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer].istAusModus();
	}
	
	
	@Override
	public boolean istUrlaubKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer].istUrlaub();
	}
	
	@Override
	public boolean istHeizenErlaubtAnKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer].istHeizenErlaubt();
	}
	
	@Override
	public boolean istKuehlenErlaubtAnKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer].istKuehlenErlaubt();
	}
	
	@Override
	public boolean istAutoModusKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer].istAutoModus();
	}
	
	@Override
	public boolean istECOModusKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer].istECOModus();
	}
	
	
	@Override
	public boolean heizenOderKuehlenKanal(int kangalnummer){
		return leistendaten.kanaele[kangalnummer].heizenOderKuehlen();
	}
	
	@Override
	public boolean relaisZustandAnKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer].relaisZustand();
	}
	
	/**
	 * Dew point counts as reached when either the channel or the central unit reports it.
	 */
	@Override
	public boolean istTaupunktErreichtKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer].istTaupunktErreicht() || leistendaten.zentralTaupunkt();
	}
	
	/**
	 * Reports the size of the channel array, or 0 before the array exists.
	 */
	@Override
	public int kanalAnzahl(){
		if (leistendaten.kanaele != null){
			return leistendaten.kanaele.length;
		}
		return 0;
	}
	
	/**
	 * False until the model exists and has flagged channel data as received.
	 */
	@Override
	public boolean datenEmpfangen(){
		
		if (leistendaten != null){
			return leistendaten.kanalDatenEmpfangen;
		}
		return false;
	}
	
	/**
	 * Unlike the builders that call addProtocolDataLength, the two leading hex digits here are the
	 * literal 10, placed where that method would put the length; the model time is set right after
	 * queuing.
	 */
	@Override
	public void zeitUebertragen(Time aktuelleZeit){
		String optionString = "10";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "28";
		
		optionString += Leiste.zeitZuString(aktuelleZeit);
		
		sendePerThread(optionString);
		leistendaten.setTime(aktuelleZeit);
	}
	
	/**
	 * Option code 30 with a 16-bit value, the literal 09 in the length position; only the model's
	 * sollwert field changes, not the KH comfort value that setzeSollwertAnKanal updates.
	 */
	@Override
	public void setTempSollAnKanal(int kanal, int temp){
		String optionString = "09";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += String.format("%02x", kanal);
		optionString += "30";
		optionString += String.format("%04x", temp & 0xffff);
		
		
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanal].sollwert = temp;
	}
	
	
	/**
	 * Queues a time read in the slow lane; the reply arrives through neueZeit.
	 */
	@Override
	public void fetchTime(){
		Thread updateThread = new Thread(fetchTimeThreadName) {
			@Override
			public void run() {
				myGateway.timeFromGateway();
				serveQueue();
			}
		};
		addToQueue(updateThread);
		Log.d("Theading", "fetchtime start");
	
	}
	
	/**
	 * Reads sender status and then window-contact status in one job, so both replies arrive close
	 * together.
	 */
	@Override
	public void senderStatusHolen(){
		Thread holeStatus = new Thread(senderStatusHolenThreadName){
			@Override
			public void run() {
				myGateway.senderStatus();
				myGateway.fensterkontaktStatus();
				serveQueue();
			}
		};
		addToQueue(holeStatus);
	}
	
	/**
	 * Holt das Tagesprogramm eines Kanals
	 */
	final class TagesprogrammHolen implements Runnable {
        /**
         * Channel whose day program is fetched; also indexes tagesprogrammAbruf.
         */
        private int num;

        public TagesprogrammHolen(int n) {
            num = n;
        }

        @Override
        public void run() {
        	
        	myGateway.tagesProgrammFuerKanal(num);
        	// Cleared only after the fetch has returned, so refreshTagesprogramm calls made during
        	// the fetch are ignored rather than queued.
        	tagesprogrammAbruf[num] = false;
        	serveQueue();
        }
    }
	
	/**
	 * The thread name carries the channel, so fetches for channels 3 and 4 can wait side by side,
	 * while the tagesprogrammAbruf flag blocks a second fetch for the same channel even after the
	 * first has left the queue.
	 */
	@Override
	public void refreshTagesprogramm(int kanal){
		
		if (!tagesprogrammAbruf[kanal]){
			tagesprogrammAbruf[kanal] = true;
			Thread tagesprogrammthread = new Thread(new TagesprogrammHolen(kanal));
			tagesprogrammthread.setName(refreshTagesprogrammThreadName + Integer.toString(kanal));
			addToQueue(tagesprogrammthread);
		}
		
	}
	
	/**
	 * Reads sender status only; senderStatusHolen also reads window contacts.
	 */
	public void senderDatenHolen(){
		Thread updateThread = new Thread(senderDatenHolenThreadName) {
			@Override
			public void run() {
				myGateway.senderStatus();
				serveQueue();
			}
		};
		addToQueue(updateThread);
	}
	
	
	/**
	 * 
	 * @param kanalnummer
	 * @return true, wenn kein Sensor mehr am Kanal angemeldet ist
	 */
	@Override
	public boolean istKanalLeer(int kanalnummer){
		// A channel without data counts as empty.
		if (leistendaten.kanaele[kanalnummer] == null){
			return true;
		}
		return leistendaten.kanaele[kanalnummer].istKanalLeer();
	}
	

	/**
	 * @return wenn ein sensor angemeldet ist, aber noch nicht gefunden wurde
	 */
	@Override
	public boolean istKanalBetriebsbereit(int kanalnummer){
		// A channel without data also yields true here.
		if (leistendaten.kanaele[kanalnummer] == null){
			return true;
		}
		return leistendaten.kanaele[kanalnummer].istKanalBetriebsbereit();
	}
	
	
	/**
	 * Returns the model's own channel object, or null for a channel without data.
	 */
	@Override
	public LeistenKanalDaten getKanal(int kanalnummer){
		return leistendaten.kanaele[kanalnummer];
	}
	
	/**
	 * für Status
	 * @return Tagesprogramm des heutigen Tages im format Tp1uTp2
	 */
	@Override
	public String getTagesprogrammAktuell(int kanal){
		// Fehler until a time has been read from the gateway.
		if (leistendaten.zeit == null ){
			return "Fehler";
		}
		
		// android.text.format.Time counts weekDay from Sunday = 0; the shift makes Monday 0 and
		// Sunday 6, e.g. weekDay 1 gives 0 and weekDay 0 gives 6.
		int heute = (leistendaten.zeit.weekDay + 6) % 7;
		
		return leistendaten.kanaele[kanal].getTagesprogramm(heute, leistendaten.kanaele[kanal].heizenOderKuehlen());
	}
	
	@Override
	public String getTagesprogramm(int kanal, int tag, boolean kuehlen){
		if ( leistendaten.kanaele[kanal] == null ){
			return "Fehler";
		}
		return leistendaten.kanaele[kanal].getTagesprogramm(tag, kuehlen);
	}
	
	/**
	 * Only a plant that can both heat and cool can take a room out of normal operation; every
	 * other plant returns true at once.
	 */
	@Override
	public boolean istRaumImRegelbetrieb(int kanal){
		if (!(leistendaten.kannAnlageHeizen() && leistendaten.kannAnlageKuehlen())){
			return true;
		}
		
		// Forced heating (hardware or manual) without hardware cooling excludes rooms lacking heat
		// release; the next check is the mirror case for cooling. Hardware heating and cooling
		// together fall through to true.
		if ((leistendaten.gibtEineHardwareHeizenVor() || leistendaten.istManuellHeizen()) && 
				!leistendaten.gibtEineHardwareKuehlenVor() &&
				!leistendaten.kanaele[kanal].heizFreigabe){
			return false;
		}
		
		if ((leistendaten.gibtEineHardwareKuehlenVor() || leistendaten.istManuellKuehlen()) && 
				!leistendaten.gibtEineHardwareHeizenVor() &&
				!leistendaten.kanaele[kanal].kuehlFreigabe){
			return false;
		}
		
		return true;
	}
	
	@Override
	public byte kanalModus(int kanal){
		return leistendaten.kanaele[kanal].modus();
	}
	
	/**
	 * für modus button
	 * @param kanalnummer
	 * @return Name des neuen Modus
	 */
	@Override
	public String modusSchrittAnKanal(int kanalnummer){
		
		// A running vacation or party is ended first; those commands enter the fast lane before
		// the mode command, and that lane is served in order, so the gateway receives them first.
		if (leistendaten.kanaele[kanalnummer].istUrlaub()){
			urlaubAbbrechen();
		}
		if (leistendaten.kanaele[kanalnummer].istParty()){
			partyBeenden();
		}
		
		// The byte from modusSchritt is both sent with option code 31 and turned into the returned
		// label.
		byte newModus = leistendaten.kanaele[kanalnummer].modusSchritt();
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "31";
		optionString += String.format("%02x",newModus);
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		return LeistenKanalDaten.modusZuString(newModus);
	}
	
	/**
	 * Central Aus outranks central ECO, and Extern is added when a hardware contact causes the
	 * state; without either, the channel's own external-control text is returned.
	 */
	@Override
	public String zentralInfo(int kanalnummer){
		if (istZentralECO() || istZentralAus()){
			if (istZentralAus()){
				if (istZentralAusKontakt()){
					return Startbildschirm.appContext.getString(R.string.Aus) + " (" +  Startbildschirm.appContext.getString(R.string.Extern) + ", " + Startbildschirm.appContext.getString(R.string.Zentral) + ")"; 
				}
				return Startbildschirm.appContext.getString(R.string.Aus) + " (" + Startbildschirm.appContext.getString(R.string.Zentral) + ")";
			}else{
				if (istZentralECOKontakt()){
					return Startbildschirm.appContext.getString(R.string.ECO) + " (" + Startbildschirm.appContext.getString(R.string.Extern) + ", " + Startbildschirm.appContext.getString(R.string.Zentral) + ")"; 
				}
				return Startbildschirm.appContext.getString(R.string.ECO) + " (" + Startbildschirm.appContext.getString(R.string.Zentral) +  ")";
			}
		} 
		return leistendaten.kanaele[kanalnummer].extControlInfo();
	}

	@Override
	public Time getZeit() {

		return leistendaten.zeit;
	}

	/**
	 * Callback vom GatewayInterface
	 */
	@Override
	public void neueDaten(String payload) {
		// The model is updated before the listener runs, so the listener reads the new data.
		leistendaten.vonString(payload);
		
		dataErrorCnt = 0;
		if (wantsInfo != null)
			wantsInfo.datenUpdate();
	}
	
	@Override
	public void neueNamen(String payload) {
		leistendaten.neueNamen(payload);
		
		dataErrorCnt = 0;
		if (wantsInfo != null)
			wantsInfo.datenUpdate();
	}


	/**
	 * Portal and local gateway deliver the time in different formats, so each gets its own parser.
	 */
	@Override
	public void neueZeit(String payload) {
		if (GatewayInterface.portalWirdBenutzt){
			leistendaten.neueZeitAusPortalString(payload);
		}else{
			leistendaten.neueZeitAusString(payload);
		}
		
		// A reply containing Fehler is still parsed but does not reset the error count.
		if (payload.indexOf("Fehler") == -1){
			dataErrorCnt = 0;
		}
		
		if (wantsInfo != null)
			wantsInfo.zeitUpdate();
	}
	
	/**
	 * Invalid data, and data for a channel other than the one asked for, are dropped without
	 * notifying the listener.
	 */
	@Override
	public void neuesTagesprogramm(String payload, int kanal, int tag){
		if (!AlreProtokoll.checkTagesprogrammDaten(payload)){
			return;
		}
		if (kanal != AlreProtokoll.kanalnummerAusString(payload)){
			Log.d("GatewayService", "Programm fuer falschen Kanal Empfangen");
			return;
		}
		
		// The day comes from the payload when it carries one; -1 means it does not, and the day
		// passed by the caller is used.
		int aufMusterZeigen = AlreProtokoll.tagAusTagesprogrammDaten(payload);
		int pointerToday = (aufMusterZeigen != -1)?aufMusterZeigen:tag;
		
		leistendaten.kanaele[kanal].neuesTagesProgramm(AlreProtokoll.nurZeitprogramm(payload), pointerToday, false);
		
		if (payload.indexOf("Fehler") == -1){
			dataErrorCnt = 0;
		}
		if (wantsInfo != null)
			wantsInfo.tagesProgrammUpdate();
		
	}
	
	/**
	 * Sends the program, copies it into the model for each day set in muster, notifies the
	 * listener and re-reads the program after ten seconds to pick up the gateway's stored state.
	 */
	@Override
	public void setTagesprogrammAnKanal(int kanalnummer, String zeitprogramm, byte muster, boolean kuehlen){
		String gateway = leistendaten.adresse();

		
		String optionString = "" + gateway;
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "27";
		// Bit 7 of the pattern marks a heating program. Because muster is a byte, 0x85 is
		// negative, but %02x still prints "85".
		if (!kuehlen){
			muster |= 128;
		}
		optionString += String.format("%02x", muster);
		optionString += zeitprogramm;
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		
		
		// Bits 0 to 6 of muster select days. For each set bit the day code keeps bit 7 only if
		// muster has it, so heating muster 0x85 gives 0x81 and 0x84, which tagMusterZuTag turns
		// into day indexes; the time program is cut from the finished command string.
		for (int i = 0; i < 7; i++) {
			if ( (muster & (1 << i)) != 0){
				int thatDay = 1 << i;
				thatDay |= 128;
				thatDay &= muster;
				thatDay = AlreProtokoll.tagMusterZuTag(thatDay);
				leistendaten.kanaele[kanalnummer].neuesTagesProgramm(AlreProtokoll.nurZeitprogramm(optionString), thatDay, false);
			}
		}

		
		if (wantsInfo != null)
			wantsInfo.tagesProgrammUpdate();
		
		// nach zehn Sekunden neues Tagesprogramm abrufen
		new CountDownTimer(10000, 1000) {

		     public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				// Goes through refreshTagesprogramm, so nothing is queued when a fetch for this
				// channel is already pending.
				refreshTagesprogramm(kanalnummer);
			}
		  }.start();
	}
	
	@Override
	public boolean istSollwertEinstellbarAnKanal(int kanal){
		return leistendaten.kanaele[kanal].istSollwertEinstellbar();
	}
	
	@Override
	public boolean istKHSollEinstellbarAnKanal(int kanal){
		return leistendaten.kanaele[kanal].istKHSollEinstellbar();
	}
	
	/**
	 * The mode is locked by central ECO or Aus, and by hardware ECO or Aus on the channel itself.
	 */
	@Override
	public boolean istModusEinstellbarAnKanal(int kanalnummer){
		if (istZentralECO()){
			return false;
		}
		if (istZentralAus()){
			return false;
		}
		if (leistendaten.kanaele[kanalnummer].hardwareAUS){
			return false;
		}
		if (leistendaten.kanaele[kanalnummer].hardwareECO){
			return false;
		}
		return true;
	}
	
	/**
	 * Sendet ein Kommando aus der Warteschlange
	 */
	
	// Thread erklärung s.u
	final class KommandoSenden implements Runnable {
        /**
         * Complete hex command, length prefix included.
         */
        private String senden;

        public KommandoSenden(String n) {
            senden = n;
        }

        @Override
        public void run() {
        	// Sends one prebuilt command, then passes the queue on.
        	myGateway.sendeKommando(senden);
        	serveQueue();
        }
    }
	
	/**
	 * Every command goes to the fast lane with the command text as thread name, so an identical
	 * command still waiting is not queued twice; two equal setpoint commands sent quickly become
	 * one.
	 */
	private void sendePerThread(String senden){
		//Man könnte [Thread] Klasse Erben und die run methode überschreiben
		// oder man kann ein Runnable Interfacen implementieren
        Thread t = new Thread(new KommandoSenden(senden));
        t.setName(senden);
        addToQueue(t, true);
	}
	
	
	/**
	 * The 14th consecutive error (count 14 > 13) cancels polling, tells the listener and stops the
	 * service.
	 */
	@Override
	public void dataError(){
		
		dataErrorCnt++;
		if (dataErrorCnt > 13){
			updatetimer.cancel();
			if (wantsInfo != null){
				wantsInfo.noAnswerError();
			}
			stopSelf();
		}
	}

	/**
	 * When the failed request contains the command marker, the text after its last occurrence is
	 * queued again as a command; other failures are only logged.
	 */
	@Override
	public void connectionError(String reason) {
		Log.d("GatewayService", String.format("Fehler bei Anfrage: %s", reason));
		if (reason.contains("/Smartphone.htm?CMD_96=")){
			String reasonList [] = reason.split("/Smartphone\\.htm\\?CMD_96=");
			sendePerThread(reasonList[reasonList.length - 1]);
			
		}
	}

	/**
	 * Unlike dataError, one timeout is enough to stop polling and the service, and Startbildschirm
	 * is flagged as having lost the connection.
	 */
	@Override
	public void timeoutError() {
		Startbildschirm.connectionLost = true;
		updatetimer.cancel();
		if (wantsInfo != null){
			wantsInfo.noAnswerError();
		}
		stopSelf();
	}

	/**
	 * Same shutdown sequence as timeoutError.
	 */
	@Override
	public void noGatewayError() {
		Startbildschirm.connectionLost = true;
		updatetimer.cancel();
		if (wantsInfo != null){
			wantsInfo.noAnswerError();
		}
		stopSelf();
	}

	/**
	 * Data-less command with option code 12 and the literal 07 in the length position; the model
	 * is not changed.
	 */
	@Override
	public void allesAbbrechen() {
		String optionString = "07";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "12";

		sendePerThread(optionString);
		
	}

	/**
	 * Data-less command with option code 10; the model is not changed.
	 */
	@Override
	public void werkseintellungen() {
		String optionString = "07";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "10";
		
		sendePerThread(optionString);
	}

	/**
	 * Both hardware ECO/Aus methods send option code 35 with a device-data string built by Leiste
	 * and then set the matching model flag.
	 */
	@Override
	public void ignoriereECOundAusHardware() {
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += "00";
		optionString += "35";
		optionString += leistendaten.ignoreECOAusHardwareString();
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.setIgnoreECOAUSHardware(true);
		
	}

	@Override
	public void beachteECOundAusHardware() {
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += "00";
		optionString += "35";
		
		optionString += leistendaten.beachteECOAusHardwareString();
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.setIgnoreECOAUSHardware(false);
	}

	@Override
	public boolean ignoriertHardware() {
		
		return leistendaten.ignoriertHardware();
	}

	
	/**
	 * Sends the new address as hex bytes from tokenizeAdresse, with the literal 0B in the length
	 * position.
	 */
	@Override
	public void neueAdresse(String neueAdresse){
		String optionString = "0B" + leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "1e";
		
		
		optionString += tokenizeAdresse(neueAdresse);
		
		
		sendePerThread(optionString);
		
	}
	
	/**
	 * @param ipAdresse punktseparierte IP Adresse
	 * @return mit 4 hex Zahlen
	 */
	public String tokenizeAdresse(String ipAdresse){
		// Each dot-separated decimal part becomes two hex digits, e.g. parts 10 and 255 give 0a
		// and ff; a part that is not a number throws NumberFormatException, and a part above 255
		// yields more than two digits.
		StringTokenizer tokenizer = new StringTokenizer(ipAdresse,".");
		String returnString = "";
		while(tokenizer.hasMoreTokens()){
			returnString += String.format("%02x", Integer.parseInt(tokenizer.nextToken()));
		} 
		return returnString;
	}
	
	/**
	 * Senderloeschen vom Leiste Kanal
	 */
	@Override
	public void alleSenderLoeschen(int kanal, int sender) {
		// Option code 1f with the sender byte and the literal 08 in the length position; the model
		// is not changed.
		String optionString = "08";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += String.format("%02x", kanal);
		optionString += "1f";
		
		optionString += String.format("%02x", sender);

		sendePerThread(optionString);
		
	}
	
	/**
	 * The four software ECO/Aus methods resend the last device data with one bit of its second
	 * byte changed: Aus uses 8, ECO uses 4, e.g. second byte 01 becomes 09 here. letzteGerateDaten
	 * must hold at least four hex digits.
	 */
	@Override
	public void setSoftwareAus() {
		String optionString = "0D";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "35";
		
		String lastData = leistendaten.letzteGerateDaten();
		int modus = Integer.parseInt(lastData.substring(2,4),16);
		
		modus |= 8;
		
		optionString += lastData.substring(0,2);
		optionString += String.format("%02x", modus);
		optionString += lastData.substring(4);
		

		sendePerThread(optionString);
		
		leistendaten.setManuellAUS(true);
	}

	/**
	 * Clears the Aus bit and keeps the others, so 09 becomes 01.
	 */
	@Override
	public void resetSoftwareAus() {
		String optionString = "0D";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "35";
		
		String lastData = leistendaten.letzteGerateDaten();
		int modus = Integer.parseInt(lastData.substring(2,4),16);
		
		modus &= ~8;
		
		optionString += lastData.substring(0,2);
		optionString += String.format("%02x", modus);
		optionString += lastData.substring(4);
		

		sendePerThread(optionString);
		
		leistendaten.setManuellAUS(false);
	}
	
	/**
	 * Sets the ECO bit, so 01 becomes 05.
	 */
	@Override
	public void setSoftwareECO() {
		String optionString = "0D";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "35";
		
		String lastData = leistendaten.letzteGerateDaten();
		int modus = Integer.parseInt(lastData.substring(2,4),16);
		
		modus |= 4;
		
		optionString += lastData.substring(0,2);
		optionString += String.format("%02x", modus);
		optionString += lastData.substring(4);
		

		sendePerThread(optionString);
		
		leistendaten.setManuellECO(true);
	}
	
	/**
	 * Clears the ECO bit, so 05 becomes 01.
	 */
	@Override
	public void resetSoftwareECO() {
		String optionString = "0D";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "35";
		
		String lastData = leistendaten.letzteGerateDaten();
		int modus = Integer.parseInt(lastData.substring(2,4),16);
		
		modus &= ~4;
		
		optionString += lastData.substring(0,2);
		optionString += String.format("%02x", modus);
		optionString += lastData.substring(4);
		

		sendePerThread(optionString);
		
		leistendaten.setManuellECO(false);
	}
	
	/**
	 * The start day carries bit 7, e.g. day 15 gives 8f; Time counts months from 0, so one is
	 * added, and years are stored as their offset from 2000. The same data string then updates the
	 * model.
	 */
	@Override
	public void urlaubEinstellen(Time start, Time stop, int sollwert, int teilnehmer){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += "00";
		optionString += "34";
		
		
		String urlaubDaten = String.format("%02x", (0x80 | (start.monthDay)));
		urlaubDaten += String.format("%02x", start.month + 1);
		urlaubDaten += String.format("%02x", start.year - 2000);
		
		urlaubDaten += String.format("%02x", stop.monthDay);
		urlaubDaten += String.format("%02x", stop.month + 1);
		urlaubDaten += String.format("%02x", stop.year - 2000);

		urlaubDaten += String.format("%04x", sollwert & 0xFFFF);
		// The casts to byte do not change the output, because %02x prints a negative Byte as its
		// unsigned value: (byte)0xff still gives ff. Participant bytes go least significant first,
		// as in partyEinstellen.
		urlaubDaten += String.format("%02x", (byte)(teilnehmer & 0xFF));
		urlaubDaten += String.format("%02x", (byte)((teilnehmer & 0xFF00) >> 8));
		urlaubDaten += String.format("%02x", (byte)((teilnehmer & 0xFF0000) >> 16));
		byte hoechstesByte = (byte) ((teilnehmer & 0x7F000000) >> 24);
		if (teilnehmer < 0){
			hoechstesByte |= 128;	
		}
		urlaubDaten += String.format("%02x", hoechstesByte);
		optionString += urlaubDaten;
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.urlaubAusString(urlaubDaten);
	}
	
	/**
	 * Uses the end string from the current UrlaubsDaten for both the command and the model.
	 */
	@Override
	public void urlaubAbbrechen(){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += "00";
		optionString += "34";
		optionString += leistendaten.getUrlaub().urlaubBeendenString();
		optionString = addProtocolDataLength(optionString);
		

		Log.d("GatewayService", "Beende Urlaub");
		
		sendePerThread(optionString);
		leistendaten.urlaubAusString(leistendaten.getUrlaub().urlaubBeendenString());
	}
	
	/**
	 * Startet das Anlernen eines Senders am Kanal
	 * @param kanalnummer 
	 */
	@Override
	public void anlernenSender(int kanalnummer){
		// The learn and unlearn methods send a data-less command for the channel and set a model
		// flag at once; neueAnlernInfo later overwrites these flags with the state the gateway
		// reports.
		String optionString = "07";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "3a";
		
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanalnummer].anlernenAktiv = true;
	}
	
	@Override
	public void ablernenSender(int kanalnummer){
		String optionString = "07";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "3b";
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanalnummer].ablernenAktiv = true;
	}
	
	@Override
	public void anlernenEmpfaenger(int kanalnummer){
		String optionString = "07";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "20";
		
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanalnummer].sendetAnlernen = true;
	}
	
	@Override
	public void ablernenEmpfaenger(int kanalnummer){
		String optionString = "07";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += "22";
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanalnummer].sendetAblernen = true;
	}
	
	/**
	 * max1 and max2 are appended unchanged, so they must already be hex text; the channel byte is
	 * fixed at 01.
	 */
	@Override
	public void freigaben(String max1,  String max2){
		String optionString = "09";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "01";
		optionString += "32";
		
		
		optionString += max1;
		optionString += max2;

		sendePerThread(optionString);
	}
	
	@Override
	public boolean wirdKanalBenutzt(int kanal){
		return leistendaten.wirdKanalBenutztLeiste(kanal);
	}

	/**
	 * Sender and window-contact updates both notify the listener through senderUpdate.
	 */
	@Override
	public void neuerSenderStatus(String payload) {
		leistendaten.neuerSenderStatus(payload);
		if (wantsInfo != null){
			wantsInfo.senderUpdate();
		}
	}
	
	@Override
	public void neuerFensterkontaktStatus(String payload) {
		leistendaten.neuerFensterkontaktStatus(payload);
		if (wantsInfo != null){
			wantsInfo.senderUpdate();
		}
		
	}
	
	
	@Override
	public boolean isWindowOpened(int kanal){
		return leistendaten.kanaele[kanal].isFensterOffen();
		
	}
	
	@Override
	public int ersterFreierRaum(){
		return leistendaten.ersterFreierRaum();
	}
	
	@Override
	public int anzahlBenutzerKanaele(){
		return leistendaten.anzahlBenutzerKanaele();
	}
	
	/** 
	 * mappt den Kanal auf einen angezeigten Raum in der Navigation
	 * @param kanalNummer
	 * @return
	 */
	@Override
	public int kanalNummerZuAnzeigeIndex(int kanalNummer){
		return leistendaten.kanalNummerZuAnzeigeIndex(kanalNummer);
	}
	
	/** 
	 * mappt einen angezeigten Raum in der Navigation auf den Kanal
	 * @param index
	 * @return
	 */
	@Override
	public int anzeigeIndexZuKanalnummer(int index){
		return leistendaten.anzeigeIndexZuKanalnummer(index);
	}
	
	/**
	 * Invalid payloads are dropped without notice, and no listener is called even for valid ones.
	 */
	@Override
	public void neueHardwareIDInfo(String payload){
		if (AlreProtokoll.checkHardwareIDInfo(payload)){
			leistendaten.hardwareIDInfoUpdate(AlreProtokoll.nurDaten(payload));
		}
	}
	
	@Override
	public void neueGerateInfos(String payload){
		if (AlreProtokoll.checkGeraeteInfo(payload)){
			leistendaten.geraetedatenUpdate(AlreProtokoll.nurGeraeteDaten(payload));
		}
	}

	/**
	 * Needs the channel array; the write permission is taken from every valid payload before the
	 * channel itself is checked.
	 */
	@Override
	public void neueAnlernInfo(String payload){
		if (leistendaten.kanaele == null){
			return;
		}
		
		if (!AlreProtokoll.checkAnlernInfo(payload)){
			return;
		}
		
		String anlernInfo = AlreProtokoll.nurAnlernInfo(payload);
		
		leistendaten.setSchreibfreigabe(AlreProtokoll.schreibfreigabeAusAnlernInfo(anlernInfo));
		
		
		int kanalNNeuer = AlreProtokoll.kanalnummerVonAnlernInfo(anlernInfo);
		// Info for a channel without data is ignored, but only after the write permission has been
		// stored.
		if (leistendaten.kanaele[kanalNNeuer] == null){
			return;
		}
		
		// Only the reported channel keeps learn flags, copied from the info; every other channel
		// with data has all four cleared, so at most one channel appears in learn mode afterwards.
		for (int kanalNAlt = 0; kanalNAlt < leistendaten.kanaele.length; kanalNAlt++) {
			if (kanalNAlt == kanalNNeuer){
				if (AlreProtokoll.isAnlernenAktiv(anlernInfo)){
					leistendaten.kanaele[kanalNAlt].setzeAnlernZustand(true);
				}else{
					leistendaten.kanaele[kanalNAlt].setzeAnlernZustand(false);
				}
				
				if (AlreProtokoll.isAblernenAktiv(anlernInfo)){
					leistendaten.kanaele[kanalNAlt].setzeAblernZustand(true);
				}else{
					leistendaten.kanaele[kanalNAlt].setzeAblernZustand(false);
				}

				if (AlreProtokoll.sendetAnlernTelegramme(anlernInfo)){
					leistendaten.kanaele[kanalNAlt].setzeSendetAnlernen(true);
				}else{
					leistendaten.kanaele[kanalNAlt].setzeSendetAnlernen(false);
				}
				
				if (AlreProtokoll.sendetAblernTelegramme(anlernInfo)){
					leistendaten.kanaele[kanalNAlt].setzeSendetAblernen(true);
				}else{
					leistendaten.kanaele[kanalNAlt].setzeSendetAblernen(false);
				}
				
			}else if (leistendaten.kanaele[kanalNAlt] != null) {
				// alle anderen Kanaele zuruecksetzen
				leistendaten.kanaele[kanalNAlt].setzeAblernZustand(false);
				leistendaten.kanaele[kanalNAlt].setzeAnlernZustand(false);
				leistendaten.kanaele[kanalNAlt].setzeSendetAnlernen(false);
				leistendaten.kanaele[kanalNAlt].setzeSendetAblernen(false);
			}
		}
		
		// Only a payload longer than the basic info carries a hint code; neutral and success codes
		// are never shown.
		if (payload.length() > AlreProtokoll.anlernInfoStringLaenge){
			int anlernhinweis = AlreProtokoll.getAnlernhinweisCode(anlernInfo);
			if (anlernhinweis == AlreProtokoll.anlernhinweis_neutral || anlernhinweis == AlreProtokoll.anlernhinweis_success || kannAnlernhinweiseZeigen == null){
				return;
			}
			
			kannAnlernhinweiseZeigen.zeigeAnlernhinweis(anlernhinweis);
		}
	}

	@Override
	public boolean istAnlernenAktiv(int kanal){
		if(leistendaten.kanaele[kanal] == null){
			return false;
		}
		return leistendaten.kanaele[kanal].anlernenAktiv;
	}
	
	@Override
	public boolean istAblernenAktiv(int kanal){
		if(leistendaten.kanaele[kanal] == null){
			return false;
		}
		return leistendaten.kanaele[kanal].ablernenAktiv;
	}
	
	@Override
	public boolean istBatterieLeerKanal(int kanal){
		if(leistendaten.kanaele[kanal] == null){
			return false;
		}
		return leistendaten.kanaele[kanal].battLow; 
	}
	
	@Override
	public boolean istInternerFehlerAnKanal(int kanal){
		if(leistendaten.kanaele[kanal] == null){
			return false;
		}
		return leistendaten.kanaele[kanal].internerFehler;
	}
	
	@Override
	public boolean istVerbindungsverlustKanal(int kanal){
		if (leistendaten.kanaele[kanal] == null) {
			return false;
		}
		// Bit 6 des Kanalmodus = Verbindungsverlust
		return (leistendaten.kanaele[kanal].kanalModus & LeistenKanalDaten.ERRORCONNECT_MODUS) != 0;
	}
	
	/**
	 * Cancelling the timer ends its self-restart loop together with the service.
	 */
	@Override
	public void onDestroy(){
		Log.d("GatewayService", "Destorying: " +myGateway.ipList);
		updatetimer.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Central states combine the manual software setting with the hardware input; the Manuell and
	 * Kontakt variants below report one side each.
	 */
	@Override
	public boolean istZentralAus(){
		return leistendaten.istManuellAUS() || leistendaten.gibtEineHardwareAUSVor();
	}
	
	@Override
	public boolean istZentralAusManuell(){
		return leistendaten.istManuellAUS();
	}
	
	@Override
	public boolean istZentralAusKontakt(){
		return leistendaten.gibtEineHardwareAUSVor();
	}
	
	@Override
	public boolean istZentralECO(){
		return leistendaten.istManuellECO() || leistendaten.gibtEineHardwareECOVor();
	}
	
	@Override
	public boolean istZentralECOManuell(){
		return leistendaten.istManuellECO();
	}
	
	@Override
	public boolean istZentralECOKontakt(){
		return leistendaten.gibtEineHardwareECOVor();
	}
	
	@Override
	public boolean kannAnlageHeizen(){
		return leistendaten.kannAnlageHeizen();
	}
	@Override
	public boolean kannAnlageKuehlen(){
		return leistendaten.kannAnlageKuehlen();
	}
	@Override
	public boolean gibtHardwareHeizenVor(){
		return leistendaten.gibtEineHardwareHeizenVor();
	}
	@Override
	public boolean gibtHardwareKuehlenVor(){
		return leistendaten.gibtEineHardwareKuehlenVor();
	}
	@Override
	public boolean istManuellHeizenEingestellt(){
		return leistendaten.istManuellHeizen();
	}
	@Override
	public boolean istManuellKuehlenEingestellt(){
		return leistendaten.istManuellKuehlen();
	}
	
	/**
	 * The plant-capability methods rewrite only the first device byte and resend the rest
	 * unchanged; here first byte 60 becomes 20.
	 */
	@Override
	public void setzeAnlageKannNurHeizen(){
		String optionString = "0D";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "35";
		String lastData = leistendaten.letzteGerateDaten();
		
		int newStatus = Integer.parseInt(lastData.substring(0,2), 16);
		//	Bit 5 gesetzt = Heizen möglich
		newStatus |= 0x20;
		// Bit 6 gelöscht = Kühlen nicht möglich
		newStatus &= ~0x40;
		optionString += String.format("%02x", newStatus);
		
		
		
		optionString += lastData.substring(2);
		
		sendePerThread(optionString);
		leistendaten.setAnlageKannNurHeizen();
	}
	
	/**
	 * First byte 60 becomes 40.
	 */
	@Override
	public void setzeAnlageKannNurKuehlen(){
		String optionString = "0D";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "35";
		String lastData = leistendaten.letzteGerateDaten();
		
		int newStatus = Integer.parseInt(lastData.substring(0,2), 16);
		//	Bit 5 gelöscht = Heizen nicht möglich
		newStatus &= ~0x20;
		// Bit 6 gesetzt = Kühlen möglich
		newStatus |= 0x40;
		optionString += String.format("%02x", newStatus);
		
		
		
		optionString += lastData.substring(2);
		
		sendePerThread(optionString);
		leistendaten.setAnlageKannNurKuehlen();
	}
	
	/**
	 * First byte 00 becomes 60.
	 */
	@Override
	public void setzeAnlageKannHeizenKuehlen(){
		String optionString = "0D";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "35";
		String lastData = leistendaten.letzteGerateDaten();
		
		int newStatus = Integer.parseInt(lastData.substring(0,2), 16);
		//	Bit 5 gesetzt = Heizen möglich
		newStatus |= 0x20;
		// Bit 6 gesetzt = Kühlen möglich
		newStatus |= 0x40;
		optionString += String.format("%02x", newStatus);
		
		
		
		optionString += lastData.substring(2);
		
		sendePerThread(optionString);
		leistendaten.setAnlageKannHeizenKuehlen();
	}
	
	/**
	 * Bits 3 and 4 are kept exclusive: setting one clears the other, e.g. first byte 10 becomes
	 * 08, and the two model flags are set the same way.
	 */
	@Override
	public void setzeAnlageManuellHeizen(){
		String optionString = "0D";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "35";
		String lastData = leistendaten.letzteGerateDaten();
		
		int newStatus = Integer.parseInt(lastData.substring(0,2), 16);
		//	Bit 3 gesetzt = forciert Heizen
		newStatus |= 8;
		// Bit 4 gelöscht	
		newStatus &= ~0x10;
		optionString += String.format("%02x", newStatus);
		
		
		
		optionString += lastData.substring(2);
		
		sendePerThread(optionString);
		leistendaten.setManuellHeizen(true);
		leistendaten.setManuellKuehlen(false);
	}
	
	/**
	 * First byte 18 becomes 10.
	 */
	@Override
	public void setzeAnlageManuellKuehlen(){
		String optionString = "0D";
		optionString += leistendaten.adresse();
		
		optionString += "04";
		optionString += "00";
		optionString += "35";
		String lastData = leistendaten.letzteGerateDaten();
		
		int newStatus = Integer.parseInt(lastData.substring(0,2), 16);
		//	Bit 3 gelöscht
		newStatus &= ~8;
		// Bit 4 gesetzt = forciert Kuehlen
		newStatus |= 0x10;
		optionString += String.format("%02x", newStatus);
		
		
		
		optionString += lastData.substring(2);
		
		sendePerThread(optionString);
		leistendaten.setManuellHeizen(false);
		leistendaten.setManuellKuehlen(true);
	}
	
	/**
	 * Queues a channel-data read; each reply is handled by neueKanaldaten.
	 */
	@Override
	public void getKanalInfo(){
		
		Thread updateThread = new Thread(getKanalInfoThreadName) {
			@Override
			public void run() {

				myGateway.kanaldatenholen();
				serveQueue();
			}
		};
		addToQueue(updateThread);
	}
	
	/**
	 * The channel number comes from the payload itself, not from the request that caused it.
	 */
	@Override
	public void neueKanaldaten(String payload){
		if (!AlreProtokoll.checkKanaldaten(payload)){
			return;
		}
		int kanalnummer = AlreProtokoll.kanalnummerAusString(payload);
		
		leistendaten.kanaele[kanalnummer].neueKanalDaten(AlreProtokoll.nurKanalInfo(payload));

		if (wantsInfo != null)
			wantsInfo.datenUpdate();
	}
	
	@Override
	public boolean ventilSchutzTeilnahmeAnKanal(int kanal){
		return leistendaten.istKanalVentilschutzTeilnehmer(kanal);
	}

	/**
	 * Channel byte is 00 and the data part comes from Leiste; the model is not changed here, only
	 * by a later neueVentilschutzInfo.
	 */
	@Override
	public void ventilschutzAktivierenAnKanal(int kanal){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", 0);
		optionString += "2F";
		optionString += leistendaten.ventilschutzAktivierenAnKanal(kanal);
		
		optionString = addProtocolDataLength(optionString);
		
		
		sendePerThread(optionString);
	}

	@Override
	public void ventilschutzDeaktivierenAnKanal(int kanal){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", 0);
		optionString += "2F";
		optionString += leistendaten.ventilschutzDeaktivierenAnKanal(kanal);
		
		optionString = addProtocolDataLength(optionString);
		
		
		sendePerThread(optionString);
	}

	@Override
	public boolean istPartyAktiv(){
		return leistendaten.istPartyAktiv();
	}

	
	/**
	 * The four release methods rebuild the whole channel flag byte from the model and change one
	 * bit: 1 heating release, 2 cooling release, then 4 ignoreHardwareSoll, 8 internerFehler, 16
	 * taupunkt, 32 hardwareECO, 64 hardwareAUS, 128 istKuehlen, followed by the group byte. With
	 * heating released and istKuehlen set, this sends 83.
	 */
	@Override
	public void setzeKanalDarfKuehlen(int kanal){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanal);
		optionString += "32";

		int modus = 2;
		
		// bestehende Einstellungen beibehalten
		if (leistendaten.kanaele[kanal].heizFreigabe){
			modus |= 1;
		}
		
		if (leistendaten.kanaele[kanal].ignoreHardwareSoll){
			modus |= 4;
		}
		
		if (leistendaten.kanaele[kanal].internerFehler){
			modus |= 8;
		}
		
		if (leistendaten.kanaele[kanal].taupunkt){
			modus |= 16;
		}
		
		if (leistendaten.kanaele[kanal].hardwareECO){
			modus |= 32;
		}
		
		if (leistendaten.kanaele[kanal].hardwareAUS){
			modus |= 64;
		}
		
		if (leistendaten.kanaele[kanal].istKuehlen){
			modus |= 128;
		}
		
		optionString += String.format("%02x", modus);
		optionString += String.format("%02x", leistendaten.kanaele[kanal].gruppenZugehoerigkeit);
		
		
		optionString = addProtocolDataLength(optionString);
		sendePerThread(optionString);
		leistendaten.kanaele[kanal].kuehlFreigabe = true;
		
	}
	
	/**
	 * Starts from bit 1 and keeps the cooling release from the model.
	 */
	@Override
	public void setzeKanalDarfHeizen(int kanal){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanal);
		optionString += "32";
		
		int modus = 1;
		
		// bestehende Einstellungen beibehalten
		if (leistendaten.kanaele[kanal].kuehlFreigabe){
			modus |= 2;
		}
		
		if (leistendaten.kanaele[kanal].ignoreHardwareSoll){
			modus |= 4;
		}
		
		if (leistendaten.kanaele[kanal].internerFehler){
			modus |= 8;
		}
		
		if (leistendaten.kanaele[kanal].taupunkt){
			modus |= 16;
		}
		
		if (leistendaten.kanaele[kanal].hardwareECO){
			modus |= 32;
		}
		
		if (leistendaten.kanaele[kanal].hardwareAUS){
			modus |= 64;
		}
		
		if (leistendaten.kanaele[kanal].istKuehlen){
			modus |= 128;
		}
		
		optionString += String.format("%02x", modus);
		optionString += String.format("%02x", leistendaten.kanaele[kanal].gruppenZugehoerigkeit);
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanal].heizFreigabe = true;
	}
	
	/**
	 * Starts from 0, so the cooling release bit is left out while the heating release is kept.
	 */
	@Override
	public void setzeKanalDarfNichtKuehlen(int kanal){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanal);
		optionString += "32";
		
		int modus = 0;
		
		// bestehende Einstellungen beibehalten
		if (leistendaten.kanaele[kanal].heizFreigabe){
			modus |= 1;
		}
		
		if (leistendaten.kanaele[kanal].ignoreHardwareSoll){
			modus |= 4;
		}
		
		if (leistendaten.kanaele[kanal].internerFehler){
			modus |= 8;
		}
		
		if (leistendaten.kanaele[kanal].taupunkt){
			modus |= 16;
		}
		
		if (leistendaten.kanaele[kanal].hardwareECO){
			modus |= 32;
		}
		
		if (leistendaten.kanaele[kanal].hardwareAUS){
			modus |= 64;
		}
		
		if (leistendaten.kanaele[kanal].istKuehlen){
			modus |= 128;
		}
		
		optionString += String.format("%02x", modus);
		optionString += String.format("%02x", leistendaten.kanaele[kanal].gruppenZugehoerigkeit);
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanal].kuehlFreigabe = false;
	}
	
	/**
	 * Starts from 0, so the heating release bit is left out while the cooling release is kept.
	 */
	@Override
	public void setzeKanalDarfNichtHeizen(int kanal){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanal);
		optionString += "32";
		
		int modus = 0;
		
		// bestehende Einstellungen beibehalten
		if (leistendaten.kanaele[kanal].kuehlFreigabe){
			modus |= 2;
		}
		
		if (leistendaten.kanaele[kanal].ignoreHardwareSoll){
			modus |= 4;
		}
		
		if (leistendaten.kanaele[kanal].internerFehler){
			modus |= 8;
		}
		
		if (leistendaten.kanaele[kanal].taupunkt){
			modus |= 16;
		}
		
		if (leistendaten.kanaele[kanal].hardwareECO){
			modus |= 32;
		}
		
		if (leistendaten.kanaele[kanal].hardwareAUS){
			modus |= 64;
		}
		
		if (leistendaten.kanaele[kanal].istKuehlen){
			modus |= 128;
		}
		
		optionString += String.format("%02x", modus);
		optionString += String.format("%02x", leistendaten.kanaele[kanal].gruppenZugehoerigkeit);
		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanal].heizFreigabe = false;
	}
	
	/**
	 * Queues a read of party and vacation data in the slow lane.
	 */
	@Override
	public void partyUrlaubDatenHolen(){
		Thread updateThread = new Thread(partyUrlaubDatenHolenThreadName) {
			@Override
			public void run() {
				myGateway.partyUrlaubDaten();
				serveQueue();
			}
		};
		
		addToQueue(updateThread);
		Log.d("GatewayService", "Partydaten holen");
	}
	
	/**
	 * Invalid party data is dropped without notifying the listener.
	 */
	@Override
	public void neuePartyDaten(String payload){
		if (!AlreProtokoll.checkPartyDaten(payload)){
			return;
		}
		
		
		leistendaten.partyAusString(AlreProtokoll.nurDaten(payload));
		if (wantsInfo != null)
			wantsInfo.partyDatenUpdate();	
	}
	
	@Override
	public PartyDaten getParty(){
		return leistendaten.getParty();
	}
	
	@Override
	public void neueUrlaubsDaten(String payload){
		if (!AlreProtokoll.checkUrlaubsDaten(payload)){
			return;
		}
		
		leistendaten.urlaubAusString(AlreProtokoll.nurDaten(payload));
		if (wantsInfo != null)
			wantsInfo.urlaubsDatenUpdate();
	}
	
	@Override
	public UrlaubsDaten getUrlaub(){
		return leistendaten.getUrlaub();
	}
	
	@Override
	public int teilnehmerVonLeisteZuTeilnehmerVonGenutzten(int sender){
		return leistendaten.teilnehmerVonLeisteZuTeilnehmerVonGenutzten(sender);
	}
	
	@Override
	public int teilnehmerVonGenutztenZuTeilnehmerVonLeiste(int sender){
		return leistendaten.teilnehmerVonGenutztenZuTeilnehmerVonLeiste(sender);
	}
	
	/**
	 * The flag byte comes from the channel's own string builder; the model flag is set right after
	 * queuing.
	 */
	@Override
	public void ignoreSollwert(int kanal){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanal);
		optionString += "32";
		optionString += leistendaten.kanaele[kanal].ignoreSollwertString();

		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanal].ignoreHardwareSoll = true;
		
	}

	@Override
	public void useSollwert(int kanal){
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanal);
		optionString += "32";
		optionString += leistendaten.kanaele[kanal].useSollwertString();

		
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
		leistendaten.kanaele[kanal].ignoreHardwareSoll = false;
	}
	
	/**
	 * @param kanalnummer
	 * @param optionType
	 * @return Adresse, "04", Kanalnummer und Optionstyp
	 */
	private String createGatewayCommandHeader(int kanalnummer, String optionType) {
		String optionString = "" + leistendaten.adresse();
		optionString += "04";
		optionString += String.format("%02x", kanalnummer);
		optionString += optionType;
		return optionString;
	}
	/**
	 * @param PDU	Gateway Command PDU
	 * @return PDU with prepended length
	 */
	private String addProtocolDataLength(String PDU) {
		// The length counts bytes, i.e. half the hex digits: a 14-digit PDU gets 07 in front. An
		// even digit count and a body under 256 bytes keep the prefix at two digits.
		return String.format("%02x", PDU.length() / 2) + PDU;
	}
	
	/**
	 * The sender byte is shifted by CONTACT_SENSOR_DELETE_BYTE_OFFSET; the command is sent only if
	 * its length prefix checks out, otherwise it is logged and dropped.
	 */
	protected void deleteDoorAndWindowContactSensor(int kanalnummer, int senderNummer){
		String optionString = createGatewayCommandHeader(kanalnummer, "1b");
		optionString += String.format("%02x", senderNummer + AlreProtokoll.CONTACT_SENSOR_DELETE_BYTE_OFFSET);
		optionString = addProtocolDataLength(optionString);
		if (isGatewayCommandPDUValid(optionString)){
			Log.d(getClass().getSimpleName(), " Sending Command: " +optionString);
			sendePerThread(optionString);
		}else {
			Log.e(getClass().getSimpleName(), "Command not valid: " +optionString);
		}
	}
	
	/**
	 * The model is updated only when the command passes the length check, and before the command
	 * is queued.
	 */
	@Override
	public void setControlAtOpenedWindowContact(int kanalnummer, boolean isControlDeactiviert){
		String optionString = createGatewayCommandHeader(kanalnummer, "60");
		optionString += String.format("%02x", isControlDeactiviert ? 0x01 : 0x00);
		optionString = addProtocolDataLength(optionString);
		if (isGatewayCommandPDUValid(optionString)){
			leistendaten.kanaele[kanalnummer].resetEcoControlOnAtOpenContact(isControlDeactiviert);
			Log.d(getClass().getSimpleName(), " Sending Command: " +optionString);
			sendePerThread(optionString);
		}else {
			Log.e(getClass().getSimpleName(), "Command not valid: " +optionString);
		}
	}
	
	/**
	 * @param optionString
	 * @return true, wenn die Längenangabe zu den Daten passt
	 */
	boolean isGatewayCommandPDUValid(String optionString) {
		// Example 0212ab: prefix 02, body of 4 digits = 2 × 2, so true. Null or two characters or
		// fewer give false; a non-hex prefix throws NumberFormatException.
		if (optionString == null || optionString.length() <= 2){
			return false;
		}
		int valueOfdataLength = Integer.parseInt(optionString.substring(0, 2),16);
		String protokollDaten = optionString.substring(2);
		if (protokollDaten.length() == valueOfdataLength * 2){
			return true;
		}else {
			return false;
		}	
	}
	
	@Override
	public void neueVentilschutzInfo(String payload) {
		if (!AlreProtokoll.checkVentilschutzDaten(payload)){
			return;
		}
		leistendaten.updateVentilSchutz(AlreProtokoll.nurDaten(payload));
		
	}
	
	@Override
	public void autoDetectData(String payload){
		if (payload == null){
			return;
		}
		// The decimal cases equal the hex option codes used when sending: 40 = 0x28 time, 51 =
		// 0x33 party, 52 = 0x34 vacation, 47 = 0x2F ventilschutz, 53 = 0x35 device data.
		int FN = AlreProtokoll.funktionsnummerAusDaten(payload);
		switch (FN) {
		case 40: 
			neueZeit(payload);
			break;
			
		case 51:
			neuePartyDaten(payload);
			break;
			
		case 52:

			neueUrlaubsDaten(payload);
			break;
			
		case 47:
			neueVentilschutzInfo(payload);
			break;
			
		case 53:
			neueGerateInfos(payload);
			break;
			
		default:
			Log.d("GatewayService", "unknown FN: "+ payload);
			break;
		}
	}
	
	/**
	 * @param kanal
	 * @param senderPosition Position, die als Node.senderNummer zu finden ist
	 */
	@Override
	public void senderloeschen(int kanal, int senderPosition){
		String optionString = createGatewayCommandHeader(kanal, "1b");
		int senderPositionProtokoll = 0; // default
		// Maps the zero-based position to a protocol slot: 0 gives 1, or 2 on typ3 channels; 1 and
		// 2 give 3 and 4; 3 to 9 give 6 to 12; any other position sends 0.
		switch (senderPosition + 1) { //senderPosition + 1  = Sendernummer aus Node.senderNummer
		case 1:
			senderPositionProtokoll = 1;
			if (leistendaten.kanaele[kanal].typ2){
				senderPositionProtokoll = 1;
			}
			if (leistendaten.kanaele[kanal].typ3){
				senderPositionProtokoll = 2;
			}
			break;
		case 2:
			senderPositionProtokoll = 3;
			break;
		case 3:
			senderPositionProtokoll = 4;
			break;
		case 4:
			senderPositionProtokoll = 6;
			break;
		case 5:
			senderPositionProtokoll = 7;
			break;
		case 6:
			senderPositionProtokoll = 8;
			break;
		case 7:
			senderPositionProtokoll = 9;
			break;
		case 8:
			senderPositionProtokoll = 10;
			break;
		case 9:
			senderPositionProtokoll = 11;
			break;
		case 10:
			senderPositionProtokoll = 12;
			break;

		default:
			break;
		}
		
		optionString += String.format("%02x",senderPositionProtokoll);
		optionString = addProtocolDataLength(optionString);
		
		sendePerThread(optionString);
	}
	
	/**
	 * Window contacts go through the contact delete path with a one-based number; every other type
	 * goes through senderloeschen with the zero-based position.
	 */
	@Override
	public void deleteSender(int kanalNummer, int senderPosition,
			int senderTyp) {
		switch (senderTyp) {
		case AlreProtokoll.DEVICE_TYPE_WINDOW_CONTACT:
			deleteDoorAndWindowContactSensor(kanalNummer, senderPosition + 1);
			break;

		default:
			senderloeschen(kanalNummer, senderPosition);
			break;
		}
		
	}

	/**
	 * With the portal, write permission is always reported.
	 */
	@Override
	public boolean hatSchreibfreigabe() {
		return leistendaten.getSchreibfreigabe() || GatewayInterface.portalWirdBenutzt;
	}

	@Override
	public String getFirmware() {
		
		return leistendaten.getFirmwareString();
	}

	/**
	 * The production getters all parse the same stored hardware ID info, so their results depend
	 * on neueHardwareIDInfo having stored valid data.
	 */
	@Override
	public String getHerstelldatum() {
		
		return AlreProtokoll.herstelldatumAusHardwareIDInfo(leistendaten.getProduktionsdaten());
	}
	

	@Override
	public String getArtikelnummer() {
		
		return AlreProtokoll.artikelnummerAusHardwareIDInfo(leistendaten.getProduktionsdaten());
	}
	
	@Override
	public String getFunkmodulArtikelnummer() {
		
		return AlreProtokoll.funkmodul_artikelnummerAusHardwareIDInfo(leistendaten.getProduktionsdaten());
	}
	
	@Override
	public String getFunkmodulSoftware() {
		
		return AlreProtokoll.funkmodul_SoftwareAusHardwareIDInfo(leistendaten.getProduktionsdaten());
	}

	@Override
	public void schreibfreigabeAnfragen() {
		this.frageNachSchreibfreigabe();
		
	}
	
	@Override
	public void neueDutyCycleInfo(String payload) {
		if (!AlreProtokoll.checkDutyCycleDaten(payload)){
			return;
		}
		leistendaten.updateDutyCycle(AlreProtokoll.nurDaten(payload));
	}

	/**
	 * Only null payloads are skipped; any other string is stored as it is.
	 */
	@Override
	public void neueFirmwareversionInfo(String payload) {
		if (payload != null){
			leistendaten.setFirmwareString(payload);
		}
		
	}

	@Override
	public int getDutyCycle() {
		return leistendaten.getDutyCycle();
	}

	@Override
	public boolean isDutyCycleBlock() {
		
		return leistendaten.isDutyCycleBlock();
	}
	
	/**
	 * Each round lasts 30.9 s with a tick every 5 s; ticks poll discovery and rooms, and the
	 * finish reads time and channel data and starts the next round.
	 */
	private final CountDownTimer localupdatetimer = new CountDownTimer(timeReadInterval_local + 900, refreshInterval_local) {

        public void onTick(long millisUntilFinished) {
        	Thread updateThread = new Thread(localupdatetimerOnTickThreadName) {
    			@Override
    			public void run() {
    				
    				// While the app is paused the tick does no gateway work, but it still clears
    				// dataUpdateRunning and passes the queue on.
    				if (!Startbildschirm.appPaused){
    					myGateway.explore();
    					myGateway.rooms();
    				}

					dataUpdateRunning = false;
    				serveQueue();
    			}
    		};
			
    		// nur wenn nicht schon eins hinter der Schlange ist (und eine Connection besteht)
    		if (serviceConnections > 0 && !dataUpdateRunning){	
        	
    			dataUpdateRunning = true;
    			addToQueue(updateThread);
    		}

        }

        public void onFinish() {
        	// No finish job is queued while unbound, but the timer still restarts below, so
        	// polling resumes as soon as a client binds.
        	if (serviceConnections > 0){
        		Thread updateThread = new Thread(localupdatetimeronFinishThreadName) {
        			@Override
        			public void run() {
        				if (!Startbildschirm.appPaused){
        					myGateway.timeFromGateway();
	        				
	        				
	        				myGateway.kanaldatenholen();
	        				appLongPaused = false;
        				}else{
        					// wird dann später in checkNeedsRefresh geholt
        					appLongPaused = true;
        				}
        				
        				serveQueue();
        			}
        		};
				addToQueue(updateThread);
        	}
        	
        	
            // Resetting serving lets the next addToQueue start the queue again if its last thread
            // ended without serving it; a thread still running serves it itself. The timer then
            // restarts itself, so polling continues until cancel() is called in dataError,
            // timeoutError, noGatewayError or onDestroy.
            if (laufenderThread == null || !laufenderThread.isAlive()) serving = false;
            dataUpdateRunning = false;
            updatetimer.start();
        }
     };
     
     
    /**
     * Each round lasts 540.9 s with a tick every 180 s; unlike the local timer, ticks also read
     * channel data and the finish reads only the time.
     */
    private final CountDownTimer portalupdatetimer = new CountDownTimer(timeReadInterval_portal + 900, refreshInterval_portal) {

		@Override
        public void onTick(long millisUntilFinished) {
        	Thread updateThread = new Thread(portalupdatetimerOnTickThreadName) {
    			@Override
    			public void run() {
    				if (!Startbildschirm.appPaused){

    					myGateway.explore();
        				myGateway.rooms();
        				
	        				
	        				myGateway.kanaldatenholen();
    				}

    				dataUpdateRunning = false;
    				serveQueue();
    			}
    		};
			
    		// nur wenn nicht schon eins hinter der Schlange ist (und eine Connection besteht)
    		if (serviceConnections > 0 && !dataUpdateRunning){
    			
    			dataUpdateRunning = true;
    			addToQueue(updateThread);
    		}

        }

        public void onFinish() {
        	if (serviceConnections > 0){
        		Thread updateThread = new Thread(portalupdatetimerOnFinishThreadName) {
        			@Override
        			public void run() {
        				if (!Startbildschirm.appPaused){
        					myGateway.timeFromGateway();
        					appLongPaused = false;
        				}else{
        					// wird dann später in checkNeedsRefresh geholt
        					appLongPaused = true;
        				}
        				serveQueue();
        			}
        		};
				addToQueue(updateThread);
        	}
        	
        	
            // Same reset of dataUpdateRunning and serving as in the local timer's onFinish, in the
            // opposite order; neither depends on the other.
            dataUpdateRunning = false;
            if (laufenderThread == null || !laufenderThread.isAlive()) serving = false;
            updatetimer.start();
        }
     };
     
     /**
      * Clients get the service object itself from getService and call its datenZugriff methods
      * directly.
      */
     public class GatewayServiceBinder extends Binder implements datenZugriff.getDatenZugriff{
         @Override
         public datenZugriff getService() {
           return GatewayService.this;
         }
     }
}
