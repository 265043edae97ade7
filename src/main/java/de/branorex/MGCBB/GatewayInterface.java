package de.branorex.MGCBB;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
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
 *
 * The portal is reached at AlreProtokoll.ProtocollString + address, each request after the login
 * with the header AuthPropName: AuthPreFix + session key. Login: a POST of the form
 * "username=..&amp;password=.." to PortalServerGetKeyString; the answer holds the session key after
 * PortalSessionKeyMark (up to the next '"'), or PortalAccountLockedMark, or
 * PortalAccountInvalidLoginMark. Logout: a POST to PortalServerAbmeldenString. The account's
 * gateways: PortalServerGetKnoten, one per ControllerMarker, with ID, name (a names telegram of
 * channel 0, or plain text) and minutes since its last message. A gateway's data: a GET of
 * getIPForHardwareID(id) + "/" + FN (PortalFN... and the ones below); the answer holds each
 * telegram between portalDataSetStart and portalDataSetEnd (FN 0: every telegram of the status
 * page; FN 33: the time telegram, in UTC). A command: a GET of the same address with
 * PortalServerCMDString in place of PortalServerStatusString, + "/" + telegram; the answer is the
 * gateway's. An answer holding sessionExpiredMark means the session has ended.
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

	/** The portal's logout address (after ProtocollString). */
	static final String PortalServerAbmeldenString = AlreProtokoll.PortalServerAdress + "/ccs-auth/logout";
	/** Portal FN of a channel's day programs, followed by the channel number (decimal). */
	static final String PortalFNTagesprogramm = "38?kanal=";
	/** Portal FN of the sender status telegrams. */
	static final String PortalFNSender = "39";
	/** Portal FN of the window contact telegrams. */
	static final String PortalFNFensterkontakte = "41";
	/** FNs of the telegrams in the portal's status data (PortalFNStatus). */
	private static final int KANALSTATUS_FN = 0x40;
	private static final int GERAETEINFO_FN = 0x35;
	private static final int HARDWAREID_FN = 0x0e;
	private static final int ANLERNINFO_FN = 0x3c;
	private static final int DUTYCYCLE_FN = 0x0d;
	private static final int VENTILSCHUTZ_FN = 0x2f;
	/** Preferences and keys of the user data that PortalAnmeldungActivity saves. */
	private static final String BENUTZERDATEN = "Benutzerdaten";
	private static final String BENUTZERNAME = "Benutzerdaten.Benutzername";
	private static final String PASSWORT = "Benutzerdaten.Passwort";
	private static final String SPEICHERE_PASSWORT = "Benutzerdaten.speicherePasswort";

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
	/** The addresses of the latest checkIPs call; each search round asks them again. */
	private static List<String> pruefAdressen = new ArrayList<String>();
	private static int pruefNummer = 0;
	/** Portal gateways of the logged-in account, by hardware ID. */
	private static final Map<String, gateData> portalGates = new LinkedHashMap<String, gateData>();
	private static final Map<String, String> portalLetzteMeldung = new LinkedHashMap<String, String>();
	private static volatile portalLoginInterface loginDelegate;
	/** The portal session's key, null when logged out or after the session has ended. */
	private static String portalSitzung;
	/** The latest logout request (a new login waits for it). */
	private static Thread abmeldung;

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

	private GatewayData delegate;
	public String ipList;
	/** Requests in a row that found no gateway; a successful answer resets it. */
	private int fehlerInFolge = 0;

	/** Made by GatewayService for itself; the data go to the delegate set with setDelegate. */
	public GatewayInterface(GatewayService service) {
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
	 * answered since it began. Each call also asks the addresses of the latest checkIPs call again.
	 */
	public static void FindGateways() {
		synchronized (GatewayInterface.class) {
			pruefen(pruefAdressen, pruefNummer);
		}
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
			pruefAdressen = adressen;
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
		pruefen(adressen, nummer);
	}

	/**
	 * Asks each address in the background; stops when a later checkIPs call has come (its number
	 * is no longer the latest).
	 */
	private static void pruefen(final List<String> adressen, final int nummer) {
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

	/**
	 * Logs in again in the background with the name and password that PortalAnmeldungActivity
	 * saved; does nothing if no password is saved. Saved data that the portal rejects are deleted
	 * (Startbildschirm.showCredentialsCleared is set and the delegate hears invalidCredentials).
	 */
	public static void portalLoginIfSavedUserData() {
		if (Startbildschirm.appContext == null) {
			return;
		}
		SharedPreferences benutzerdaten = Startbildschirm.appContext.getSharedPreferences(BENUTZERDATEN, 0);
		String name = benutzerdaten.getString(BENUTZERNAME, "");
		String passwort = benutzerdaten.getString(PASSWORT, "");
		if (name.length() == 0 || passwort.length() == 0) {
			Log.d("GatewayInterface", "Keine gespeicherten Zugangsdaten");
			return;
		}
		new Thread(new LoginThread(name, passwort, true), "portalLoginIfSavedUserData").start();
	}

	/**
	 * Ends the portal session and forgets the account's gateways. The logout request runs in the
	 * background (this may be called on the main thread); a new login waits for it.
	 */
	public static synchronized void portalAbmeldung() {
		final String sitzung = portalSitzung;
		portalSitzung = null;
		portalGates.clear();
		portalLetzteMeldung.clear();
		if (sitzung == null) {
			return;
		}
		abmeldung = new Thread("portalAbmeldung") {
			@Override
			public void run() {
				try {
					portalAnfrage(AlreProtokoll.ProtocollString + PortalServerAbmeldenString, "", sitzung);
				} catch (IOException e) {
					Log.d("GatewayInterface", "Abmeldung nicht gesendet: " + e);
				}
			}
		};
		abmeldung.start();
	}

	/**
	 * Logs in at the portal (off the main thread): ends an earlier session first, keeps the new
	 * session's key, fetches the account's gateways and tells the delegate given by
	 * sendLoginInfoTo how it went: gatesFound; accountLocked(name); loginError for a wrong name or
	 * password (invalidCredentials if they were the saved ones, which are then deleted);
	 * noServerError if the portal does not answer or has no such page; otherError with any other
	 * answer.
	 */
	public static class LoginThread implements Runnable {
		private final String name;
		private final String passwort;
		private final boolean gespeichert;

		public LoginThread(String name, String passwort) {
			this(name, passwort, false);
		}

		LoginThread(String name, String passwort, boolean gespeichert) {
			this.name = name;
			this.passwort = passwort;
			this.gespeichert = gespeichert;
		}

		@Override
		public void run() {
			// One login at a time, so that each ends the session of the one before.
			synchronized (LoginThread.class) {
				portalAbmeldung();
				Thread laufendeAbmeldung;
				synchronized (GatewayInterface.class) {
					laufendeAbmeldung = abmeldung;
				}
				try {
					if (laufendeAbmeldung != null) {
						laufendeAbmeldung.join();
					}
					anmelden();
				} catch (IOException e) {
					Log.d("GatewayInterface", "Portal antwortet nicht: " + e);
					portalLoginInterface delegat = loginDelegate;
					if (delegat != null) {
						delegat.noServerError();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		private void anmelden() throws IOException {
			String antwort = portalAnfrage(AlreProtokoll.ProtocollString + AlreProtokoll.PortalServerGetKeyString,
					"username=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(passwort, "UTF-8"), null);
			portalLoginInterface delegat = loginDelegate;
			int marke = antwort.indexOf(AlreProtokoll.PortalSessionKeyMark);
			if (marke == -1) {
				Log.d("GatewayInterface", "Anmeldung abgelehnt: " + antwort);
				if (delegat == null) {
					return;
				}
				if (antwort.indexOf(AlreProtokoll.PortalAccountLockedMark) != -1) {
					delegat.accountLocked(name);
				} else if (antwort.indexOf(AlreProtokoll.PortalAccountInvalidLoginMark) != -1 && gespeichert) {
					gespeicherteDatenLoeschen();
					delegat.invalidCredentials();
				} else if (antwort.indexOf(AlreProtokoll.PortalAccountInvalidLoginMark) != -1) {
					delegat.loginError();
				} else if (antwort.indexOf(AlreProtokoll.pageNotFoundMark) != -1) {
					delegat.noServerError();
				} else {
					delegat.otherError(antwort);
				}
				return;
			}
			marke += AlreProtokoll.PortalSessionKeyMark.length();
			String sitzung = antwort.substring(marke, Math.max(marke, antwort.indexOf('"', marke)));
			String liste = portalAnfrage(AlreProtokoll.ProtocollString + AlreProtokoll.PortalServerGetKnoten, null, sitzung);
			if (liste.indexOf(AlreProtokoll.sessionExpiredMark) != -1 || liste.indexOf(AlreProtokoll.pageNotFoundMark) != -1) {
				if (delegat != null) {
					delegat.otherError(liste);
				}
				return;
			}
			Map<String, gateData> gates = new LinkedHashMap<String, gateData>();
			Map<String, String> minuten = new LinkedHashMap<String, String>();
			for (String eintrag : liste.split(AlreProtokoll.ControllerMarker)) {
				String id = ersterWert(eintrag, AlreProtokoll.ControllerIDStart, AlreProtokoll.ControllerIDEnd);
				if (id == null || id.length() == 0) {
					continue;
				}
				gateData gate = new gateData();
				gate.hardwareID = id;
				gate.name = ersterWert(eintrag, AlreProtokoll.ControllerNameStart, AlreProtokoll.ControllerNameEnd);
				if (istTelegramm(gate.name)) {
					gate.name = AlreProtokoll.nameString2Name(gate.name).trim();
				}
				gate.schreibFreigabe = true;
				gate.erreichbar = true;
				gates.put(id, gate);
				String letzteMeldung = ersterWert(eintrag, AlreProtokoll.PortalLastMessageTimeStart, AlreProtokoll.PortalLastMessageTimeEnd);
				minuten.put(id, letzteMeldung != null && letzteMeldung.matches("[0-9]{1,9}") ? letzteMeldung : "NaN");
			}
			synchronized (GatewayInterface.class) {
				portalSitzung = sitzung;
				portalGates.clear();
				portalGates.putAll(gates);
				portalLetzteMeldung.clear();
				portalLetzteMeldung.putAll(minuten);
			}
			if (delegat != null) {
				delegat.gatesFound();
			}
		}
	}

	/** Deletes the saved name and password, which the portal rejected, and asks to say so. */
	private static void gespeicherteDatenLoeschen() {
		Startbildschirm.showCredentialsCleared = true;
		if (Startbildschirm.appContext != null) {
			Startbildschirm.appContext.getSharedPreferences(BENUTZERDATEN, 0).edit().remove(BENUTZERNAME).remove(PASSWORT)
					.remove(SPEICHERE_PASSWORT).commit();
		}
	}

	/**
	 * An answer holding sessionExpiredMark: the session it was asked with has ended. The first
	 * such answer of a session tells the login delegate (portalSessionEnded).
	 * @return true if the session has ended
	 */
	private static boolean sitzungBeendet(String antwort, String sitzung) {
		if (antwort.indexOf(AlreProtokoll.sessionExpiredMark) == -1) {
			return false;
		}
		boolean melden;
		synchronized (GatewayInterface.class) {
			melden = sitzung != null && sitzung.equals(portalSitzung);
			if (melden) {
				portalSitzung = null;
			}
		}
		portalLoginInterface delegat = loginDelegate;
		if (melden && delegat != null) {
			delegat.portalSessionEnded();
		}
		return true;
	}

	private static synchronized String aktuelleSitzung() {
		return portalSitzung;
	}

	/**
	 * Sends one command (whole telegram with its length byte). A telegram in the answer goes to
	 * autoDetectData. A failed command goes back through connectionError with its URL as the
	 * reason (GatewayService sends it again; a portal command's URL it does not take up), until
	 * the gateway has failed MAX_FEHLER_IN_FOLGE times in a row: then timeoutError or
	 * noGatewayError. An answer that is no page, or the portal's answer that the session has ended
	 * or the gateway is not there: dataError.
	 */
	public void sendeKommando(String telegram) {
		String pfad = AlreProtokoll.SteuerkommandoString + telegram;
		String adresse = AlreProtokoll.HTTP_PROTOCOL_STRING + ipList + pfad;
		String sitzung = aktuelleSitzung();
		String antwort;
		try {
			if (portalWirdBenutzt) {
				adresse = AlreProtokoll.ProtocollString + String.valueOf(ipList).replace(AlreProtokoll.PortalServerStatusString,
						AlreProtokoll.PortalServerCMDString) + "/" + telegram;
				antwort = portalAnfrage(adresse, null, sitzung);
			} else {
				antwort = holen(pfad);
			}
		} catch (IOException e) {
			if (++fehlerInFolge < MAX_FEHLER_IN_FOLGE) {
				delegate.connectionError(adresse);
			} else {
				keinGateway(e);
			}
			return;
		}
		if (antwort == null || portalWirdBenutzt && (sitzungBeendet(antwort, sitzung)
				|| antwort.indexOf(AlreProtokoll.pageNotFoundMark) != -1)) {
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
		List<String> zeit = telegrammeHolen(AlreProtokoll.ZeitHolenURL, AlreProtokoll.ZeitStartMarker, AlreProtokoll.ZeitEndeMarker,
				AlreProtokoll.PortalFNUhr);
		if (zeit != null) {
			delegate.neueZeit(zeit.get(0));
		}
	}

	/**
	 * Status page: device info, hardware ID, learn state, duty cycle, valve protection and firmware
	 * to their callbacks, then the channel status telegrams joined by "\n" to neueDaten.
	 */
	public void explore() {
		if (portalWirdBenutzt) {
			portalStatus();
			return;
		}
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
		delegate.neueDaten(TextUtils.join("\n", kanaele));
	}

	/** explore() through the portal: its status telegrams, sorted by their FN. */
	private void portalStatus() {
		List<String> werte = telegrammeHolen(null, null, null, AlreProtokoll.PortalFNStatus);
		if (werte == null) {
			return;
		}
		List<String> kanaele = new ArrayList<String>();
		for (String wert : werte) {
			switch (AlreProtokoll.funktionsnummerAusDaten(wert)) {
			case KANALSTATUS_FN:
				kanaele.add(wert);
				break;
			case GERAETEINFO_FN:
				delegate.neueGerateInfos(wert);
				break;
			case HARDWAREID_FN:
				delegate.neueHardwareIDInfo(wert);
				break;
			case ANLERNINFO_FN:
				delegate.neueAnlernInfo(wert);
				break;
			case DUTYCYCLE_FN:
				delegate.neueDutyCycleInfo(wert);
				break;
			case VENTILSCHUTZ_FN:
				delegate.neueVentilschutzInfo(wert);
				break;
			default:
				break;
			}
		}
		if (kanaele.isEmpty()) {
			delegate.dataError();
			return;
		}
		delegate.neueDaten(TextUtils.join("\n", kanaele));
	}

	/** Names page: decoded names, line i = channel i, to neueNamen. */
	public void rooms() {
		String[] namen;
		if (portalWirdBenutzt) {
			List<String> werte = telegrammeHolen(null, null, null, AlreProtokoll.PortalFNNamen);
			if (werte == null) {
				return;
			}
			namen = new String[AlreProtokoll.MAX_KANAELE];
			Arrays.fill(namen, "");
			for (String wert : werte) {
				namen[AlreProtokoll.kanalnummerAusString(wert)] = AlreProtokoll.nameString2Name(wert).trim();
			}
		} else {
			String seite = seiteHolen(AlreProtokoll.NamenHolenURL);
			if (seite == null) {
				return;
			}
			namen = namenAusSeite(seite);
			if (namen == null) {
				delegate.dataError();
				return;
			}
		}
		delegate.neueNamen(TextUtils.join("\n", namen));
	}

	/** Channel data page: each channel's telegram to neueKanaldaten. */
	public void kanaldatenholen() {
		List<String> kanaele = telegrammeHolen(AlreProtokoll.KanaldatenHolenURL, AlreProtokoll.KanalDatenMarkerStart,
				AlreProtokoll.KanalDatenMarkerEnd, AlreProtokoll.PortalFNKanaldaten);
		if (kanaele == null) {
			return;
		}
		for (String kanal : kanaele) {
			delegate.neueKanaldaten(kanal);
		}
	}

	/** Sender page: the channels' sender telegrams, line i = channel i, to neuerSenderStatus. */
	public void senderStatus() {
		List<String> kanaele = telegrammeHolen(AlreProtokoll.SenderStatusHolenURL, ">", SenderInfoEndeMarker, PortalFNSender);
		if (kanaele != null) {
			delegate.neuerSenderStatus(zeileJeKanal(kanaele));
		}
	}

	/** Window contact page: line i = channel i, to neuerFensterkontaktStatus. */
	public void fensterkontaktStatus() {
		List<String> kanaele = telegrammeHolen(AlreProtokoll.fensterKontaktStatusHolenURL, ">", AlreProtokoll.FensterkontaktEndeMarker,
				PortalFNFensterkontakte);
		if (kanaele != null) {
			delegate.neuerFensterkontaktStatus(zeileJeKanal(kanaele));
		}
	}

	/**
	 * The channel's day-program page: the n-th telegram (day index n, 0..13) to
	 * neuesTagesprogramm(telegram, kanal, n).
	 */
	public void tagesProgrammFuerKanal(int kanal) {
		List<String> tage = telegrammeHolen(TagesprogrammHolenURL + kanal, AlreProtokoll.SchaltzeitStartMarker,
				AlreProtokoll.SchaltzeitEndeMarker, PortalFNTagesprogramm + kanal);
		if (tage == null) {
			return;
		}
		for (int tag = 0; tag < tage.size(); tag++) {
			delegate.neuesTagesprogramm(tage.get(tag), kanal, tag);
		}
	}

	/**
	 * Page 35 (portal: FN 35 and 36): the party telegram to neuePartyDaten, the holiday telegram
	 * to neueUrlaubsDaten.
	 */
	public void partyUrlaubDaten() {
		if (portalWirdBenutzt) {
			List<String> party = telegrammeHolen(null, null, null, AlreProtokoll.PortalFNParty);
			List<String> urlaub = party == null ? null : telegrammeHolen(null, null, null, AlreProtokoll.PortalFNUrlaub);
			if (urlaub != null) {
				delegate.neuePartyDaten(party.get(0));
				delegate.neueUrlaubsDaten(urlaub.get(0));
			}
			return;
		}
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
	 * The telegrams of a poll: locally those of the page (path after the address) between these
	 * marks; through the portal those it holds for this FN.
	 * @return the telegrams, or null after an error callback
	 */
	private List<String> telegrammeHolen(String pfad, String start, String ende, String portalFN) {
		if (!portalWirdBenutzt) {
			String seite = seiteHolen(pfad);
			return seite == null ? null : telegramme(seite, start, ende);
		}
		String sitzung = aktuelleSitzung();
		String antwort;
		try {
			if (ipList == null) {
				throw new IOException("keine Gateway-Adresse");
			}
			antwort = portalAnfrage(AlreProtokoll.ProtocollString + ipList + "/" + portalFN, null, sitzung);
		} catch (IOException e) {
			fehlerInFolge++;
			keinGateway(e);
			return null;
		}
		fehlerInFolge = 0;
		if (sitzungBeendet(antwort, sitzung)) {
			delegate.dataError();
			return null;
		}
		return telegramme(antwort, AlreProtokoll.portalDataSetStart, AlreProtokoll.portalDataSetEnd);
	}

	/**
	 * Fetches one page of the gateway (path after the address).
	 * @return the page, or null if it gave no page (HTTP status not OK)
	 * @throws IOException no answer
	 */
	private String holen(String pfad) throws IOException {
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
		return TextUtils.join("\n", zeilen);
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
			return lesen(verbindung.getInputStream());
		} finally {
			verbindung.disconnect();
		}
	}

	/**
	 * One request to the portal (an internet address: through the system's proxy settings): a POST
	 * of this form if one is given, else a GET; with the session key if one is given.
	 * @return the answer's text, for an error status too (the portal names its errors in it); a
	 * 404 gets pageNotFoundMark in front if it lacks it
	 * @throws IOException no answer
	 */
	static String portalAnfrage(String adresse, String formular, String sitzung) throws IOException {
		HttpURLConnection verbindung = (HttpURLConnection) new URL(adresse).openConnection();
		verbindung.setConnectTimeout(VERBINDUNGS_TIMEOUT);
		verbindung.setReadTimeout(LESE_TIMEOUT);
		verbindung.setUseCaches(false);
		if (sitzung != null) {
			verbindung.setRequestProperty(AlreProtokoll.AuthPropName, AlreProtokoll.AuthPreFix + sitzung);
		}
		try {
			if (formular != null) {
				verbindung.setRequestMethod("POST");
				verbindung.setDoOutput(true);
				verbindung.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream aus = verbindung.getOutputStream();
				aus.write(formular.getBytes("UTF-8"));
				aus.close();
			}
			int status = verbindung.getResponseCode();
			InputStream ein = status < HttpURLConnection.HTTP_BAD_REQUEST ? verbindung.getInputStream() : verbindung.getErrorStream();
			String antwort = ein == null ? "" : lesen(ein);
			if (status == HttpURLConnection.HTTP_NOT_FOUND && antwort.indexOf(AlreProtokoll.pageNotFoundMark) == -1) {
				antwort = AlreProtokoll.pageNotFoundMark + " " + antwort;
			}
			return antwort;
		} finally {
			verbindung.disconnect();
		}
	}

	private static String lesen(InputStream ein) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] puffer = new byte[4096];
		int gelesen;
		while ((gelesen = ein.read(puffer)) != -1) {
			text.write(puffer, 0, gelesen);
		}
		ein.close();
		return text.toString("UTF-8");
	}
}
