/*
 * Starts stubs/GatewayStandIn.java as a child JVM on a free local port before each test and waits
 * for its ready line. It then points a GatewayInterface at that address, with an Aufzeichnung
 * delegate that records each callback as text. Tests call GatewayInterface's polls, commands and
 * static search and address checks directly, and check the recorded payloads with AlreProtokoll's
 * parsers. A reader thread copies the child's output into ausgabe, so tests can wait for lines the
 * process prints. The process is destroyed and awaited after each test.
 */
package de.branorex.MGCBB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The parsing and telegram rules the jobs rest on, through the real GatewayInterface against the
 * gateway stand-in (stubs/GatewayStandIn.java, started per test on a free port).
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayInterfaceTest {

	/**
	 * The child JVM. It is destroyed after each test, and failuresGoToTheirErrorCallbacks also
	 * ends it early so that the address stops answering.
	 */
	private Process standIn;
	/**
	 * Written by the reader thread and read by the test thread, so every access holds this list's
	 * monitor.
	 */
	private final List<String> ausgabe = new ArrayList<String>();
	private String adresse;
	private final Aufzeichnung aufzeichnung = new Aufzeichnung();
	private GatewayInterface gateway;

	@Before
	public void standInStarten() throws Exception {
		// Defaults the broadcast setting to localhost only when it is unset, so a value passed to
		// the JVM is kept.
		if (System.getProperty(GatewayInterface.BROADCAST_EINSTELLUNG) == null) {
			System.setProperty(GatewayInterface.BROADCAST_EINSTELLUNG, "127.0.0.1");
		}
		// Gives Startbildschirm.appContext the Robolectric application before any GatewayInterface
		// is constructed.
		Startbildschirm.appContext = RuntimeEnvironment.getApplication();
		// Port 0 lets the operating system choose a free port; the socket is closed again so the
		// child process can bind that port.
		ServerSocket frei = new ServerSocket(0);
		adresse = "127.0.0.1:" + frei.getLocalPort();
		frei.close();
		// Runs the running JVM's own java binary on the source file with the data file and the
		// port. Stderr is merged into stdout so the single reader sees both.
		standIn = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/GatewayStandIn.java", "stubs/gateway-standin.txt", adresse.substring(10)).redirectErrorStream(true).start();
		final BufferedReader ein = new BufferedReader(new InputStreamReader(standIn.getInputStream(), "UTF-8"));
		// Ends when readLine returns null or throws, which happens once the process is destroyed.
		new Thread() {
			@Override
			public void run() {
				try {
					for (String zeile; (zeile = ein.readLine()) != null;) {
						synchronized (ausgabe) {
							ausgabe.add(zeile);
						}
					}
				} catch (IOException e) {
					// Prozess beendet
				}
			}
		}.start();
		// Blocks for up to 30 s until the process reports it is listening; without this, the first
		// request could reach a port nobody has bound yet.
		warten(new Callable<Boolean>() {
			public Boolean call() {
				return ausgabeEnthaelt("GatewayStandIn ready");
			}
		});
		// The address is stored in AlreProtokoll.ipList before the GatewayInterface is constructed
		// with null.
		AlreProtokoll.ipList = adresse;
		gateway = new GatewayInterface(null);
		gateway.setDelegate(aufzeichnung);
	}

	@After
	public void standInBeenden() throws Exception {
		standIn.destroy();
		standIn.waitFor();
	}

	@Test
	public void explorePollGivesStatusLinesAndDeviceValuesToTheirCallbacks() {
		gateway.explore();
		// explore delivers every channel's status line in a single neueDaten payload joined by
		// newlines. Split with limit -1 keeps trailing empty entries in the count of 33, and each
		// line's index must equal the channel number parsed from it.
		String[] zeilen = aufzeichnung.einziger("neueDaten").split("\n", -1);
		assertEquals(33, zeilen.length);
		for (int kanal = 0; kanal < zeilen.length; kanal++) {
			assertTrue(zeilen[kanal], AlreProtokoll.checkKanalStatusdaten(zeilen[kanal]));
			assertEquals(kanal, AlreProtokoll.kanalnummerAusString(zeilen[kanal]));
		}
		assertEquals(2150, AlreProtokoll.istwertAusKanaldaten(zeilen[1]));
		assertTrue(AlreProtokoll.checkGeraeteInfo(aufzeichnung.einziger("neueGerateInfos")));
		assertTrue(AlreProtokoll.checkHardwareIDInfo(aufzeichnung.einziger("neueHardwareIDInfo")));
		assertTrue(AlreProtokoll.checkAnlernInfo(aufzeichnung.einziger("neueAnlernInfo")));
		assertTrue(AlreProtokoll.checkDutyCycleDaten(aufzeichnung.einziger("neueDutyCycleInfo")));
		assertTrue(AlreProtokoll.checkVentilschutzDaten(aufzeichnung.einziger("neueVentilschutzInfo")));
		assertEquals("2.14.0", aufzeichnung.einziger("neueFirmwareversionInfo"));
		// fehler counts error callbacks, so this asserts that the whole explore cycle raised none.
		assertEquals(0, aufzeichnung.fehler());
	}

	@Test
	public void pollsGiveEachPageInTheFormItsCallbackChecks() {
		gateway.rooms();
		// Index 0 holds the gateway's name and the following indices hold the channel names; the
		// limit of -1 keeps channel 5's empty name as "" rather than dropping it.
		String[] namen = aufzeichnung.einziger("neueNamen").split("\n", -1);
		assertEquals("Haus Lindenweg", namen[0]);
		assertEquals("Wohnzimmer", namen[1]);
		assertEquals("", namen[5]);

		gateway.timeFromGateway();
		assertEquals(34, aufzeichnung.einziger("neueZeit").length());

		gateway.kanaldatenholen();
		assertEquals(33, aufzeichnung.alle("neueKanaldaten").size());
		assertTrue(AlreProtokoll.checkKanaldaten(aufzeichnung.alle("neueKanaldaten").get(1)));

		gateway.senderStatus();
		gateway.fensterkontaktStatus();
		String sender = aufzeichnung.einziger("neuerSenderStatus").split("\n", -1)[2];
		String kontakte = aufzeichnung.einziger("neuerFensterkontaktStatus").split("\n", -1)[3];
		assertTrue(AlreProtokoll.checkSenderdaten(sender) && AlreProtokoll.kanalnummerAusString(sender) == 2);
		assertTrue(AlreProtokoll.checkFensterkontaktdaten(kontakte) && AlreProtokoll.kanalnummerAusString(kontakte) == 3);

		gateway.partyUrlaubDaten();
		assertTrue(AlreProtokoll.checkPartyDaten(aufzeichnung.einziger("neuePartyDaten")));
		assertTrue(AlreProtokoll.checkUrlaubsDaten(aufzeichnung.einziger("neueUrlaubsDaten")));

		gateway.tagesProgrammFuerKanal(1);
		List<String> tage = aufzeichnung.alle("neuesTagesprogramm");
		// Aufzeichnung appends " kanal tag" to each day program, so the 14 entries must end in " 1
		// 0" through " 1 13". Cutting at the first space leaves the bare telegram for the checks.
		assertEquals(14, tage.size());
		for (int tag = 0; tag < 14; tag++) {
			String programm = tage.get(tag);
			assertTrue(programm, programm.endsWith(" 1 " + tag));
			programm = programm.substring(0, programm.indexOf(' '));
			assertTrue(AlreProtokoll.checkTagesprogrammDaten(programm));
			assertEquals(tag, AlreProtokoll.tagAusTagesprogrammDaten(programm));
		}
		assertEquals(0, aufzeichnung.fehler());
	}

	@Test
	public void commandsChangeTheNextPoll() {
		// These five commands alter the process's data; the polls after them must reflect each
		// change.
		gateway.sendeKommando("091a2b3c4d04013009c4");          // Sollwert Kanal 1: 25.00
		gateway.sendeKommando("081a2b3c4d04013104");            // Modus Kanal 1: Komfort
		gateway.sendeKommando("0a1a2b3c4d040229426164");        // Name Kanal 2: "Bad"
		String programm = "00ff000000000000000000ff";
		gateway.sendeKommando("141a2b3c4d04012783" + programm);  // Mo+Di heizen
		gateway.sendeKommando("0d1a2b3c4d0400338a1e06000000");  // Party bis 10:30, Kanal 2 und 3
		// einziger asserts exactly one autoDetectData callback across the five commands, and its
		// payload is the party telegram.
		assertEquals("0d1a2b3c4d0400338a1e06000000", aufzeichnung.einziger("autoDetectData"));

		gateway.explore();
		gateway.rooms();
		gateway.tagesProgrammFuerKanal(1);
		String[] zeilen = aufzeichnung.einziger("neueDaten").split("\n", -1);
		assertEquals(2500, AlreProtokoll.sollwertAusKanaldaten(zeilen[1]));
		assertEquals("04", AlreProtokoll.modusStringAusKanaldaten(zeilen[1]));
		// Only bit 0x20 of channel 2's mode byte is checked; the other bits may hold anything.
		assertEquals(0x20, Integer.parseInt(AlreProtokoll.modusStringAusKanaldaten(zeilen[2]), 16) & 0x20);
		assertEquals("Bad", aufzeichnung.einziger("neueNamen").split("\n", -1)[2]);
		// Day 1 comes back with the same 24-character pattern that was sent, under a header ending
		// in 82 where the sent header ends in 83.
		assertTrue(aufzeichnung.alle("neuesTagesprogramm").get(1).startsWith("141a2b3c4d04012782" + programm + " "));
		assertTrue(ausgabeEnthaelt("Kommando 091a2b3c4d04013009c4"));
		assertEquals(0, aufzeichnung.fehler());
	}

	@Test
	public void checkIPsListsASavedAddressWithPortAndPermissionFollowsTheRequest() throws Exception {
		// Blank entries around the address in the newline-separated list must not stop the address
		// being checked.
		GatewayInterface.checkIPs("\n" + adresse + "\n");
		warten(new Callable<Boolean>() {
			public Boolean call() {
				return GatewayInterface.istErreichbar(adresse);
			}
		});
		assertEquals("Haus Lindenweg", GatewayInterface.nameZuIP(adresse));
		// Write permission stays false until schreibfreigabeAnfragen is called, which is what the
		// wait that follows relies on.
		assertFalse(GatewayInterface.hatSchreibfreigabe(adresse));

		GatewayInterface.schreibfreigabeAnfragen(adresse);
		warten(new Callable<Boolean>() {
			public Boolean call() {
				return GatewayInterface.hatSchreibfreigabe(adresse);
			}
		});

		// A new list without adresse must remove it from the found addresses.
		GatewayInterface.checkIPs("127.0.0.1:1");
		assertFalse(Arrays.asList(GatewayInterface.gefundeneIPAdressen()).contains(adresse));
	}

	@Test
	public void searchFindsTheStandIn() throws Exception {
		GatewayInterface.FindGateways();
		warten(new Callable<Boolean>() {
			public Boolean call() {
				return GatewayInterface.istErreichbar(adresse);
			}
		});
		assertEquals("Haus Lindenweg", GatewayInterface.nameZuIP(adresse));
	}

	@Test
	public void failuresGoToTheirErrorCallbacks() throws Exception {
		// A path the server has no page for must lead explore to report dataError and nothing
		// else.
		gateway.ipList = adresse + "/gibtsnicht";
		gateway.explore();
		assertEquals(Arrays.asList("dataError"), aufzeichnung.aufrufe);

		gateway.ipList = adresse;
		// Once the process has ended, the port refuses connections, so explore must report
		// noGatewayError.
		standInBeenden();
		aufzeichnung.aufrufe.clear();
		gateway.explore();
		assertEquals(Arrays.asList("noGatewayError"), aufzeichnung.aufrufe);

		aufzeichnung.aufrufe.clear();
		// Two identical commands against the dead port: the first must report connectionError with
		// the full request URL, the second noGatewayError, in that order.
		gateway.sendeKommando("081a2b3c4d04013104");
		gateway.sendeKommando("081a2b3c4d04013104");
		assertEquals(Arrays.asList("connectionError http://" + adresse + "/Smartphone.htm?CMD_96=081a2b3c4d04013104",
				"noGatewayError"), aufzeichnung.aufrufe);
	}

	private boolean ausgabeEnthaelt(String text) {
		synchronized (ausgabe) {
			for (String zeile : ausgabe) {
				if (zeile.contains(text)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Polls the condition every 50 ms of real time and fails with an AssertionError after 30 s.
	 */
	private static void warten(Callable<Boolean> bedingung) throws Exception {
		long ende = System.currentTimeMillis() + 30000;
		while (!bedingung.call()) {
			if (System.currentTimeMillis() > ende) {
				throw new AssertionError("Zeit abgelaufen");
			}
			Thread.sleep(50);
		}
	}

	/** Records every callback as "name payload" (and kanal, tag for day programs). */
	static class Aufzeichnung implements GatewayInterface.GatewayData {
		/**
		 * Holds the callbacks in call order; a test clears it between steps so that exact-list
		 * assertions see only the latest step.
		 */
		final List<String> aufrufe = new ArrayList<String>();

		/**
		 * Matches on the name plus a space, so payload-less error entries such as "dataError" are
		 * never returned, and the prefix is stripped from each value.
		 */
		List<String> alle(String name) {
			List<String> werte = new ArrayList<String>();
			for (String aufruf : aufrufe) {
				if (aufruf.startsWith(name + " ")) {
					werte.add(aufruf.substring(name.length() + 1));
				}
			}
			return werte;
		}

		/**
		 * Asserts exactly one such callback, so a duplicate or missing callback fails with the
		 * name as message.
		 */
		String einziger(String name) {
			List<String> werte = alle(name);
			assertEquals(name, 1, werte.size());
			return werte.get(0);
		}

		int fehler() {
			int fehler = 0;
			for (String aufruf : aufrufe) {
				// matches must cover the whole entry, so the trailing ".*" lets "connectionError
				// <reason>" count too.
				fehler += aufruf.matches("(dataError|connectionError|timeoutError|noGatewayError).*") ? 1 : 0;
			}
			return fehler;
		}

		public void neueDaten(String p) { aufrufe.add("neueDaten " + p); }
		public void neueNamen(String p) { aufrufe.add("neueNamen " + p); }
		public void neueZeit(String p) { aufrufe.add("neueZeit " + p); }
		public void neuesTagesprogramm(String p, int kanal, int tag) { aufrufe.add("neuesTagesprogramm " + p + " " + kanal + " " + tag); }
		public void neuerSenderStatus(String p) { aufrufe.add("neuerSenderStatus " + p); }
		public void neuerFensterkontaktStatus(String p) { aufrufe.add("neuerFensterkontaktStatus " + p); }
		public void neueHardwareIDInfo(String p) { aufrufe.add("neueHardwareIDInfo " + p); }
		public void neueGerateInfos(String p) { aufrufe.add("neueGerateInfos " + p); }
		public void neueAnlernInfo(String p) { aufrufe.add("neueAnlernInfo " + p); }
		public void neueKanaldaten(String p) { aufrufe.add("neueKanaldaten " + p); }
		public void neuePartyDaten(String p) { aufrufe.add("neuePartyDaten " + p); }
		public void neueUrlaubsDaten(String p) { aufrufe.add("neueUrlaubsDaten " + p); }
		public void neueVentilschutzInfo(String p) { aufrufe.add("neueVentilschutzInfo " + p); }
		public void neueDutyCycleInfo(String p) { aufrufe.add("neueDutyCycleInfo " + p); }
		public void neueFirmwareversionInfo(String p) { aufrufe.add("neueFirmwareversionInfo " + p); }
		public void autoDetectData(String p) { aufrufe.add("autoDetectData " + p); }
		public void dataError() { aufrufe.add("dataError"); }
		public void connectionError(String reason) { aufrufe.add("connectionError " + reason); }
		public void timeoutError() { aufrufe.add("timeoutError"); }
		public void noGatewayError() { aufrufe.add("noGatewayError"); }
	}
}
