// PortalStandIn: a stand-in for the internet portal through which the app (de.branorex.MGCBB)
// reaches its gateways from outside the home network. A server that commands other machines is
// not rebuilt here: this is a plain stand-in that lets the app's code run. It serves HTTPS on
// 127.0.0.1:443 for the name AlreProtokoll.PortalServerAdress gives, logs in the accounts of its
// data file, hands out session keys, lists each account's gateways, and passes data requests and
// commands on to the gateway stand-in (stubs/GatewayStandIn.java), so that portal mode shows and
// changes the same rooms. Prints "PortalStandIn ready" when listening, and each request.
//
// Start (plain JDK 17, as root for port 443):
//   java stubs/PortalStandIn.java <data file> <gateway stand-in's http port> <trust store file> [session seconds]
//   e.g. java stubs/PortalStandIn.java stubs/portal-standin.txt 80 target/portal-truststore.p12
// The certificate is self-signed, made by the JDK's keytool at the first start and kept beside
// the trust store (<trust store>.key, reused so that a JVM that already trusts it keeps working);
// the trust store (PKCS12, password "changeit") holds it for the app's JVM. The app's JVM finds
// the portal's name by -Djdk.net.hosts.file=stubs/portal-hosts (see pom.xml's argLine).
// A line "abmelden" on stdin ends every session (the app then meets an expired session); sessions
// also end after [session seconds] (default: one day).
//
// Requests (answers as the app reads them, marks from AlreProtokoll):
//   POST /ccs-auth/login   form username=..&password=..  -> {"ccssid":"<key>"} | 401 {"error":"InvalidCredentials"}
//                                                           | 403 {"error":"Account locked"}
//   with header "Authorization: CCS-TOKEN <key>" (else 401 InvalidCredentials):
//   POST /ccs-auth/logout                                  -> ends the session
//   GET  /ccs-app/controller                               -> <controller><id>..</id><cmd96>name telegram</cmd96>
//                                                             <minutesSinceLastUpdate>n</minutesSinceLastUpdate></controller>...
//   GET  /ccs-app/status/<id>/<FN>[?kanal=k]               -> <cmd96>telegram</cmd96> per value; FN 0 status page,
//        33 time (in UTC, as a portal keeps it), 34 names, 35 party, 36 holiday, 37 channel data,
//        38 day programs of channel k, 39 senders, 41 window contacts
//   GET  /ccs-app/cmd96/<id>/<telegram>                    -> the gateway's answer to the command
//   anything else, or a gateway with no connection         -> 404 "404: ..."

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStandIn {
	static final String NAME = "heating-portal.example", TOKEN = "CCS-TOKEN ", UNGUELTIG = "{\"error\":\"InvalidCredentials\"}";

	record Gate(String id, String minuten, boolean standIn, String name) {}
	record Konto(String passwort, boolean gesperrt, List<Gate> gates) {}
	record Sitzung(int nummer, String konto, long ende) {}

	static final Map<String, Konto> konten = new LinkedHashMap<>();
	static final Map<String, Sitzung> sitzungen = new HashMap<>();
	static int gatewayPort, sitzungen_bisher;
	static long dauer = 86400;

	public static void main(String[] args) throws Exception {
		Konto konto = null;
		for (String zeile : Files.readAllLines(Path.of(args[0]))) {
			zeile = zeile.replaceFirst("(^|\\s)#.*$", "").trim();
			if (zeile.isEmpty()) continue;
			Map<String, String> w = new HashMap<>();
			int n = zeile.indexOf("name=");
			if (n >= 0) { w.put("name", zeile.substring(n + 5).trim()); zeile = zeile.substring(0, n); }
			for (String paar : zeile.trim().split("\\s+")) w.put(paar.split("=", 2)[0], paar.split("=", 2)[1]);
			if (w.containsKey("konto")) konten.put(w.get("konto"), konto = new Konto(w.get("passwort"), "1".equals(w.get("gesperrt")), new ArrayList<>()));
			else konto.gates().add(new Gate(w.get("gate"), w.get("minuten"), "1".equals(w.get("standin")), w.getOrDefault("name", "")));
		}
		gatewayPort = Integer.parseInt(args[1]);
		if (args.length > 3) dauer = Long.parseLong(args[3]);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls(Path.of(args[2]))));
		https.createContext("/", PortalStandIn::austausch);
		https.start();

		Thread eingabe = new Thread(() -> {
			try (BufferedReader ein = new BufferedReader(new InputStreamReader(System.in))) {
				for (String zeile; (zeile = ein.readLine()) != null; ) {
					if (!zeile.trim().equals("abmelden")) { System.out.println("Eingabe: nur \"abmelden\" (beendet alle Sitzungen)"); continue; }
					synchronized (PortalStandIn.class) { sitzungen.clear(); }
					System.out.println("Alle Sitzungen beendet");
				}
			} catch (IOException e) { System.out.println("Eingabe: " + e); }
		});
		eingabe.setDaemon(true);
		eingabe.start();
		System.out.println("PortalStandIn ready: https://" + NAME + " on 127.0.0.1:443, gateway stand-in at http port " + gatewayPort);
	}

	/** Key store with the self-signed certificate (made by keytool if not there), and the trust store for the app. */
	static SSLContext tls(Path vertrauen) throws Exception {
		Path schluessel = Path.of(vertrauen + ".key");
		char[] pw = "changeit".toCharArray();
		Files.createDirectories(vertrauen.toAbsolutePath().getParent());
		if (!Files.exists(schluessel)) {
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + NAME,
					"-ext", "SAN=dns:" + NAME + ",ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", schluessel.toString(),
					"-storepass", "changeit").inheritIO().start();
			if (keytool.waitFor() != 0) throw new IOException("keytool: exit " + keytool.exitValue());
		}
		KeyStore ks = KeyStore.getInstance("PKCS12"), ts = KeyStore.getInstance("PKCS12");
		try (InputStream ein = Files.newInputStream(schluessel)) { ks.load(ein, pw); }
		ts.load(null, null);
		ts.setCertificateEntry("portal", ks.getCertificate("portal"));
		try (OutputStream aus = Files.newOutputStream(vertrauen)) { ts.store(aus, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	static void austausch(HttpExchange a) throws IOException {
		String body = new String(a.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), antwort;
		int code = 200;
		try {
			synchronized (PortalStandIn.class) { antwort = anfrage(a.getRequestMethod(), a.getRequestURI(), body, a.getRequestHeaders().getFirst("Authorization")); }
		} catch (RuntimeException | IOException e) {
			antwort = "500: " + e;
		}
		if (antwort.equals(UNGUELTIG)) code = 401;
		else if (antwort.contains("Account locked")) code = 403;
		else if (fehler(antwort)) code = Integer.parseInt(antwort.substring(0, 3));
		System.out.println(a.getRequestMethod() + " " + a.getRequestURI() + " -> " + code);
		byte[] b = antwort.getBytes(StandardCharsets.UTF_8);
		a.getResponseHeaders().set("Content-Type", antwort.startsWith("{") ? "application/json" : "text/xml; charset=utf-8");
		a.sendResponseHeaders(code, b.length);
		a.getResponseBody().write(b);
		a.close();
	}

	static String anfrage(String methode, URI uri, String body, String auth) throws IOException {
		String pfad = uri.getPath();
		if (methode.equals("POST") && pfad.equals("/ccs-auth/login")) {
			Map<String, String> form = new HashMap<>();
			for (String paar : body.split("&")) {
				String[] kv = paar.split("=", 2);
				if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			Konto konto = konten.get(form.getOrDefault("username", ""));
			if (konto != null && konto.gesperrt()) return "{\"error\":\"Account locked\"}";
			if (konto == null || !konto.passwort().equals(form.get("password"))) return UNGUELTIG;
			byte[] zufall = new byte[16];
			new SecureRandom().nextBytes(zufall);
			String key = HexFormat.of().formatHex(zufall);
			sitzungen.put(key, new Sitzung(++sitzungen_bisher, form.get("username"), System.currentTimeMillis() + dauer * 1000));
			System.out.println("Sitzung " + sitzungen_bisher + " fuer " + form.get("username"));
			return "{\"ccssid\":\"" + key + "\"}";
		}
		String key = auth != null && auth.startsWith(TOKEN) ? auth.substring(TOKEN.length()) : "";
		Sitzung sitzung = sitzungen.get(key);
		if (sitzung != null && sitzung.ende() < System.currentTimeMillis()) sitzungen.remove(key);
		if (sitzung == null || !sitzungen.containsKey(key)) return UNGUELTIG;
		Konto konto = konten.get(sitzung.konto());
		if (methode.equals("POST") && pfad.equals("/ccs-auth/logout")) {
			sitzungen.remove(key);
			System.out.println("Sitzung " + sitzung.nummer() + " beendet");
			return "{}";
		}
		if (pfad.equals("/ccs-app/controller")) {
			StringBuilder s = new StringBuilder("<controllers>\n");
			for (Gate g : konto.gates()) s.append("<controller><id>").append(g.id()).append("</id><cmd96>").append(nameTelegramm(g))
					.append("</cmd96><minutesSinceLastUpdate>").append(g.minuten()).append("</minutesSinceLastUpdate></controller>\n");
			return s.append("</controllers>\n").toString();
		}
		String[] teil = pfad.split("/"); // "", "ccs-app", "status"|"cmd96", id, FN|telegram
		Gate gate = null;
		for (Gate g : konto.gates()) if (teil.length == 5 && g.id().equals(teil[3])) gate = g;
		if (gate == null || !teil[1].equals("ccs-app")) return "404: " + pfad;
		if (!gate.standIn()) return "404: Gateway " + gate.id() + " ohne Verbindung";
		if (teil[2].equals("cmd96") && teil[4].matches("[0-9a-fA-F]{16,}")) return vomGateway("/Smartphone.htm?CMD_96=" + teil[4]);
		return teil[2].equals("status") ? daten(teil[4], uri.getRawQuery()) : "404: " + pfad;
	}

	/** The values of the gateway page that holds this FN, each telegram between cmd96 marks. */
	static String daten(String fn, String query) throws IOException {
		String seite = switch (fn) {
			case "0" -> "/status.xml";
			case "35", "36" -> "/status_35.xml";
			case "38" -> "/status_38.xml?" + query;
			case "33", "34", "37", "39", "41" -> "/status_" + fn + ".xml";
			default -> null;
		};
		if (seite == null) return "404: FN " + fn;
		String text = vomGateway(seite);
		if (fehler(text)) return text;
		StringBuilder s = new StringBuilder("<data>\n");
		Matcher m = Pattern.compile("<Raum_Name(\\d+)/>|<(\\w+)>([0-9a-fA-F]{16,})</\\2>").matcher(text);
		while (m.find()) {
			String t = m.group(3);
			if (m.group(1) != null) t = String.format("0700000000" + "04%02x29", Integer.parseInt(m.group(1))); // empty name
			else if (fn.equals("35") && !m.group(2).startsWith("Party") || fn.equals("36") && !m.group(2).startsWith("Urlaub")) continue;
			else if (fn.equals("33")) t = inUTC(t);
			s.append("<cmd96>").append(t).append("</cmd96>\n");
		}
		return s.append("</data>\n").toString();
	}

	/** The gateway's time telegram (ss mm hh weekday DD MM YY, DST flag, zone in quarter hours) with the time in UTC. */
	static String inUTC(String t) {
		String d = t.substring(16);
		LocalDateTime z = LocalDateTime.of(2000 + dez(d, 12), dez(d, 10), dez(d, 8), dez(d, 4), dez(d, 2), dez(d, 0))
				.minusMinutes(15L * Integer.parseInt(d.substring(16, 18), 16));
		return t.substring(0, 16) + String.format("%02d%02d%02d%02d%02d%02d%02d", z.getSecond(), z.getMinute(), z.getHour(),
				z.getDayOfWeek().getValue() % 7, z.getDayOfMonth(), z.getMonthValue(), z.getYear() - 2000) + d.substring(14);
	}

	/** The gateway's name as a names telegram of channel 0: from the gateway stand-in, else from the data file. */
	static String nameTelegramm(Gate g) {
		if (g.standIn()) try {
			Matcher m = Pattern.compile("<Raum_Name0>([0-9a-fA-F]+)</Raum_Name0>").matcher(vomGateway("/status_34.xml"));
			if (m.find()) return m.group(1);
		} catch (IOException e) { System.out.println("Gateway-Name: " + e); }
		byte[] name = g.name().getBytes(StandardCharsets.UTF_8);
		return String.format("%02x00000000" + "0400" + "29", 7 + name.length) + HexFormat.of().formatHex(name);
	}

	static String vomGateway(String pfad) throws IOException {
		HttpURLConnection v = (HttpURLConnection) new URL("http://127.0.0.1:" + gatewayPort + pfad).openConnection(Proxy.NO_PROXY);
		v.setConnectTimeout(5000);
		v.setReadTimeout(10000);
		try (InputStream ein = v.getResponseCode() == 200 ? v.getInputStream() : null) {
			if (ein == null) return "404: " + pfad;
			return new String(ein.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "502: Gateway nicht erreichbar (" + e.getMessage() + ")";
		} finally {
			v.disconnect();
		}
	}

	static boolean fehler(String antwort) { return antwort.matches("(?s)\\d\\d\\d: .*"); }

	static int dez(String s, int ab) { return Integer.parseInt(s.substring(ab, ab + 2)); }
}
