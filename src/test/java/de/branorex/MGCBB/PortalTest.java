/*
 * Drives portal login and portal-mode polling through the app's real screens and through
 * GatewayInterface, against two StandIn child processes started once for the class: a gateway on a
 * free port and a portal process pointed at that port. The app runs its work on threads, so the
 * tests learn what happened on the server side by reading the portal's printed lines: session
 * numbers, request logs and commands. The helper warten pumps the main looper until a condition
 * holds or 20 seconds pass. The @After step resets GatewayInterface's static portal state so that
 * no login carries over into the next test. A test that stops the portal process starts a new one
 * in its finally block.
 */
package de.branorex.MGCBB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The portal's jobs as a user starts them, through the real screens and GatewayInterface
 * against the portal stand-in (stubs/PortalStandIn.java, 127.0.0.1:443) and the gateway stand-in
 * behind it; then the answers the login rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

	/**
	 * The hardware ID the portal-mode tests expect in the portal's request log paths; it is also
	 * used to look up the address list for the direct GatewayInterface calls.
	 */
	private static final String GATE = "4d47cb011015301450000104000000a1";
	private static int gatewayPort;
	private static StandIn gateway;
	private static StandIn portal;

	@BeforeClass
	public static void standInsStarten() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so that
		// the gateway process can bind that number itself.
		ServerSocket frei = new ServerSocket(0);
		gatewayPort = frei.getLocalPort();
		frei.close();
		gateway = new StandIn("GatewayStandIn", "stubs/gateway-standin.txt", "" + gatewayPort);
		// The portal process gets the gateway's port and the trust store path set for this JVM.
		portal = new StandIn("PortalStandIn", "stubs/portal-standin.txt", "" + gatewayPort, System.getProperty("javax.net.ssl.trustStore"));
	}

	@AfterClass
	public static void standInsBeenden() throws Exception {
		// The null check covers a constructor in @BeforeClass that threw before the later field
		// was set.
		for (StandIn standIn : Arrays.asList(portal, gateway)) {
			if (standIn != null) {
				standIn.beenden();
			}
		}
	}

	@After
	public void portalModusBeenden() {
		// Each of these is static, so without this reset a callback receiver, a portal session or
		// the portal flag would leak into the next test.
		GatewayInterface.sendLoginInfoTo(null);
		GatewayInterface.portalAbmeldung();
		GatewayInterface.portalWirdBenutzt = false;
		Startbildschirm.showCredentialsCleared = false;
	}

	@Test
	public void anmeldungListetDieGatewaysDesKontosUndBehaeltDasPasswort() throws Exception {
		FindeGeraete finde = findeGeraete();
		// isFinishing serves as the Callable<Boolean>, so the wait ends once the login screen
		// closes itself.
		warten(anmelden(finde, "anna", "heizung123", true)::isFinishing);
		assertEquals("Anmeldung erfolgreich.", ShadowToast.getTextOfLatestToast());
		assertEquals("heizung123", benutzerdaten().getString("Benutzerdaten.Passwort", null));

		// anmelden paused this screen by hand; resuming it returns it to the front, and then the
		// gateway list in the spinner is read.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(finde);
		App.idle();
		List<String> zeilen = texte(finde.findViewById(R.id.ipspinner));
		// containsAll ignores order and extra rows; the actual list is the failure message.
		assertTrue(zeilen.toString(), zeilen.containsAll(Arrays.asList("Haus Lindenweg", "Portal (2 Min.)", "Ferienhaus", "Portal (>10 Min.)")));
	}

	@Test
	public void falschesPasswortGesperrtesKontoUndStummesPortal() throws Exception {
		final PortalAnmeldungActivity anmeldung = anmelden(findeGeraete(), "anna", "falsch", false);
		// A wrong password shows its error inside the account view instead of closing the screen.
		warten(() -> texte(anmeldung.findViewById(R.id.PortalKontoGeraete)).contains("Benutzername oder Passwort falsch."));

		// The second account is answered with an alert dialog titled with its name.
		eingeben(anmeldung, "bernd", "heizung123", false);
		warten(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "bernd".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		// With the portal process gone, the login has to report that the server gave no answer.
		portal.beenden();
		try {
			eingeben(anmeldung, "anna", "heizung123", false);
			warten(() -> texte(anmeldung.findViewById(R.id.PortalKontoGeraete)).contains("Keine Antwort vom Server https://portal.example"));
		} finally {
			// The destroyed process is replaced so that later tests and @AfterClass work on a live
			// portal.
			portal = new StandIn("PortalStandIn", "stubs/portal-standin.txt", "" + gatewayPort, System.getProperty("javax.net.ssl.trustStore"));
		}
	}

	@Test
	public void nachDemEndeDerSitzungMeldetFindeGeraeteSichWiederAn() throws Exception {
		FindeGeraete finde = findeGeraete();
		uebersichtImPortalModus(finde);
		// The portal prints each session number, so a higher number later on proves that a new
		// login took place.
		final int sitzung = letzteSitzung();
		alleSitzungenBeenden();

		// idleFor advances the scheduler clock, so three minutes pass without real waiting.
		App.idleFor(3 * 60 * 1000); // the next poll meets the ended session
		warten(() -> letzteSitzung() > sitzung);
		// neu is the line index where the new session begins; searching from it means a status
		// request made before the session ended does not count.
		final int neu = portal.zeile("Sitzung " + letzteSitzung() + " fuer anna");
		warten(() -> { // polls go on until one gets the status data with the new session
			App.idleFor(3 * 60 * 1000);
			return portal.zeile("GET /ccs-app/status/" + GATE + "/0 -> 200", neu) != -1;
		});
	}

	@Test
	public void portalZeileOeffnetDieUebersichtImPortalModus() throws Exception {
		GeraeteBildschirm uebersicht = uebersichtImPortalModus(findeGeraete());
		// App.service holds the service that the open overview uses.
		final datenZugriff daten = (datenZugriff) App.service;
		// a stand-in's output is read on its own thread, so a line can come in after the app has the answer
		warten(() -> portal.zeile("GET /ccs-app/status/" + GATE + "/34 -> 200") != -1);

		// The command is only awaited in both outputs; the next line checks that the portal
		// relayed it through its cmd96 path for this gateway.
		daten.setzeSollwertAnKanal(1, 2450);
		warten(() -> portal.zeile("04012b0992 -> 200") != -1 && gateway.zeile("04012b0992 (FN 2b, Kanal 1)") != -1);
		// zeile returns an index into a fresh snapshot, which ausgabe() then reads.
		assertTrue(portal.ausgabe().get(portal.zeile("04012b0992 -> 200")).startsWith("GET /ccs-app/cmd96/" + GATE + "/"));

		// The new-room entry that follows the rooms is hidden in portal mode, though writing is allowed.
		App.idleFor(6000);
		ViewGroup raeume = uebersicht.leistenQuickView;
		// More than two children shows that the rooms have been added before the last child is
		// checked.
		assertTrue(daten.hatSchreibfreigabe() && raeume.getChildCount() > 2);
		assertEquals(View.GONE, raeume.getChildAt(raeume.getChildCount() - 1).getVisibility());

		// the portal's polls stay one at a time when their cycle ends during a request
		GatewayJobsTest.Bremse bremse = new GatewayJobsTest.Bremse();
		((GatewayService) App.service).updateMe(bremse);
		// The clock moves one minute at a time until a poll is held by the Bremse, shown by halter
		// being set.
		warten(() -> {
			App.idleFor(60 * 1000);
			return bremse.halter != null;
		});
		// While that poll is still held, the clock is moved on 9 minutes and 1 second so that
		// later polls come due beside it.
		App.idleFor(9 * 60 * 1000 + 1000);
		Thread.sleep(1000); // time for a second poll, if one started beside it, to reach a callback
		// Releases the held poll so that its thread can finish.
		bremse.frei.countDown();
		assertFalse("a poll ran beside the held one", bremse.nebenher);
	}

	@Test
	public void neueAnmeldungBeendetDieFruehereSitzungZuerst() throws Exception {
		FindeGeraete finde = findeGeraete();
		// Session numbers count up by one per login, which the index check below relies on.
		final int vorher = letzteSitzung();
		warten(anmelden(finde, "anna", "heizung123", true)::isFinishing);
		warten(() -> letzteSitzung() > vorher); // the portal's line of this login, read on its own thread
		final int frueher = letzteSitzung();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(finde);
		// The second login leaves "save password" unchecked, so the stored password must be
		// removed.
		warten(anmelden(finde, "anna", "heizung123", false)::isFinishing);
		warten(() -> letzteSitzung() > frueher);

		int beendet = portal.zeile("Sitzung " + frueher + " beendet");
		// The end of the earlier session has to be printed before the next session number appears.
		assertTrue(beendet != -1 && beendet < portal.zeile("Sitzung " + (frueher + 1) + " fuer anna"));
		assertNull(benutzerdaten().getString("Benutzerdaten.Passwort", null));
	}

	@Test
	public void gesperrtFalschUndGespeichertFalschErreichenIhrenRueckruf() throws Exception {
		// No screen is started in this test, so the static app context is set by hand.
		Startbildschirm.appContext = RuntimeEnvironment.getApplication();
		final Anmeldung anmeldung = new Anmeldung();
		GatewayInterface.sendLoginInfoTo(anmeldung);
		// run() executes each login on the test thread instead of starting a thread.
		new GatewayInterface.LoginThread("bernd", "heizung123").run();
		new GatewayInterface.LoginThread("anna", "falsch").run();
		// commit() writes synchronously, so the saved-data login reads these values.
		benutzerdaten().edit().putString("Benutzerdaten.Benutzername", "anna").putString("Benutzerdaten.Passwort", "alt").commit();
		GatewayInterface.portalLoginIfSavedUserData();
		// The saved-data login is awaited, as its callback can arrive later.
		warten(() -> anmeldung.aufrufe.size() == 3);

		assertEquals(Arrays.asList("accountLocked bernd", "loginError", "invalidCredentials"), anmeldung.aufrufe);
		assertFalse(benutzerdaten().contains("Benutzerdaten.Passwort"));
		assertTrue(Startbildschirm.showCredentialsCleared);
	}

	@Test
	public void abfragenUeberDasPortalUndAbgelaufeneSitzung() throws Exception {
		Anmeldung anmeldung = new Anmeldung();
		GatewayInterface.sendLoginInfoTo(anmeldung);
		new GatewayInterface.LoginThread("anna", "heizung123").run();
		// Setting portal mode and the address list directly skips the screens entirely.
		GatewayInterface.portalWirdBenutzt = true;
		AlreProtokoll.ipList = AlreProtokoll.getIPForHardwareID(GATE);
		GatewayInterfaceTest.Aufzeichnung daten = new GatewayInterfaceTest.Aufzeichnung();
		GatewayInterface gi = new GatewayInterface(null);
		gi.setDelegate(daten);
		gi.timeFromGateway();
		gi.explore();
		gi.rooms();
		gi.kanaldatenholen();
		gi.partyUrlaubDaten();
		gi.tagesProgrammFuerKanal(1);
		gi.senderStatus();
		gi.fensterkontaktStatus();
		assertEquals(0, daten.fehler());
		// 34 is the length of a whole time telegram as the gateway process builds it: 2 length, 8
		// address, 2 fixed, 2 channel and 2 function characters plus 18 data characters.
		assertEquals(34, daten.einziger("neueZeit").length());
		// The limit -1 keeps trailing empty strings, so 33 means one entry for each channel from 0
		// to 32.
		assertEquals(33, daten.einziger("neueDaten").split("\n", -1).length);
		assertEquals("Wohnzimmer", daten.einziger("neueNamen").split("\n", -1)[1]);
		assertTrue(AlreProtokoll.checkHardwareIDInfo(daten.einziger("neueHardwareIDInfo")));
		assertTrue(AlreProtokoll.checkPartyDaten(daten.einziger("neuePartyDaten")));
		assertTrue(AlreProtokoll.checkUrlaubsDaten(daten.einziger("neueUrlaubsDaten")));
		assertEquals(33, daten.alle("neueKanaldaten").size());
		// Seven heating and seven cooling day programs.
		assertEquals(14, daten.alle("neuesTagesprogramm").size());
		assertEquals(33, daten.einziger("neuerSenderStatus").split("\n", -1).length);
		assertEquals(33, daten.einziger("neuerFensterkontaktStatus").split("\n", -1).length);

		// Cleared first so that only the failures after the session end are counted.
		daten.aufrufe.clear();
		alleSitzungenBeenden();
		gi.timeFromGateway();
		gi.sendeKommando("081a2b3c4d04013104");
		// The earlier gatesFound comes from the login at the start of the test.
		assertEquals(Arrays.asList("gatesFound", "portalSessionEnded"), anmeldung.aufrufe);
		assertEquals(Arrays.asList("dataError", "dataError"), daten.aufrufe);
	}

	/** Start screen, then the button that calls findDevices. */
	private static FindeGeraete findeGeraete() {
		Startbildschirm start = App.start();
		App.click(start, R.id.startGeraeteSuchenButton);
		return App.next(start);
	}

	/** From FindeGeraete the button that calls portal, then name, password and "save password" and the login button. */
	private static PortalAnmeldungActivity anmelden(FindeGeraete finde, String name, String passwort, boolean speichern) {
		App.click(finde, R.id.PortalButton);
		// Pauses the screen by hand, as the system would when the login screen comes up.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(finde);
		PortalAnmeldungActivity anmeldung = App.next(finde);
		eingeben(anmeldung, name, passwort, speichern);
		return anmeldung;
	}

	private static void eingeben(PortalAnmeldungActivity anmeldung, String name, String passwort, boolean speichern) {
		((EditText) anmeldung.findViewById(R.id.AnmeldungNutzername)).setText(name);
		((EditText) anmeldung.findViewById(R.id.AnmeldungPasswort)).setText(passwort);
		((CheckBox) anmeldung.findViewById(R.id.AnmeldungSpeicherPW)).setChecked(speichern);
		// The click only starts the login; its result arrives later on the main thread.
		App.click(anmeldung, R.id.AnmeldenButton);
	}

	/** Logs in as anna, taps the row "Portal (2 Min.)" and waits until the rooms have come. */
	private static GeraeteBildschirm uebersichtImPortalModus(FindeGeraete finde) throws Exception {
		warten(anmelden(finde, "anna", "heizung123", true)::isFinishing);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(finde);
		App.idle();
		// If no row shows this text, zeigt returns null and the click throws a
		// NullPointerException.
		zeigt(finde.findViewById(R.id.ipspinner), "Portal (2 Min.)").performClick();
		App.idle();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(finde);
		GeraeteBildschirm uebersicht = App.next(finde);
		warten(() -> ((datenZugriff) App.service).datenEmpfangen() && "Wohnzimmer".equals(((datenZugriff) App.service).nameVonKanal(1)));
		return uebersicht;
	}

	/** Ends every session at the portal stand-in (its admin input), as a session that expires. */
	private static void alleSitzungenBeenden() throws Exception {
		// Lines before ab are skipped, so a "beendet" line left over from an earlier call cannot
		// end the wait.
		final int ab = portal.ausgabe().size();
		portal.eingabe("abmelden");
		warten(() -> portal.zeile("Alle Sitzungen beendet", ab) != -1);
	}

	private static SharedPreferences benutzerdaten() {
		// Mode 0 is the private mode; the name must match the one the app writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Benutzerdaten", 0);
	}

	/**
	 * The last matching line wins, and 0 comes back when there is none; for example, lines for
	 * sessions 3 and then 4 give 4.
	 */
	private static int letzteSitzung() {
		int nummer = 0;
		for (String zeile : portal.ausgabe()) {
			if (zeile.matches("Sitzung \\d+ fuer anna")) {
				nummer = Integer.parseInt(zeile.split(" ")[1]);
			}
		}
		return nummer;
	}

	/** The texts of all text views (buttons too) in this view. */
	private static List<String> texte(View view) {
		// Depth-first, with the parent before its children; buttons count because they extend
		// TextView.
		List<String> texte = new ArrayList<String>();
		if (view instanceof TextView) {
			texte.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texte.addAll(texte(((ViewGroup) view).getChildAt(i)));
		}
		return texte;
	}

	/**
	 * Exact text match only; the first hit in depth-first order is returned.
	 */
	private static View zeigt(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View gefunden = zeigt(((ViewGroup) view).getChildAt(i), text);
			if (gefunden != null) {
				return gefunden;
			}
		}
		return null;
	}

	/** Lets the main thread run until the condition holds (the login and the polls run on threads). */
	private static void warten(Callable<Boolean> bedingung) throws Exception {
		// The 20-second limit is wall-clock time; each round runs the looper, checks the
		// condition, then sleeps 50 ms so background threads can progress.
		long ende = System.currentTimeMillis() + 20000;
		while (true) {
			App.idle();
			if (bedingung.call()) {
				return;
			}
			if (System.currentTimeMillis() > ende) {
				// The portal's output goes into the failure message, as it usually shows what the
				// server saw.
				throw new AssertionError("Zeit abgelaufen; Portal: " + portal.ausgabe());
			}
			Thread.sleep(50);
		}
	}

	/** Records the login callbacks. */
	static class Anmeldung implements GatewayInterface.portalLoginInterface {
		/**
		 * The list is synchronized because callbacks can come from the login threads.
		 */
		final List<String> aufrufe = Collections.synchronizedList(new ArrayList<String>());

		public void loginError() { aufrufe.add("loginError"); }
		public void noServerError() { aufrufe.add("noServerError"); }
		public void gatesFound() { aufrufe.add("gatesFound"); }
		public void otherError(String error) { aufrufe.add("otherError " + error); }
		public void portalSessionEnded() { aufrufe.add("portalSessionEnded"); }
		public void accountLocked(String name) { aufrufe.add("accountLocked " + name); }
		public void invalidCredentials() { aufrufe.add("invalidCredentials"); }
	}

	/** A stand-in run as its own process (java stubs/NAME.java ARGS), up once it prints "NAME ready". */
	static class StandIn {
		private final Process prozess;
		private final List<String> ausgabe = Collections.synchronizedList(new ArrayList<String>());

		StandIn(String name, String... argumente) throws Exception {
			// Launches stubs/NAME.java as a single-file source program with this JVM's own java
			// binary.
			List<String> befehl = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
					+ File.separator + "java", "stubs/" + name + ".java"));
			befehl.addAll(Arrays.asList(argumente));
			// stderr is merged into stdout, so a crash shows up in the captured output.
			prozess = new ProcessBuilder(befehl).redirectErrorStream(true).start();
			// Kills the process if the JVM exits without running @AfterClass.
			Runtime.getRuntime().addShutdownHook(new Thread(prozess::destroy));
			final BufferedReader ein = new BufferedReader(new InputStreamReader(prozess.getInputStream(), "UTF-8"));
			// This thread ends once the process closes its output.
			new Thread(() -> {
				try {
					for (String zeile; (zeile = ein.readLine()) != null;) {
						ausgabe.add(zeile);
					}
				} catch (Exception e) {
					// Prozess beendet
				}
			}).start();
			// Waits up to 30 seconds for the ready line; a dead process or a timeout destroys it
			// and fails with what it printed.
			long ende = System.currentTimeMillis() + 30000;
			while (zeile(name + " ready") == -1) {
				if (!prozess.isAlive() || System.currentTimeMillis() > ende) {
					beenden();
					throw new AssertionError(name + " nicht bereit: " + ausgabe());
				}
				Thread.sleep(50);
			}
		}

		List<String> ausgabe() {
			synchronized (ausgabe) {
				// A snapshot taken under the list's lock, so callers can iterate it while the
				// reader thread keeps adding lines.
				return new ArrayList<String>(ausgabe);
			}
		}

		int zeile(String text) {
			return zeile(text, 0);
		}

		/** The index of the first output line from this one on that holds the text, or -1. */
		int zeile(String text, int ab) {
			List<String> zeilen = ausgabe();
			for (int i = ab; i < zeilen.size(); i++) {
				if (zeilen.get(i).contains(text)) {
					return i;
				}
			}
			return -1;
		}

		void eingabe(String zeile) throws Exception {
			OutputStream aus = prozess.getOutputStream();
			aus.write((zeile + "\n").getBytes("UTF-8"));
			// Without the flush the line could stay buffered and never reach the process.
			aus.flush();
		}

		void beenden() throws Exception {
			prozess.destroy();
			// Waiting for the exit lets a restarted process listen on the same port again.
			prozess.waitFor();
		}
	}
}
