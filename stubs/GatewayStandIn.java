// GatewayStandIn: a stand-in for the gateway device of the heating system that the app
// (de.branorex.MGCBB) runs. A device is not rebuilt here: this is a plain stand-in that lets the
// app's code run. It answers the search datagram, serves the gateway's pages from its own state,
// takes the app's commands (/Smartphone.htm?CMD_96=<telegram>), keeps what each sets so that the
// next poll shows it, prints each command, and grants write permission when the app asks for it
// (standing in for the key press on the device).
//
// Start (plain JDK 17):  java stubs/GatewayStandIn.java [data file] [http port]
//   defaults: stubs/gateway-standin.txt, port 80. Prints "GatewayStandIn ready" when listening.
//   Search: UDP port 24242 (GatewayInterface.SUCHPORT), answer "bathomegate" (+ " <port>" if not 80).
//   Lines typed on stdin are applied like lines of the data file (e.g. "kanal=1 ist=2300").
// Page and telegram formats: see GatewayInterface and the data file.

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.util.*;

public class GatewayStandIn {
	static final int SUCHPORT = 24242;

	/** One channel (0 = central unit); temperatures in 1/100 °C, flags in the telegram's bits. */
	static class Raum {
		String name = "";
		int ist = 2000, soll = 2000, modus = 2, sender, typ1, x32 = 0x0300, fk, fkOffen, fkEco, kh = 2100, eh = 1700, kk = 2500, ek = 2700;
		String[] programm = new String[14]; // 0..6 heating Mon..Sun, 7..13 cooling Mon..Sun
		{ Arrays.fill(programm, "0".repeat(24)); }
	}

	static final Raum[] raum = new Raum[33];
	static final Map<String, String> gateway = new HashMap<>(Map.of("adresse", "1a2b3c4d", "geraeteinfo", "600000000000",
			"hardwareid", "0".repeat(90), "firmware", "1.0", "dutycycle", "000000", "ventilschutz", "00000000",
			"schreibfreigabe", "0", "anlernhinweis", "0", "party", "0".repeat(12), "urlaub", "0".repeat(24)));
	static LocalDateTime zeit = LocalDateTime.now().withNano(0);
	static long zeitGesetzt = System.nanoTime();
	static String zone = "0504";
	static int anlernKanal, anlernen, ablernen, sendetAnlernen, sendetAblernen, hinweis;

	public static void main(String[] args) throws Exception {
		for (int k = 0; k < raum.length; k++) raum[k] = new Raum();
		for (String zeile : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/gateway-standin.txt"))) anwenden(zeile);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;

		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", austausch -> {
			URI uri = austausch.getRequestURI();
			String q = uri.getRawQuery() == null ? "" : uri.getRawQuery(), antwort;
			int code = 200;
			try {
				antwort = seite(uri.getPath(), q);
			} catch (RuntimeException e) {
				antwort = null;
				System.out.println("Fehler bei " + uri + ": " + e);
			}
			if (antwort == null) { code = 404; antwort = "404: " + uri.getPath(); }
			byte[] b = antwort.getBytes(StandardCharsets.UTF_8);
			austausch.getResponseHeaders().set("Content-Type", uri.getPath().endsWith(".xml") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8");
			austausch.sendResponseHeaders(code, b.length);
			austausch.getResponseBody().write(b);
			austausch.close();
		});
		http.start();

		try {
			DatagramSocket suche = new DatagramSocket(SUCHPORT);
			byte[] antwort = ("bathomegate" + (port == 80 ? "" : " " + port)).getBytes(StandardCharsets.UTF_8);
			new Thread(() -> {
				byte[] puffer = new byte[512];
				while (true) try {
					DatagramPacket p = new DatagramPacket(puffer, puffer.length);
					suche.receive(p);
					if (new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).contains("Discover"))
						suche.send(new DatagramPacket(antwort, antwort.length, p.getSocketAddress()));
				} catch (IOException e) { System.out.println("Suche: " + e); }
			}).start();
		} catch (SocketException e) {
			System.out.println("Suchport " + SUCHPORT + " belegt (" + e.getMessage() + "): keine Antwort auf die Suche");
		}

		Thread eingabe = new Thread(() -> {
			try (BufferedReader ein = new BufferedReader(new InputStreamReader(System.in))) {
				for (String zeile; (zeile = ein.readLine()) != null; ) try {
					synchronized (GatewayStandIn.class) { anwenden(zeile); }
					System.out.println("Geaendert: " + zeile);
				} catch (RuntimeException e) { System.out.println("Eingabe nicht verstanden: " + e); }
			} catch (IOException e) { System.out.println("Eingabe: " + e); }
		});
		eingabe.setDaemon(true);
		eingabe.start();
		System.out.println("GatewayStandIn ready: http port " + port + ", search udp port " + SUCHPORT);
	}

	/** One line of the data file: "key=value ..."; with kanal=n the keys are that room's; name= takes the rest of the line. */
	static void anwenden(String zeile) {
		zeile = zeile.replaceFirst("(^|\\s)#.*$", "").trim();
		if (zeile.isEmpty()) return;
		Map<String, String> werte = new LinkedHashMap<>();
		int n = zeile.indexOf("name=");
		if (n >= 0) { werte.put("name", zeile.substring(n + 5).trim()); zeile = zeile.substring(0, n); }
		for (String paar : zeile.trim().split("\\s+")) {
			String[] kv = paar.split("=", 2);
			if (kv.length != 2) throw new IllegalArgumentException("kein key=value: " + paar);
			werte.put(kv[0], kv[1]);
		}
		if (!werte.containsKey("kanal")) {
			werte.forEach((key, wert) -> {
				if (key.equals("zeit")) { zeit = LocalDateTime.parse(wert); zeitGesetzt = System.nanoTime(); }
				else if (key.equals("zone")) zone = wert;
				else gateway.put(key, wert);
			});
			return;
		}
		Raum r = raum[Integer.parseInt(werte.remove("kanal"))];
		werte.forEach((key, wert) -> {
			switch (key) {
				case "name" -> r.name = wert;
				case "ist" -> r.ist = Integer.parseInt(wert);
				case "soll" -> r.soll = Integer.parseInt(wert);
				case "kh" -> r.kh = Integer.parseInt(wert);
				case "eh" -> r.eh = Integer.parseInt(wert);
				case "kk" -> r.kk = Integer.parseInt(wert);
				case "ek" -> r.ek = Integer.parseInt(wert);
				case "modus" -> r.modus = hex(wert);
				case "sender" -> r.sender = hex(wert);
				case "typ1" -> r.typ1 = hex(wert);
				case "x32" -> r.x32 = hex(wert);
				case "fk" -> r.fk = hex(wert);
				case "fkoffen" -> r.fkOffen = hex(wert);
				case "fkeco" -> r.fkEco = hex(wert);
				case "heizen" -> Arrays.fill(r.programm, 0, 7, wert);
				case "kuehlen" -> Arrays.fill(r.programm, 7, 14, wert);
				default -> throw new IllegalArgumentException("unbekannt: " + key);
			}
		});
	}

	static synchronized String seite(String pfad, String q) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gateway>\n");
		switch (pfad) {
			case "/status.xml" -> {
				element(s, "FN0B", telegramm(0, "0b", ""));
				element(s, "GeraeteInfo", telegramm(0, "35", gateway.get("geraeteinfo")));
				element(s, "HardwareIDInfo", telegramm(0, "0e", gateway.get("hardwareid")));
				element(s, "AnlernStatus", telegramm(0, "3c", String.format("%02x0000%02x%02x%02x%02x000000%02x00%02x00",
						anlernKanal, sendetAnlernen, sendetAblernen, anlernen, ablernen, hex(gateway.get("schreibfreigabe")), hinweis)));
				element(s, "DutycycleTime", telegramm(0, "0d", gateway.get("dutycycle")));
				element(s, "Ventilschutz", telegramm(0, "2f", gateway.get("ventilschutz")));
				element(s, "FWInstallierteVer", gateway.get("firmware"));
				for (int k = 0; k < raum.length; k++) {
					Raum r = raum[k];
					int modus = r.modus | (teilnehmer("party", 4, k) ? 0x20 : 0) | (teilnehmer("urlaub", 16, k) ? 0x10 : 0);
					element(s, "Einstellung_K" + k, telegramm(k, "40", String.format("%04x%04x%02x%02x%02x%04x%02x%02x", r.ist & 0xffff,
							r.soll & 0xffff, r.sender, r.typ1, modus, r.x32, r.fk & 0xff, (r.fk >> 8 & 3) | (r.fkOffen != 0 ? 0x80 : 0) | (r.fkEco != 0 ? 0x40 : 0))));
				}
			}
			case "/status_33.xml" -> element(s, "UhrZeitundDatum", telegramm(0, "28", zeitDaten()));
			case "/status_34.xml" -> {
				for (int k = 0; k < raum.length; k++) {
					if (raum[k].name.isEmpty()) s.append("<Raum_Name").append(k).append("/>\n");
					else element(s, "Raum_Name" + k, telegramm(k, "29", HexFormat.of().formatHex(raum[k].name.getBytes(StandardCharsets.UTF_8))));
				}
			}
			case "/status_35.xml" -> {
				element(s, "Party_K0_32", telegramm(0, "33", gateway.get("party")));
				element(s, "Urlaub_K0_32", telegramm(0, "34", gateway.get("urlaub")));
			}
			case "/status_37.xml" -> {
				// comfort heating, then ECO heating and the cooling setpoints as differences to it (as the app reads and sends them)
				for (int k = 0; k < raum.length; k++) element(s, "kanal" + k + "DN", telegramm(k, "37", String.format("%04x%04x%04x%04x000000%04x",
						raum[k].kh & 0xffff, raum[k].eh - raum[k].kh & 0xffff, raum[k].kk - raum[k].kh & 0xffff, raum[k].ek - raum[k].kh & 0xffff, raum[k].x32)));
			}
			case "/status_38.xml" -> {
				int k = Integer.parseInt(q.replaceFirst("^kanal=", ""));
				for (int t = 0; t < 14; t++) element(s, "SchaltZ" + t, telegramm(k, "27", String.format("%02x", t < 7 ? 0x80 | 1 << t : 1 << (t - 7)) + raum[k].programm[t]));
			}
			case "/status_39.xml" -> {
				for (int k = 0; k < raum.length; k++) {
					Raum r = raum[k];
					int da = (r.sender & 0x03) != 0 ? 1 : 0;
					da |= (r.sender & 0x60) != 0 ? 2 : 0;
					da |= (r.sender & 0x10) != 0 ? 4 : 0;
					da |= (r.typ1 & 0x7f) << 3;
					StringBuilder d = new StringBuilder();
					for (int i = 0; i < 10; i++) d.append((da >> i & 1) == 0 ? "0000000000"
							: String.format("%02x00400002", ((r.sender & 0x80) != 0 ? 0x01 : 0) | (anlernen != 0 && anlernKanal == k ? 0x20 : 0)));
					element(s, "SenInfo" + k, telegramm(k, "39", d.toString()));
				}
			}
			case "/status_41.xml" -> {
				for (int k = 0; k < raum.length; k++) {
					StringBuilder d = new StringBuilder();
					for (int i = 0; i < 10; i++) d.append((raum[k].fk >> i & 1) == 0 ? "0000000000" : String.format("%02x00400003", (raum[k].fkOffen >> i & 1) * 4));
					element(s, "KonSeninfo" + k, telegramm(k, "41", d.toString()));
				}
			}
			case "/Smartphone.htm" -> {
				if (!q.startsWith("CMD_96=")) return null;
				return "<html><body><cmd96>" + kommando(q.substring(7)) + "</cmd96></body></html>\n";
			}
			default -> { return null; }
		}
		return s.append("</gateway>\n").toString();
	}

	/** Applies one command; returns the new state as a telegram for the FNs the app reads back (28, 2f, 33, 34, 35), else "". */
	static String kommando(String t) {
		int k = hex(t.substring(12, 14));
		String fn = t.substring(14, 16).toLowerCase(), d = t.substring(16);
		System.out.println("Kommando " + t + " (FN " + fn + ", Kanal " + k + (hex(t.substring(0, 2)) == t.length() / 2 - 1 ? "" : ", Laengenbyte falsch") + ")");
		Raum r = raum[k];
		switch (fn) {
			case "0c" -> gateway.put("schreibfreigabe", "2");
			case "27" -> { int m = hex(d.substring(0, 2)); for (int i = 0; i < 7; i++) if ((m >> i & 1) != 0) r.programm[(m & 0x80) != 0 ? i : i + 7] = d.substring(2); }
			case "28" -> { zeit = LocalDateTime.of(2000 + dez(d, 12), dez(d, 10), dez(d, 8), dez(d, 4), dez(d, 2), dez(d, 0)); zeitGesetzt = System.nanoTime(); zone = d.substring(14, 18); return telegramm(0, "28", zeitDaten()); }
			case "29" -> r.name = new String(HexFormat.of().parseHex(d), StandardCharsets.UTF_8);
			case "2b" -> r.kh = (short) hex(d);
			case "2c" -> r.eh = r.kh + (short) hex(d);
			case "2d" -> r.kk = r.kh + (short) hex(d);
			case "2e" -> r.ek = r.kh + (short) hex(d);
			case "30" -> r.soll = (short) hex(d);
			case "31" -> r.modus = hex(d);
			case "32" -> r.x32 = hex(d.substring(0, 4));
			case "60" -> r.fkEco = hex(d);
			case "2f", "33", "34", "35" -> {
				String key = Map.of("2f", "ventilschutz", "33", "party", "34", "urlaub", "35", "geraeteinfo").get(fn);
				gateway.put(key, d);
				return telegramm(0, fn, d);
			}
			case "3a", "3b", "20", "22" -> {
				anlernKanal = k;
				anlernen = fn.equals("3a") ? 1 : 0;
				ablernen = fn.equals("3b") ? 1 : 0;
				sendetAnlernen = fn.equals("20") ? 1 : 0;
				sendetAblernen = fn.equals("22") ? 1 : 0;
				if (fn.startsWith("3")) hinweis = hex(gateway.get("anlernhinweis"));
				if (fn.equals("3a") && r.typ1 != 0x7f) { r.typ1 |= Integer.lowestOneBit(~r.typ1); benutzt(k, true); } // a sensor answers the pairing
			}
			case "12" -> anlernen = ablernen = sendetAnlernen = sendetAblernen = hinweis = 0;
			case "1b" -> {
				int p = hex(d);
				if (p == 1) r.sender &= ~0x01;
				else if (p == 2) r.sender &= ~0x06;
				else if (p == 3) r.sender &= ~0x60;
				else if (p == 4) r.sender &= ~0x10;
				else if (p >= 6 && p <= 12) r.typ1 &= ~(1 << p - 6);
				else if (p >= 14 && p <= 23) { r.fk &= ~(1 << p - 14); r.fkOffen &= ~(1 << p - 14); }
			}
			case "1f" -> { r.sender = r.typ1 = r.fk = r.fkOffen = 0; benutzt(k, false); }
			case "10" -> { // factory reset
				for (Raum x : raum) { x.name = ""; x.sender = x.typ1 = x.fk = x.fkOffen = x.fkEco = 0; }
				for (int i = 1; i < raum.length; i++) benutzt(i, false);
				gateway.put("party", "0".repeat(12));
				gateway.put("urlaub", "0".repeat(24));
				gateway.put("schreibfreigabe", "0");
			}
			default -> { } // 1e (new address) and others: printed only
		}
		return "";
	}

	/** Sets or clears channel k (1..32) in the mask of used channels (device info bytes 2..5, little endian). */
	static void benutzt(int k, boolean an) {
		if (k < 1) return;
		String gi = gateway.get("geraeteinfo");
		int maske = Integer.reverseBytes((int) Long.parseLong(gi.substring(4, 12), 16));
		maske = an ? maske | 1 << k - 1 : maske & ~(1 << k - 1);
		gateway.put("geraeteinfo", gi.substring(0, 4) + String.format("%08x", Integer.reverseBytes(maske)) + gi.substring(12));
	}

	/** Is the party (active flag in byte 0) or the holiday (flag in byte 0) on, with channel k in its little-endian mask at char ab? */
	static boolean teilnehmer(String key, int ab, int k) {
		String d = gateway.get(key);
		return k > 0 && (hex(d.substring(0, 2)) & 0x80) != 0 && (Integer.reverseBytes((int) Long.parseLong(d.substring(ab, ab + 8), 16)) >> k - 1 & 1) != 0;
	}

	/** The running clock as in the time telegram: ss mm hh weekday(Sun=0) DD MM YY (decimal), DST flag, zone (hex). */
	static String zeitDaten() {
		LocalDateTime t = zeit.plusNanos(System.nanoTime() - zeitGesetzt);
		return String.format("%02d%02d%02d%02d%02d%02d%02d", t.getSecond(), t.getMinute(), t.getHour(), t.getDayOfWeek().getValue() % 7,
				t.getDayOfMonth(), t.getMonthValue(), t.getYear() - 2000) + zone;
	}

	static String telegramm(int kanal, String fn, String daten) {
		return String.format("%02x%s04%02x%s%s", 7 + daten.length() / 2, gateway.get("adresse"), kanal, fn, daten);
	}

	static void element(StringBuilder s, String name, String wert) {
		s.append('<').append(name).append('>').append(wert).append("</").append(name).append(">\n");
	}

	static int hex(String s) { return Integer.parseInt(s, 16); }

	static int dez(String s, int ab) { return Integer.parseInt(s.substring(ab, ab + 2)); }
}
