package de.branorex.MGCBB;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the gateway's data, locally or through the portal, and hands each value to the
 * GatewayData callback that takes it.
 *
 * A local gateway is reached at "http://" + address (port 80, or the port the address carries,
 * e.g. "127.0.0.1:8080"). Its pages hold one value between the ...Marker constants of
 * AlreProtokoll: status.xml the channel status telegrams (&lt;Einstellung_Knn&gt;) plus device info,
 * hardware ID, learn state, duty cycle, valve protection and firmware; status_33 the time,
 * status_34 the names (&lt;Raum_Namenn/&gt; after a factory reset), status_35 party and holiday,
 * status_37 the channel data (&lt;kanalnnDN&gt;), status_38?kanal=k the 14 day programs of channel k
 * (&lt;SchaltZnn&gt;, nn = day index 0..13), status_39 the senders (&lt;SenInfonn&gt;), status_41 the
 * window contacts (&lt;KonSeninfonn&gt;). A command is a GET of Smartphone.htm?CMD_96=telegram; the
 * answer may carry the new state as a telegram between &lt;cmd96&gt; marks.
 */
public class GatewayInterface {

	public static boolean portalWirdBenutzt = false;

	/** UDP port the gateways listen on for the search datagram. */
	public static final int SUCHPORT = 24242;
	/**
	 * System property with the broadcast address(es) of the search, comma separated. Unset means
	 * the broadcast addresses of this machine's network interfaces.
	 */
	public static final String BROADCAST_EINSTELLUNG = "mgcbb.broadcast";

	/** The 14 day programs of one channel: this page + "?kanal=" + channel number (decimal). */
	static final String TagesprogrammHolenURL = AlreProtokoll.StatusabfrageString + "38" + AlreProtokoll.StatusExtensionString + "?kanal=";
	/** End mark of the sender status telegrams on page 39 (window contacts: FensterkontaktEndeMarker). */
	static final String SenderInfoEndeMarker = "</SenInfo";

	private static final int VERBINDUNGS_TIMEOUT = 5000;
	private static final int LESE_TIMEOUT = 10000;
	/**
	 * Failed commands are handed back through connectionError, which sends them again. After this
	 * many failures in a row the gateway counts as gone, so a dead gateway cannot keep the
	 * command lane busy forever.
	 */
	private static final int MAX_FEHLER_IN_FOLGE = 3;

	/** Gateways found by the search or by checkIPs, by address. */
	private static final Map<String, gateData> gefundeneGates = new LinkedHashMap<String, gateData>();
	/** Addresses in gefundeneGates that the search found (with the time of their last answer). */
	private static final Map<String, Long> perSuche = new LinkedHashMap<String, Long>();
	/** Addresses in gefundeneGates that checkIPs found. */
	private static final Set<String> perPruefung = new HashSet<String>();
	private static int pruefNummer = 0;
	/** Portal gateways of the logged-in account, by hardware ID. */
	private static final Map<String, gateData> portalGates = new LinkedHashMap<String, gateData>();
	private static final Map<String, String> portalLetzteMeldung = new LinkedHashMap<String, String>();
	private static portalLoginInterface loginDelegate;

	public interface GatewayData {
		void neueDaten(String payload);
		void neueNamen(String payload);
		void neueZeit(String payload);
		void neuesTagesprogramm(String payload, int kanal, int tag);
		void neuerSenderStatus(String payload);
		void neuerFensterkontaktStatus(String payload);
		void neueHardwareIDInfo(String payload);
		void neueGerateInfos(String payload);
		void neueAnlernInfo(String payload);
		void neueKanaldaten(String payload);
		void neuePartyDaten(String payload);
		void neueUrlaubsDaten(String payload);
		void neueVentilschutzInfo(String payload);
		void neueDutyCycleInfo(String payload);
		void neueFirmwareversionInfo(String payload);
		void autoDetectData(String payload);
		void dataError();
		void connectionError(String reason);
		void timeoutError();
		void noGatewayError();
	}

	public interface anlernhinweiseInterface {
		void zeigeAnlernhinweis(int hinweis);
	}

	public interface portalLoginInterface {
		void loginError();
		void noServerError();
		void gatesFound();
		void otherError(String error);
		void portalSessionEnded();
		void accountLocked(String name);
		void invalidCredentials();
	}

	private final GatewayService service;
	private GatewayData delegate;
	public String ipList;
	/** Requests in a row that found no gateway; a successful answer resets it. */
	private int fehlerInFolge = 0;

	public GatewayInterface(GatewayService service) {
		this.service = service;
		ipList = AlreProtokoll.ipList;
	}

	public void setDelegate(GatewayData delegate) {
		this.delegate = delegate;
	}

	/**
	 * Starts a search in the background and returns at once (it is called on the main thread).
	 * The search datagram goes to the broadcast address(es); every answer holding
	 * BroadCastFinalAnswerString during timeToFindGates names a gateway at the answer's address.
	 * An answer may name an HTTP port after the mark ("bathomegate 8080"); the gateway is then
	 * listed as "address:port". Name, hardware ID and write permission come from the gateway's
	 * pages; a gateway whose pages do not answer is listed as not reachable. Each call sends the
	 * datagram again (searches may overlap); at its end a search drops the gateways that have not
	 * answered since it began.
	 */
	public static void FindGateways() {
		Thread suche = new Thread("FindGateways") {
			@Override
			public void run() {
				suchen();
			}
		};
		suche.setDaemon(true);
		suche.start();
	}

	private static void suchen() {
		long beginn = System.currentTimeMillis();
		Set<String> gefunden = new HashSet<String>();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			byte[] anfrage = AlreProtokoll.BroadCastString.getBytes("UTF-8");
			for (InetAddress ziel : broadcastAdressen()) {
				try {
					socket.send(new DatagramPacket(anfrage, anfrage.length, ziel, SUCHPORT));
				} catch (IOException e) {
					Log.d("GatewayInterface", "Suche an " + ziel + " nicht gesendet: " + e);
				}
			}
			long ende = beginn + AlreProtokoll.timeToFindGates;
			byte[] puffer = new byte[1024];
			long rest;
			while ((rest = ende - System.currentTimeMillis()) > 0) {
				socket.setSoTimeout((int) rest);
				DatagramPacket antwort = new DatagramPacket(puffer, puffer.length);
				try {
					socket.receive(antwort);
				} catch (SocketTimeoutException e) {
					break;
				}
				String text = new String(antwort.getData(), 0, antwort.getLength(), "UTF-8");
				int marke = text.indexOf(AlreProtokoll.BroadCastFinalAnswerString);
				if (marke == -1) {
					continue;
				}
				String adresse = antwort.getAddress().getHostAddress();
				String port = text.substring(marke + AlreProtokoll.BroadCastFinalAnswerString.length()).trim();
				if (port.matches("[0-9]{1,5}") && !port.equals("80")) {
					adresse += ":" + port;
				}
				if (gefunden.add(adresse)) {
					gateData gate = gateInfoHolen(adresse);
					synchronized (GatewayInterface.class) {
						gefundeneGates.put(adresse, gate != null ? gate : new gateData());
						perSuche.put(adresse, System.currentTimeMillis());
					}
				}
			}
		} catch (IOException e) {
			Log.d("GatewayInterface", "Suche fehlgeschlagen: " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
			synchronized (GatewayInterface.class) {
				// Gateways that have not answered since this search began leave the list, unless
				// they are saved addresses that answered checkIPs.
				for (Iterator<Map.Entry<String, Long>> it = perSuche.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Long> eintrag = it.next();
					if (eintrag.getValue() < beginn) {
						it.remove();
						if (!perPruefung.contains(eintrag.getKey())) {
							gefundeneGates.remove(eintrag.getKey());
						}
					}
				}
			}
		}
	}

	private static List<InetAddress> broadcastAdressen() throws IOException {
		List<InetAddress> ziele = new ArrayList<InetAddress>();
		String einstellung = System.getProperty(BROADCAST_EINSTELLUNG);
		if (einstellung != null && einstellung.trim().length() > 0) {
			for (String adresse : einstellung.split(",")) {
				if (adresse.trim().length() > 0) {
					ziele.add(InetAddress.getByName(adresse.trim()));
				}
			}
			return ziele;
		}
		if (NetworkInterface.getNetworkInterfaces() == null) {
			return ziele;
		}
		for (NetworkInterface netz : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!netz.isUp() || netz.isLoopback()) {
				continue;
			}
			for (InterfaceAddress adresse : netz.getInterfaceAddresses()) {
				if (adresse.getBroadcast() != null && !ziele.contains(adresse.getBroadcast())) {
					ziele.add(adresse.getBroadcast());
				}
			}
		}
		return ziele;
	}

	/**
	 * Asks the gateway at this address for its status and names pages.
	 * @return name (of channel 0, null if empty), hardware ID and write permission, reachable; null
	 * if nothing answers there or the answer is not a gateway's status page
	 */
	private static gateData gateInfoHolen(String adresse) {
		try {
			String status = httpHolen(AlreProtokoll.HTTP_PROTOCOL_STRING + adresse + AlreProtokoll.StatusdatenHolenURL);
			if (status == null || status.indexOf(AlreProtokoll.KnownTestStartMarker) == -1) {
				return null;
			}
			gateData gate = new gateData();
			String id = ersterWert(status, AlreProtokoll.HardwareIDInfoStartMarker, AlreProtokoll.HardwareIDInfoEndeMarker);
			if (istTelegramm(id) && AlreProtokoll.checkHardwareIDInfo(id)) {
				gate.hardwareID = AlreProtokoll.hardwareIDAusHardwareIDInfo(AlreProtokoll.nurDaten(id));
			}
			String anlern = ersterWert(status, AlreProtokoll.AnlernInfoStartMarker, AlreProtokoll.AnlernInfoEndeMarker);
			gate.schreibFreigabe = istTelegramm(anlern) && AlreProtokoll.checkAnlernInfo(anlern)
					&& AlreProtokoll.schreibfreigabeAusAnlernInfo(AlreProtokoll.nurAnlernInfo(anlern));
			String seite = httpHolen(AlreProtokoll.HTTP_PROTOCOL_STRING + adresse + AlreProtokoll.NamenHolenURL);
			String[] namen = seite == null ? null : namenAusSeite(seite);
			if (namen != null && namen[0].length() > 0) {
				gate.name = namen[0];
			}
			gate.erreichbar = true;
			return gate;
		} catch (IOException e) {
			Log.d("GatewayInterface", adresse + " antwortet nicht: " + e);
			return null;
		}
	}

	public static synchronized String[] gefundeneIPAdressen() {
		return gefundeneGates.keySet().toArray(new String[0]);
	}

	public static synchronized String nameZuIP(String ip) {
		gateData gate = gefundeneGates.get(ip);
		return gate == null ? null : gate.name;
	}

	public static synchronized boolean hatSchreibfreigabe(String ip) {
		gateData gate = gefundeneGates.get(ip);
		return gate != null && gate.schreibFreigabe;
	}

	public static synchronized boolean istErreichbar(String ip) {
		gateData gate = gefundeneGates.get(ip);
		return gate != null && gate.erreichbar;
	}

	/**
	 * Sends the write-permission request to this gateway in the background, then reads the
	 * gateway's state again for the list.
	 */
	public static void schreibfreigabeAnfragen(final String ip) {
		new Thread("schreibfreigabeAnfragen") {
			@Override
			public void run() {
				try {
					httpHolen(AlreProtokoll.HTTP_PROTOCOL_STRING + ip + AlreProtokoll.SteuerkommandoString
							+ AlreProtokoll.schreibFreigabeAnfrageString());
				} catch (IOException e) {
					Log.d("GatewayInterface", "Schreibfreigabe nicht angefragt: " + e);
					return;
				}
				gateData gate = gateInfoHolen(ip);
				synchronized (GatewayInterface.class) {
					if (gate != null && gefundeneGates.containsKey(ip)) {
						gefundeneGates.put(ip, gate);
					}
				}
			}
		}.start();
	}

	/**
	 * Asks each saved address (one a line) in the background and lists those that answer as
	 * gateways like found ones. Addresses of an earlier call that are no longer saved leave the
	 * list at once (unless the search found them). Only the latest call changes the list.
	 */
	public static void checkIPs(String lines) {
		final List<String> adressen = new ArrayList<String>();
		for (String zeile : lines.split("\n")) {
			if (zeile.trim().length() > 0 && !adressen.contains(zeile.trim())) {
				adressen.add(zeile.trim());
			}
		}
		final int nummer;
		synchronized (GatewayInterface.class) {
			nummer = ++pruefNummer;
			for (Iterator<String> it = perPruefung.iterator(); it.hasNext();) {
				String adresse = it.next();
				if (!adressen.contains(adresse)) {
					it.remove();
					if (!perSuche.containsKey(adresse)) {
						gefundeneGates.remove(adresse);
					}
				}
			}
		}
		new Thread("checkIPs") {
			@Override
			public void run() {
				for (String adresse : adressen) {
					gateData gate = gateInfoHolen(adresse);
					synchronized (GatewayInterface.class) {
						if (nummer != pruefNummer) {
							return;
						}
						if (gate != null) {
							gefundeneGates.put(adresse, gate);
							perPruefung.add(adresse);
						} else if (perPruefung.remove(adresse) && !perSuche.containsKey(adresse)) {
							gefundeneGates.remove(adresse);
						}
					}
				}
			}
		}.start();
	}

	public static synchronized String[] gefundenePortalGates() {
		return portalGates.keySet().toArray(new String[0]);
	}

	public static synchronized String[] weitereGefundenePortalGates() {
		java.util.List<String> weitere = new java.util.ArrayList<String>();
		for (Map.Entry<String, gateData> e : portalGates.entrySet()) {
			boolean lokal = false;
			for (gateData lokalesGate : gefundeneGates.values()) {
				lokal |= e.getKey().equals(lokalesGate.hardwareID);
			}
			if (!lokal) {
				weitere.add(e.getKey());
			}
		}
		return weitere.toArray(new String[0]);
	}

	public static synchronized String portalNameZuHardwareID(String id) {
		gateData gate = portalGates.get(id);
		return gate == null ? null : gate.name;
	}

	public static synchronized String portalLetzteMeldungVonHardwareID(String id) {
		String minuten = portalLetzteMeldung.get(id);
		return minuten == null ? "NaN" : minuten;
	}

	public static void sendLoginInfoTo(portalLoginInterface delegate) {
		loginDelegate = delegate;
	}

	public static void portalLoginIfSavedUserData() {
	}

	public static void portalAbmeldung() {
	}

	public static class LoginThread implements Runnable {
		private final String name;
		private final String passwort;

		public LoginThread(String name, String passwort) {
			this.name = name;
			this.passwort = passwort;
		}

		@Override
		public void run() {
		}
	}

	/**
	 * Sends one command (whole telegram with its length byte). A telegram in the answer goes to
	 * autoDetectData. A failed command goes back through connectionError with its URL as the
	 * reason (GatewayService sends it again), until the gateway has failed MAX_FEHLER_IN_FOLGE
	 * times in a row: then timeoutError or noGatewayError. An answer that is no page: dataError.
	 */
	public void sendeKommando(String telegram) {
		String pfad = AlreProtokoll.SteuerkommandoString + telegram;
		String antwort;
		try {
			antwort = holen(pfad);
		} catch (IOException e) {
			if (++fehlerInFolge < MAX_FEHLER_IN_FOLGE) {
				delegate.connectionError(AlreProtokoll.HTTP_PROTOCOL_STRING + ipList + pfad);
			} else {
				keinGateway(e);
			}
			return;
		}
		if (antwort == null) {
			delegate.dataError();
			return;
		}
		String neuerZustand = ersterWert(antwort, AlreProtokoll.portalDataSetStart, AlreProtokoll.portalDataSetEnd);
		if (istTelegramm(neuerZustand)) {
			delegate.autoDetectData(neuerZustand);
		}
	}

	/** Time page: one 34-char time telegram to neueZeit. */
	public void timeFromGateway() {
		String seite = seiteHolen(AlreProtokoll.ZeitHolenURL);
		if (seite == null) {
			return;
		}
		String zeit = ersterWert(seite, AlreProtokoll.ZeitStartMarker, AlreProtokoll.ZeitEndeMarker);
		if (!istTelegramm(zeit)) {
			delegate.dataError();
			return;
		}
		delegate.neueZeit(zeit);
	}

	/**
	 * Status page: device info, hardware ID, learn state, duty cycle, valve protection and firmware
	 * to their callbacks, then the channel status telegrams joined by "\n" to neueDaten.
	 */
	public void explore() {
		String seite = seiteHolen(AlreProtokoll.StatusdatenHolenURL);
		if (seite == null) {
			return;
		}
		List<String> kanaele = telegramme(seite, AlreProtokoll.SollwerteStartMarker, AlreProtokoll.SollwerteEndeMarker);
		if (kanaele == null) {
			return;
		}
		String wert = ersterWert(seite, AlreProtokoll.GeraeteInfoStartMarker, AlreProtokoll.GeraeteInfoEndeMarker);
		if (istTelegramm(wert)) {
			delegate.neueGerateInfos(wert);
		}
		wert = ersterWert(seite, AlreProtokoll.HardwareIDInfoStartMarker, AlreProtokoll.HardwareIDInfoEndeMarker);
		if (istTelegramm(wert)) {
			delegate.neueHardwareIDInfo(wert);
		}
		wert = ersterWert(seite, AlreProtokoll.AnlernInfoStartMarker, AlreProtokoll.AnlernInfoEndeMarker);
		if (istTelegramm(wert)) {
			delegate.neueAnlernInfo(wert);
		}
		wert = ersterWert(seite, AlreProtokoll.DutyCycleStartMarker, AlreProtokoll.DutyCycleEndeMarker);
		if (istTelegramm(wert)) {
			delegate.neueDutyCycleInfo(wert);
		}
		wert = ersterWert(seite, AlreProtokoll.VentilschutzInfoStartMarker, AlreProtokoll.VentilschutzInfoEndeMarker);
		if (istTelegramm(wert)) {
			delegate.neueVentilschutzInfo(wert);
		}
		wert = ersterWert(seite, AlreProtokoll.FirmwareVersionStartMarker, AlreProtokoll.FirmwareVersionEndeMarker);
		if (wert != null) {
			delegate.neueFirmwareversionInfo(wert);
		}
		delegate.neueDaten(verbinden(kanaele));
	}

	/** Names page: decoded names, line i = channel i, to neueNamen. */
	public void rooms() {
		String seite = seiteHolen(AlreProtokoll.NamenHolenURL);
		if (seite == null) {
			return;
		}
		String[] namen = namenAusSeite(seite);
		if (namen == null) {
			delegate.dataError();
			return;
		}
		delegate.neueNamen(verbinden(Arrays.asList(namen)));
	}

	/** Channel data page: each channel's telegram to neueKanaldaten. */
	public void kanaldatenholen() {
		String seite = seiteHolen(AlreProtokoll.KanaldatenHolenURL);
		if (seite == null) {
			return;
		}
		List<String> kanaele = telegramme(seite, AlreProtokoll.KanalDatenMarkerStart, AlreProtokoll.KanalDatenMarkerEnd);
		if (kanaele == null) {
			return;
		}
		for (String kanal : kanaele) {
			delegate.neueKanaldaten(kanal);
		}
	}

	/** Sender page: the channels' sender telegrams, line i = channel i, to neuerSenderStatus. */
	public void senderStatus() {
		String seite = seiteHolen(AlreProtokoll.SenderStatusHolenURL);
		if (seite == null) {
			return;
		}
		List<String> kanaele = telegramme(seite, ">", SenderInfoEndeMarker);
		if (kanaele != null) {
			delegate.neuerSenderStatus(zeileJeKanal(kanaele));
		}
	}

	/** Window contact page: line i = channel i, to neuerFensterkontaktStatus. */
	public void fensterkontaktStatus() {
		String seite = seiteHolen(AlreProtokoll.fensterKontaktStatusHolenURL);
		if (seite == null) {
			return;
		}
		List<String> kanaele = telegramme(seite, ">", AlreProtokoll.FensterkontaktEndeMarker);
		if (kanaele != null) {
			delegate.neuerFensterkontaktStatus(zeileJeKanal(kanaele));
		}
	}

	/**
	 * The channel's day-program page: the n-th telegram (day index n, 0..13) to
	 * neuesTagesprogramm(telegram, kanal, n).
	 */
	public void tagesProgrammFuerKanal(int kanal) {
		String seite = seiteHolen(TagesprogrammHolenURL + kanal);
		if (seite == null) {
			return;
		}
		List<String> tage = telegramme(seite, AlreProtokoll.SchaltzeitStartMarker, AlreProtokoll.SchaltzeitEndeMarker);
		if (tage == null) {
			return;
		}
		for (int tag = 0; tag < tage.size(); tag++) {
			delegate.neuesTagesprogramm(tage.get(tag), kanal, tag);
		}
	}

	/** Page 35: the party telegram to neuePartyDaten, the holiday telegram to neueUrlaubsDaten. */
	public void partyUrlaubDaten() {
		String seite = seiteHolen(AlreProtokoll.PartyUrlaubHolenURL);
		if (seite == null) {
			return;
		}
		String party = ersterWert(seite, AlreProtokoll.PartyStartMarker, AlreProtokoll.PartyEndeMarker);
		String urlaub = ersterWert(seite, AlreProtokoll.UrlaubStartMarker, AlreProtokoll.UrlaubEndeMarker);
		if (!istTelegramm(party) && !istTelegramm(urlaub)) {
			delegate.dataError();
			return;
		}
		if (istTelegramm(party)) {
			delegate.neuePartyDaten(party);
		}
		if (istTelegramm(urlaub)) {
			delegate.neueUrlaubsDaten(urlaub);
		}
	}

	/**
	 * Fetches one page of the gateway (path after the address).
	 * @return the page, or null if it gave no page (HTTP status not OK)
	 * @throws IOException no answer
	 */
	private String holen(String pfad) throws IOException {
		// The portal variant branches here on portalWirdBenutzt.
		if (ipList == null) {
			throw new IOException("keine Gateway-Adresse");
		}
		return httpHolen(AlreProtokoll.HTTP_PROTOCOL_STRING + ipList + pfad);
	}

	/**
	 * Fetches a page for a poll; a failure goes to its callback (no answer: timeoutError or
	 * noGatewayError; no page: dataError).
	 * @return the page, or null after an error callback
	 */
	private String seiteHolen(String pfad) {
		String seite;
		try {
			seite = holen(pfad);
		} catch (IOException e) {
			fehlerInFolge++;
			keinGateway(e);
			return null;
		}
		fehlerInFolge = 0;
		if (seite == null) {
			delegate.dataError();
		}
		return seite;
	}

	private void keinGateway(IOException e) {
		Log.d("GatewayInterface", "Gateway " + ipList + " antwortet nicht: " + e);
		if (e instanceof SocketTimeoutException) {
			delegate.timeoutError();
		} else {
			delegate.noGatewayError();
		}
	}

	/**
	 * All telegrams of a page between these marks.
	 * @return the telegrams, or null after dataError when there is none or one is no telegram
	 */
	private List<String> telegramme(String seite, String start, String ende) {
		List<String> werte = alleWerte(seite, start, ende);
		for (String wert : werte) {
			if (!istTelegramm(wert)) {
				werte = Collections.emptyList();
				break;
			}
		}
		if (werte.isEmpty()) {
			delegate.dataError();
			return null;
		}
		return werte;
	}

	/**
	 * Every value that ends with the end mark, taken from the last start mark before it.
	 */
	static List<String> alleWerte(String seite, String start, String ende) {
		List<String> werte = new ArrayList<String>();
		int von = 0;
		int bis;
		while ((bis = seite.indexOf(ende, von)) != -1) {
			int anfang = seite.lastIndexOf(start, bis - 1);
			if (anfang >= von) {
				werte.add(seite.substring(anfang + start.length(), bis).trim());
			}
			von = bis + ende.length();
		}
		return werte;
	}

	static String ersterWert(String seite, String start, String ende) {
		List<String> werte = alleWerte(seite, start, ende);
		return werte.isEmpty() ? null : werte.get(0);
	}

	/**
	 * The names of a names page in page order (element n = channel n); an empty element
	 * (NamenBeiWerksreset, after a factory reset) is an empty name.
	 * @return 33 names, or null if the page holds none or a name is no telegram
	 */
	static String[] namenAusSeite(String seite) {
		String[] namen = new String[AlreProtokoll.MAX_KANAELE];
		Arrays.fill(namen, "");
		int von = 0;
		int kanal = 0;
		for (; kanal < namen.length; kanal++) {
			int leer = seite.indexOf(AlreProtokoll.NamenBeiWerksreset, von);
			int ende = seite.indexOf(AlreProtokoll.NamenMarkerEnd, von);
			if (ende == -1 && leer == -1) {
				break;
			}
			if (leer != -1 && (ende == -1 || leer < ende)) {
				von = leer + AlreProtokoll.NamenBeiWerksreset.length();
				continue;
			}
			String telegramm = seite.substring(seite.lastIndexOf(AlreProtokoll.NamenMarkerStart, ende - 1) + 1, ende).trim();
			if (!istTelegramm(telegramm)) {
				return null;
			}
			// trim() also drops the NULs that nameString2Name makes of padding bytes.
			namen[kanal] = AlreProtokoll.nameString2Name(telegramm).trim();
			von = ende + AlreProtokoll.NamenMarkerEnd.length();
		}
		return kanal == 0 ? null : namen;
	}

	/**
	 * @return true for a hex telegram whose byte 0 is the count of the bytes after it, with a
	 * channel number of at most 32
	 */
	static boolean istTelegramm(String wert) {
		if (wert == null || wert.length() < 16 || wert.length() % 2 != 0 || !wert.matches("[0-9a-fA-F]*")) {
			return false;
		}
		return Integer.parseInt(wert.substring(0, 2), 16) == wert.length() / 2 - 1
				&& AlreProtokoll.kanalnummerAusString(wert) < AlreProtokoll.MAX_KANAELE;
	}

	/** Puts each channel's telegram on the line of its channel number. */
	private static String zeileJeKanal(List<String> telegramme) {
		String[] zeilen = new String[AlreProtokoll.MAX_KANAELE];
		Arrays.fill(zeilen, "");
		for (String telegramm : telegramme) {
			zeilen[AlreProtokoll.kanalnummerAusString(telegramm)] = telegramm;
		}
		return verbinden(Arrays.asList(zeilen));
	}

	private static String verbinden(List<String> zeilen) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < zeilen.size(); i++) {
			if (i > 0) {
				text.append('\n');
			}
			text.append(zeilen.get(i));
		}
		return text.toString();
	}

	/**
	 * GET of a local address (never through a proxy).
	 * @return the page, or null if the HTTP status is not OK
	 * @throws IOException no answer
	 */
	static String httpHolen(String adresse) throws IOException {
		HttpURLConnection verbindung = (HttpURLConnection) new URL(adresse).openConnection(Proxy.NO_PROXY);
		verbindung.setConnectTimeout(VERBINDUNGS_TIMEOUT);
		verbindung.setReadTimeout(LESE_TIMEOUT);
		verbindung.setUseCaches(false);
		try {
			if (verbindung.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream ein = verbindung.getInputStream();
			ByteArrayOutputStream seite = new ByteArrayOutputStream();
			byte[] puffer = new byte[4096];
			int gelesen;
			while ((gelesen = ein.read(puffer)) != -1) {
				seite.write(puffer, 0, gelesen);
			}
			ein.close();
			return seite.toString("UTF-8");
		} finally {
			verbindung.disconnect();
		}
	}
}
