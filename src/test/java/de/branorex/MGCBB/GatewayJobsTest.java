/*
 * Drives the Android screens through Robolectric the way a user does, and checks both what the
 * screens show and the telegrams that a GatewayStandIn child process prints for each command it
 * receives. The process runs on fixed ports and is restarted with fresh data for each test. The
 * test talks to it through two channels. aendern writes a data-file line to the process's stdin
 * and waits for its "Geaendert:" echo. kommando waits for a printed "(FN xx, Kanal n)" line and
 * moves the cursor gelesen past it, so repeated commands are consumed in order. warte advances
 * App's fake clock while it waits, which is what makes the app's polls run.
 */
package de.branorex.MGCBB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The jobs with a gateway on the home network, each started as a user starts it (start screen,
 * search button), through the real GatewayService and GatewayInterface against the gateway stand-in
 * (stubs/GatewayStandIn.java), which each test starts on port 80, so that the search finds it as
 * "127.0.0.1", with fresh state.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

	/**
	 * The search lists the process under this bare address, without a port, because it runs on
	 * port 80.
	 */
	private static final String GATEWAY = "127.0.0.1";
	private Process standIn;
	private PrintStream eingabe;
	/**
	 * Replaced with a fresh list on each start attempt; a reader thread from an ended attempt
	 * keeps filling only its own old list.
	 */
	private List<String> ausgabe = new ArrayList<String>();
	/** Lines of the stand-in's output that kommando() has passed. */
	private int gelesen;

	@Before
	public void standInStarten() throws Exception {
		// The search needs the stand-in on TCP 80 and UDP 24242; another run may hold them a while.
		for (long ende = System.currentTimeMillis() + 60000; !gestartet(); Thread.sleep(1000)) {
			// Fails only after 60 s of failed attempts, one per second, and the message carries
			// the last attempt's output.
			assertTrue("TCP port 80 or UDP port 24242 stays busy: " + ausgabe, System.currentTimeMillis() < ende);
		}
	}

	/** Starts the stand-in; false (and ended) if it could not take both ports. */
	private boolean gestartet() throws Exception {
		// zeilen is captured by the reader thread, so that thread writes to this attempt's list
		// even after ausgabe is replaced.
		final List<String> zeilen = ausgabe = new ArrayList<String>();
		// Unlike GatewayInterfaceTest, no port is passed here.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GatewayStandIn.java",
				"stubs/gateway-standin.txt").redirectErrorStream(true).start();
		// Autoflush makes each println in aendern reach the process at once.
		eingabe = new PrintStream(standIn.getOutputStream(), true, "UTF-8");
		final BufferedReader ein = new BufferedReader(new InputStreamReader(standIn.getInputStream(), "UTF-8"));
		Thread leser = new Thread(() -> {
			try {
				for (String zeile; (zeile = ein.readLine()) != null;) {
					synchronized (zeilen) {
						zeilen.add(zeile);
					}
				}
			} catch (IOException e) {
				// the stand-in has ended
			}
		});
		// A daemon thread, so a reader blocked on a stuck process cannot keep the JVM alive.
		leser.setDaemon(true);
		leser.start();
		// Waits up to 20 s for the ready line; a process that exits early ends the wait sooner.
		for (long ende = System.currentTimeMillis() + 20000; standIn.isAlive() && finde("GatewayStandIn ready") < 0
				&& System.currentTimeMillis() < ende;) {
			Thread.sleep(50);
		}
		// The start counts only if the ready line came and no line mentions "Suchport". Otherwise
		// the process is ended and the caller retries.
		if (finde("GatewayStandIn ready") >= 0 && finde("Suchport") < 0) {
			return true;
		}
		standInBeenden();
		return false;
	}

	@After
	public void standInBeenden() throws Exception {
		// Also called directly by gestartet and by the test that simulates a lost gateway;
		// destroying an ended process and waiting for it again returns at once.
		standIn.destroy();
		standIn.waitFor();
	}

	@Test
	public void searchListsTheStandInWithNameEnabledInThePermissionColour() throws Exception {
		// The name change goes in before the search starts, so the listed row must already carry
		// the new name.
		aendern("kanal=0 name=Ferienhaus");
		FindeGeraete suche = suche();
		warte("the stand-in's row", () -> zeile(suche, GATEWAY) != null
				&& "Ferienhaus".equals(((TextView) ((TableRow) zeile(suche, GATEWAY).getParent()).getChildAt(0)).getText().toString()));
		assertTrue(zeile(suche, GATEWAY).isEnabled());
		// Blue is the row colour without write permission; other tests wait for black once
		// permission is granted.
		assertEquals(Color.BLUE, zeile(suche, GATEWAY).getCurrentTextColor());
	}

	@Test
	public void savedAddressIsListedAndReachableXDeletesItEmptyIsNotSaved() throws Exception {
		FindeGeraete suche = suche();
		TableLayout gespeichert = (TableLayout) suche.findViewById(R.id.scrolli1);
		EditText feld = (EditText) suche.findViewById(R.id.AnmeldungNutzerName);
		// Sending with the field empty must save nothing.
		feld.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(0, gespeichert.getChildCount());
		feld.setText(GATEWAY + ":80");
		feld.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(GATEWAY + ":80", ((TextView) ((TableRow) gespeichert.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(GATEWAY + ":80", suche.getSharedPreferences("Benutzerdaten", Activity.MODE_PRIVATE)
				.getString("Benutzerdaten.IpAdresse", null));
		warte("the saved gateway listed as reachable", () -> zeile(suche, GATEWAY + ":80") != null && zeile(suche, GATEWAY + ":80").isEnabled());
		assertEquals(Color.BLUE, zeile(suche, GATEWAY + ":80").getCurrentTextColor());
		aendern("schreibfreigabe=2");
		// Advances the fake clock by 30 s, so the next search round runs.
		App.idleFor(30000); // the next search round asks the saved address again
		warte("the saved gateway in the colour of permission", () -> zeile(suche, GATEWAY + ":80").getCurrentTextColor() == Color.BLACK);
		((TableRow) gespeichert.getChildAt(0)).getChildAt(1).performClick();
		// Pressing the row's second child, its delete control, removes the row and stores "" as
		// the saved address.
		assertEquals(0, gespeichert.getChildCount());
		assertEquals("", suche.getSharedPreferences("Benutzerdaten", Activity.MODE_PRIVATE).getString("Benutzerdaten.IpAdresse", null));
		warte("the deleted address gone from the found gateways", () -> zeile(suche, GATEWAY + ":80") == null);
	}

	@Test
	public void tapWithoutPermissionAsksAndShowsTheDialogWithPermissionOpensAtOnce() throws Exception {
		FindeGeraete suche = suche();
		warte("the stand-in's row without permission", () -> zeile(suche, GATEWAY) != null
				&& zeile(suche, GATEWAY).getCurrentTextColor() == Color.BLUE);
		zeile(suche, GATEWAY).performClick();
		App.idle();
		// Waits for the permission request telegram before checking that the dialog appeared.
		kommando("0c", 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(suche.getString(R.string.Tastendruck), shadowOf(dialog).getMessage().toString());
		// No screen is opened until the dialog is confirmed.
		assertNull(shadowOf(suche).peekNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertTrue(App.next(suche) instanceof GeraeteBildschirm);

		warte("the row in the colour of permission", () -> zeile(suche, GATEWAY).getCurrentTextColor() == Color.BLACK);
		zeile(suche, GATEWAY).performClick();
		App.idle();
		assertTrue(App.next(suche) instanceof GeraeteBildschirm);
		// assertSame shows that a tap with permission opens the overview without a new dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog()); // no second dialog
	}

	@Test
	public void overviewShowsTheRoomsAndFollowsThePolls() throws Exception {
		GeraeteBildschirm uebersicht = uebersicht();
		LeistenKanalQuickView wohnzimmer = raum(uebersicht, "Wohnzimmer");
		// The expected text is built with the same format and default locale as the app's display.
		assertEquals(String.format("%02.1f°C", 21.5), wohnzimmer.Isttemp.getText().toString());
		assertTrue(zeigt(wohnzimmer.Sollshow, R.drawable.upright));
		assertTrue(zeigt(wohnzimmer.BetriebsartShow, R.drawable.auto));
		assertTrue(zeigt(wohnzimmer.hkShow, R.drawable.heiz));
		assertTrue(zeigt(raum(uebersicht, "Schlafzimmer").BetriebsartShow, R.drawable.eco));
		assertTrue(zeigt(raum(uebersicht, "Kinderzimmer").taupunktShow, R.drawable.fenster_auf));
		assertTrue(zeigt(raum(uebersicht, "Bad").BetriebsartShow, R.drawable.aus));
		assertTrue(zeigt(raum(uebersicht, "Bad").taupunktShow, R.drawable.zuersetzen1));

		// A new actual value and sender state for channel 1; the next poll must update the arrow
		// and the heating icon.
		aendern("kanal=1 ist=2300 sender=08");
		warte("the new actual value", () -> raum(uebersicht, "Wohnzimmer").Isttemp.getText().toString()
				.equals(String.format("%02.1f°C", 23.0)));
		assertTrue(zeigt(raum(uebersicht, "Wohnzimmer").Sollshow, R.drawable.downright));
		assertTrue(zeigt(raum(uebersicht, "Wohnzimmer").hkShow, R.drawable.heizan));
	}

	@Test
	public void pollsStayOneAtATimeWhenTheirCycleEndsDuringARequest() throws Exception {
		uebersicht();
		Bremse bremse = new Bremse();
		((GatewayService) App.service).updateMe(bremse);
		// The first callback blocks its poll thread, simulating a request still in progress.
		warte("a poll held in its callback", () -> bremse.halter != null);
		// Advances the fake clock 31 s, past the end of the poll cycle, while the first poll is
		// still held.
		App.idleFor(31000); // the cycle ends and the next one begins while that poll still runs
		Thread.sleep(1000); // time for a second poll, if one started beside it, to reach a callback
		// Releases the held poll; the assertion then checks whether any other thread called back
		// in the meantime.
		bremse.frei.countDown();
		assertFalse("a poll ran beside the held one", bremse.nebenher);
	}

	/** Holds the first poll that calls back; notes a callback from another thread while it is held. */
	static class Bremse implements GatewayService.GatewayServiceUpdate {
		/**
		 * Opened by the test to release the held poll; the held thread waits at most 20 s for it.
		 */
		final CountDownLatch frei = new CountDownLatch(1);
		/**
		 * Volatile because poll threads write these fields and the test thread reads them.
		 */
		volatile Thread halter;
		volatile boolean nebenher;

		private void rueckruf() {
			if (halter == null) {
				halter = Thread.currentThread();
				try {
					frei.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else if (halter != Thread.currentThread() && frei.getCount() > 0) {
				// Only a callback from another thread while the latch is still closed counts;
				// later callbacks from the held thread, or any after release, do not.
				nebenher = true;
			}
		}

		public void datenUpdate() { rueckruf(); }
		public void zeitUpdate() { rueckruf(); }
		public void partyDatenUpdate() { rueckruf(); }
		public void urlaubsDatenUpdate() { rueckruf(); }
		public void tagesProgrammUpdate() { rueckruf(); }
		public void senderUpdate() { rueckruf(); }
		public void noAnswerError() { rueckruf(); }
	}

	@Test
	public void roomPagerSendsSetpointAndModeKeepsThemAndShowsOutputAndDayProgram() throws Exception {
		// Waits until the pager's current page exists and shows today's program, before anything
		// is sent.
		RaumKontrolle raeume = raumOeffnen(uebersicht(), "Wohnzimmer");
		warte("today's day program", () -> seite(raeume) != null
				&& "000fff000000000fffffff00".equalsIgnoreCase(seite(raeume).tagesprogrammAnzeige.tagesprogramm()));
		LeistenKanalView seite = seite(raeume);
		// The output state stays hidden until a poll reports it.
		assertEquals(View.GONE, seite.kanalZustand.getVisibility());
		// The expected data "0960" is 2400 in hexadecimal, so the sent setpoint is the progress
		// plus 500.
		seite.sollwertSteller.setProgress(2400 - 500);
		// The setpoint is sent only on the ACTION_UP touch, not on setProgress.
		seite.sollwertSteller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("0960", daten(kommando("30", 1)));
		App.click(seite.KanalModusWechel);
		assertEquals(raeume.getString(R.string.Komfort), seite.KanalModusWechel.getText().toString());
		assertEquals("04", daten(kommando("31", 1)));

		// After the setpoint and mode commands, a poll must show the output state while keeping
		// both the sent setpoint and the sent mode.
		aendern("kanal=1 sender=08"); // the output switches on; a poll after the input block shows it
		warte("the output state", () -> seite(raeume).kanalZustand.getVisibility() == View.VISIBLE);
		assertEquals(raeume.getString(R.string.AusgangAn), seite(raeume).kanalZustand.getText().toString());
		assertTrue(seite(raeume).sollwertAnzeige.getText().toString().endsWith(String.format(": %02.1f\u00B0C", 24.0f)));
		assertEquals(raeume.getString(R.string.Komfort), seite(raeume).KanalModusWechel.getText().toString());
	}

	@Test
	public void centralUnitAusEcoTimeRenameManualHeatingCoolingAndPairing() throws Exception {
		ZentralActivity zentral = zentrale(uebersicht());
		CheckBox aus = (CheckBox) zentral.findViewById(R.id.ZentralAUSSelect);
		App.click(aus);
		// Each click on the central screen sends FN 35 on channel 0; each data string is checked
		// against the state after that click.
		assertEquals("60080f000000", daten(kommando("35", 0)));
		App.click(zentral.findViewById(R.id.ZentralECOSelect));
		assertEquals("600c0f000000", daten(kommando("35", 0)));
		// The boxes must show the state read back from the gateway, and AUS must be enabled again.
		warte("AUS and ECO shown from the gateway", () -> aus.isEnabled() && aus.isChecked()
				&& ((CheckBox) zentral.findViewById(R.id.ZentralECOSelect)).isChecked());
		assertEquals(View.VISIBLE, zentral.findViewById(R.id.zentralManuelleAuswahlHK).getVisibility());
		App.click(zentral.findViewById(R.id.manuellKuehlen));
		assertEquals("700c0f000000", daten(kommando("35", 0)));
		App.click(zentral.findViewById(R.id.manuellHeizen));
		assertEquals("680c0f000000", daten(kommando("35", 0)));

		App.click(zentral.findViewById(R.id.zeitubernehmenButton));
		// Per the layout comment, each field is two characters, so the day is at characters 8-10,
		// the month at 10-12 and the two-digit year at 12-14, giving "DD.MM.20YY".
		String zeit = daten(kommando("28", 0)); // ss mm hh weekday DD MM YY
		String datum = zeit.substring(8, 10) + "." + zeit.substring(10, 12) + ".20" + zeit.substring(12, 14);
		warte("the transferred date", () -> text(zentral, R.id.Uhrzeitanzeige).startsWith(datum));

		EditText name = (EditText) zentral.findViewById(R.id.changeName);
		name.setText("Haus Birkenweg");
		name.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// trim removes the padding that nameString2Name leaves around the decoded name.
		assertEquals("Haus Birkenweg", AlreProtokoll.nameString2Name(kommando("29", 0)).trim());

		App.click(zentral.findViewById(R.id.zentralAnlernen));
		SenderStatus anlernen = App.next(zentral);
		App.click(anlernen.findViewById(R.id.SensorAdd));
		kommando("3a", 0);
		// The red text on SensorAdd is how the screen shows that pairing is running.
		warte("pairing shown", () -> ((Button) anlernen.findViewById(R.id.SensorAdd)).getCurrentTextColor() == Color.RED);
	}

	@Test
	public void systemSettingsInfoPlantTypeIgnoreHardwarePermissionAndFactoryReset() throws Exception {
		ZentralActivity zentral = zentrale(uebersicht());
		App.click(zentral.findViewById(R.id.zentralSystemButton));
		SystemEinstellungen system = App.next(zentral);
		assertEquals(AlreProtokoll.getMyAdress(), text(system, R.id.AppID));
		assertEquals("2.14.0", text(system, R.id.firmwareVersionNummer));
		assertEquals("1450000104", text(system, R.id.hardwareVersionNummer));
		assertEquals(AlreProtokoll.getAppVersion() + "(" + AlreProtokoll.getAppDate() + ")", text(system, R.id.appversionData));
		// "%2.1fs" formats 3.0 as "3.0s" in the default locale, matching the app's display.
		assertEquals(String.format("%2.1fs", 3.0f), text(system, R.id.DutyCycleData));

		App.click(system.findViewById(R.id.systemNurHeizenRadio));
		// The plant type change is sent only after the confirm dialog is accepted.
		bestaetigen();
		assertEquals("20000f000000", daten(kommando("35", 0)));
		App.click(system.findViewById(R.id.ignoreECOcheckBox));
		assertEquals("20100f000000", daten(kommando("35", 0)));

		// Revoking permission in the data must make the permission button appear.
		aendern("schreibfreigabe=0");
		warte("the permission button", () -> system.findViewById(R.id.SystemSchreibfreigabeButton).getVisibility() == View.VISIBLE);
		App.click(system.findViewById(R.id.SystemSchreibfreigabeButton));
		// The request is answered by the toast asking the user to press the gateway's confirm key.
		kommando("0c", 0);
		assertEquals(system.getString(R.string.bestaetigungstaste), ShadowToast.getTextOfLatestToast());
		warte("the factory reset offered again", () -> system.findViewById(R.id.WerksresetLayout).getVisibility() == View.VISIBLE);
		App.click(system.findViewById(R.id.systemWerksresetButton));
		bestaetigen();
		// After the factory reset telegram, the screen finishes and Startbildschirm.killSwitch is
		// set.
		kommando("10", 0);
		assertTrue(system.isFinishing());
		assertTrue(Startbildschirm.killSwitch);
	}

	@Test
	public void roomDetailsRenameAllowValveDayProgramSetpointsOnClosingAndDelete() throws Exception {
		GeraeteBildschirm uebersicht = uebersicht();
		RaumKontrolle raeume = raumOeffnen(uebersicht, "Wohnzimmer");
		ActivityController<KanalDetailActivity> details = details(raeume);
		KanalDetailActivity detail = details.get();
		TagesprogrammView montag = (TagesprogrammView) detail.findViewById(R.id.tagesprogramm_Montag);
		warte("the Monday strip", () -> "000fff000000000fffffff00".equalsIgnoreCase(montag.tagesprogramm()));
		warte("ECO heating 18.0", () -> String.format("%2.1f°C", 18.0).equals(text(detail, R.id.HeizenECOZahl)));
		detail.nameText.setText("Salon");
		detail.nameText.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Renaming is sent with FN 29 on the room's channel 1.
		assertEquals("Salon", AlreProtokoll.nameString2Name(kommando("29", 1)).trim());
		App.click(detail.kuehlenErlaubt);
		assertEquals("0100", daten(kommando("32", 1)));
		App.click(detail.ventilSchutzTeilnahme);
		// The valve protection setting is sent on channel 0, not on the room's channel.
		assertEquals("03000000", daten(kommando("2f", 0)));

		App.click(montag);
		ActivityController<TagesprogrammEinstellenActivity> editor = App.nextController(detail);
		View feld = editor.get().findViewById(R.id.tagesprogrammEditView1);
		// A touch at (0,0) toggles the first slot of the edited day.
		feld.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)); // 00:00-00:15 on
		feld.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Pausing the editor sends the program; it is not sent on every touch.
		editor.pause(); // leaving the editor sends the program
		// The sent data is a two-character prefix followed by the 24-character strip, whose first
		// pair has changed from 00 to 01. toLowerCase makes the comparison ignore hex case.
		assertEquals("81010fff000000000fffffff00", daten(kommando("27", 1)).toLowerCase());
		App.idleFor(10000); // the program is fetched again 10 s after sending
		GatewayService dienst = (GatewayService) App.service;
		// Waits until the service's tagesprogrammAbruf flag for channel 1 is false and the strip
		// shows the new pattern.
		warte("the refreshed Monday strip", () -> !dienst.tagesprogrammAbruf[1]
				&& "010fff000000000fffffff00".equalsIgnoreCase(montag.tagesprogramm()));

		App.slide((SeekBar) detail.findViewById(R.id.HeizenKomfortSlider), 36); // 23.0
		App.slide((SeekBar) detail.findViewById(R.id.HeizenECOSlider), 22); // 16.0
		// Closing the detail screen sends the four setpoints, FN 2b through 2e, in that order.
		details.pause().stop().destroy();
		assertEquals("08fc", daten(kommando("2b", 1)));
		assertEquals("fd44", daten(kommando("2c", 1)));
		assertEquals("0190", daten(kommando("2d", 1)));
		assertEquals("0258", daten(kommando("2e", 1)));

		// A new detail screen for the same room; the earlier one has been destroyed.
		KanalDetailActivity loeschen = details(raeume).get();
		App.click(loeschen.findViewById(R.id.loschenButton));
		bestaetigen();
		// Deleting sends an empty name first, then FN 1f, before the screen finishes.
		assertEquals("", AlreProtokoll.nameString2Name(kommando("29", 1)).trim());
		kommando("1f", 1);
		assertTrue(loeschen.isFinishing());
		// The overview must drop the renamed room while keeping the others.
		warte("the room gone from the overview", () -> raum(uebersicht, "Salon") == null && raum(uebersicht, "Bad") != null);
	}

	@Test
	public void partyStartAndEndHolidayCreateChangeAndCancel() throws Exception {
		GeraeteBildschirm uebersicht = uebersicht();
		ZentralActivity zentral = zentrale(uebersicht);
		App.click(zentral.findViewById(R.id.zentralPartyButton));
		PartyEinstellenActivity party = App.next(zentral);
		party.endTimePicker.setCurrentHour(20);
		party.endTimePicker.setCurrentMinute(30);
		App.click(party.findViewById(R.id.partyErstellenButton));
		// The ending time is set on the picker; the trailing ffffffff marks all rooms, per the
		// test's comment.
		assertEquals("941effffffff", daten(kommando("33", 0))); // until 20:30, all rooms
		warte("the party in the overview", () -> zeigt(raum(uebersicht, "Wohnzimmer").BetriebsartShow, R.drawable.party));
		App.click(zentral.findViewById(R.id.zentralPartyButton));
		PartyEinstellenActivity laufend = App.next(zentral);
		warte("the running party", () -> laufend.endeButton.getVisibility() == View.VISIBLE);
		App.click(laufend.endeButton);
		// Bit 0x80 of the first byte must be cleared when the party ends.
		assertEquals(0, Integer.parseInt(daten(kommando("33", 0)).substring(0, 2), 16) & 0x80);
		KanalDetailActivity wohnzimmer = details(raumOeffnen(uebersicht, "Wohnzimmer")).get();
		App.click(wohnzimmer.findViewById(R.id.partybutton));
		// Opened from a room, the party screen preselects the stored party's rooms, and creating
		// the party sends them again.
		PartyEinstellenActivity ausRaum = App.next(wohnzimmer); // shows the stored party's rooms
		App.click(ausRaum.findViewById(R.id.partyErstellenButton));
		assertTrue(daten(kommando("33", 0)).endsWith("ffffffff")); // and sends them
		App.click(zentral.findViewById(R.id.zentralPartyButton));
		PartyEinstellenActivity beenden = App.next(zentral);
		warte("the party from Wohnzimmer", () -> beenden.endeButton.getVisibility() == View.VISIBLE);
		App.click(beenden.endeButton);
		// Consumes the end telegram, so later kommando calls start after it.
		kommando("33", 0);

		App.click(zentral.findViewById(R.id.zentralUrlaubButton));
		UrlaubEinstellen urlaub = App.next(zentral);
		// Bad (the last box) left out
		App.draw(urlaub.teilnehmerView);
		// After App.draw has laid out the view, a touch far down and to the right hits its last
		// box.
		urlaub.teilnehmerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 1000, 0));
		urlaub.teilnehmerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1000, 1000, 0));
		App.click(urlaub.findViewById(R.id.startEndeWechselButton));
		App.click(urlaub.bestaetigenButton);
		assertEquals("8e03180f031806a407000000", daten(kommando("34", 0))); // 14.-15.3.2024, 17.0, three rooms
		// the overview shows it from the status poll, the holiday screen from the holiday data
		GatewayService dienst = (GatewayService) App.service;
		// Two sources must agree: the service's holiday data and the overview icon from the status
		// poll.
		warte("the holiday in the overview and in the holiday data", () -> dienst.getUrlaub().istAktiv()
				&& zeigt(raum(uebersicht, "Wohnzimmer").BetriebsartShow, R.drawable.urlaub));
		App.click(zentral.findViewById(R.id.zentralUrlaubButton));
		UrlaubEinstellen aendern = App.next(zentral);
		assertEquals(View.VISIBLE, aendern.loeschenButton.getVisibility());
		// On an active holiday, the first confirm switches the screen to editing; the second one
		// sends.
		App.click(aendern.bestaetigenButton); // change
		App.slide(aendern.temp, 30); // 20.0
		App.click(aendern.findViewById(R.id.startEndeWechselButton));
		App.click(aendern.bestaetigenButton);
		assertEquals("8e03180f031807d007000000", daten(kommando("34", 0))); // the same rooms
		App.click(zentral.findViewById(R.id.zentralUrlaubButton));
		UrlaubEinstellen abbrechen = App.next(zentral);
		App.click(abbrechen.loeschenButton);
		// Cancelling must clear bit 0x80 of the first byte.
		assertEquals(0, Integer.parseInt(daten(kommando("34", 0)).substring(0, 2), 16) & 0x80);
		warte("the holiday gone from the overview", () -> zeigt(raum(uebersicht, "Wohnzimmer").BetriebsartShow, R.drawable.auto));
	}

	@Test
	public void senderStatusListsSendersAndContactsAndSendsItsCommands() throws Exception {
		aendern("kanal=3 sender=01"); // a setpoint sender besides the sensor and the two window contacts
		RaumKontrolle raeume = raumOeffnen(uebersicht(), "Kinderzimmer");
		warte("the room's page", () -> seite(raeume) != null);
		App.click(seite(raeume).senderStatus);
		SenderStatus sender = App.next(raeume);
		// the rows come with the sender page, the contacts' states only with the contact page after it
		warte("the senders and the states of the window contacts", () -> tabelle(sender).getChildCount() == 4
				&& "offen zu ".equals(kontakte(sender)));
		// The window contact icon and the ECO-on radio button reflect the sender and contact
		// pages.
		assertEquals(View.VISIBLE, sender.findViewById(R.id.FensterkontaktIcon).getVisibility());
		assertTrue(((RadioButton) sender.findViewById(R.id.radioButtonContactSensorEcoOnOffEcoOn)).isChecked());

		App.click(sender.findViewById(R.id.AktorAdd));
		bestaetigen();
		// AktorCheck sends the same FN 20 as AktorAdd, so the same FN is consumed again in order.
		kommando("20", 3);
		App.click(sender.findViewById(R.id.AktorDel));
		bestaetigen();
		kommando("22", 3);
		App.click(sender.findViewById(R.id.AktorCheck));
		kommando("20", 3);
		App.click(sender.findViewById(R.id.sollwertIgnoreCheckBox));
		assertEquals("0700", daten(kommando("32", 3)));
		App.click(sender.findViewById(R.id.radioButtonContactSensorEcoOnOffEcoOff));
		assertEquals("00", daten(kommando("60", 3)));

		// A left swipe, from x 400 to x 0, on the first row makes the rows show their delete
		// buttons.
		View wisch = tabelle(sender).getChildAt(0); // swipe left: the rows get their delete buttons
		wisch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 10, 0));
		wisch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 10, 0));
		wisch.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 10, 0));
		// Child 4 of the row is its delete button; pressing it sends FN 1b with the row's index.
		App.click(((TableRow) tabelle(sender).getChildAt(0)).getChildAt(4));
		assertEquals("01", daten(kommando("1b", 3)));
		// The table must shrink from four rows to three once the next poll comes in.
		warte("the sender gone", () -> tabelle(sender).getChildCount() == 3);

		App.click(sender.findViewById(R.id.SensorDel));
		kommando("3b", 3);
		App.click(sender.findViewById(R.id.SensorAdd));
		kommando("3a", 3);
		warte("the pairing hint", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& sender.getString(R.string.Hinweis03).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void newRoomIsNamedAndGetsADevice() throws Exception {
		GeraeteBildschirm uebersicht = uebersicht();
		// The overview's extra row, labelled with the neuerRaum string, opens the new-room screen.
		App.click(raum(uebersicht, uebersicht.getString(R.string.neuerRaum)).Raumknopf);
		neuerRaumActivity neu = App.next(uebersicht);
		EditText name = (EditText) neu.findViewById(R.id.neuerRaumName);
		name.setText("Arbeitszimmer");
		name.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The new room's name is sent on channel 5.
		assertEquals("Arbeitszimmer", AlreProtokoll.nameString2Name(kommando("29", 5)).trim());
		App.click(neu.findViewById(R.id.neuerRaumSenderButton));
		SenderStatus geraet = App.next(neu);
		App.click(geraet.findViewById(R.id.SensorAdd));
		kommando("3a", 5);
		warte("the new room in the overview", () -> raum(uebersicht, "Arbeitszimmer") != null);
	}

	@Test
	public void whenTheGatewayStopsAnsweringTheScreenShowsItsMessageAndCloses() throws Exception {
		GeraeteBildschirm uebersicht = uebersicht();
		// With the process gone, the app's polls fail; the overview must close and show the
		// connection problem toast.
		standIn.destroy();
		standIn.waitFor();
		warte("the screen to close", () -> uebersicht.isFinishing());
		App.idle();
		assertEquals(uebersicht.getString(R.string.verbindungsprobleme), ShadowToast.getTextOfLatestToast());
	}

	// ---- the user's way in ----

	private FindeGeraete suche() {
		Startbildschirm start = App.start();
		// Every test reaches the search screen through the start screen's button, as a user does.
		App.click(start, R.id.startGeraeteSuchenButton);
		return App.next(start);
	}

	/** Search, tap the stand-in (granted write permission first), wait for its rooms. */
	private GeraeteBildschirm uebersicht() throws Exception {
		// Granting permission before the search makes the row turn black, so a tap opens the
		// overview directly.
		aendern("schreibfreigabe=2");
		FindeGeraete suche = suche();
		warte("the stand-in's row with permission", () -> zeile(suche, GATEWAY) != null
				&& zeile(suche, GATEWAY).getCurrentTextColor() == Color.BLACK);
		zeile(suche, GATEWAY).performClick();
		App.idle();
		GeraeteBildschirm uebersicht = App.next(suche);
		// the names come on a thread while the overview draws its rows, so one row may still lack its name
		warte("the rooms", () -> Stream.of("Wohnzimmer", "Schlafzimmer", "Kinderzimmer", "Bad").allMatch(name -> raum(uebersicht, name) != null));
		// Returns only once all four room names from the data are listed.
		return uebersicht;
	}

	private static ZentralActivity zentrale(GeraeteBildschirm uebersicht) {
		TableLayout leiste = (TableLayout) uebersicht.findViewById(R.id.leistenQuickView1);
		// Child 0 of the overview table is the header row that holds the central button.
		App.click(((quickViewTablellenKopf) leiste.getChildAt(0)).Zentralknopf);
		return App.next(uebersicht);
	}

	private static RaumKontrolle raumOeffnen(GeraeteBildschirm uebersicht, String name) {
		App.click(raum(uebersicht, name).Raumknopf);
		return App.next(uebersicht);
	}

	/** The room pager's page in view, or null before it is laid out. */
	private static LeistenKanalView seite(RaumKontrolle raeume) {
		LeistenView pager = (LeistenView) raeume.findViewById(R.id.leistenView1);
		// Pager pages are tagged with their position, so the current item's tag finds the page
		// that is in view.
		return (LeistenKanalView) pager.findViewWithTag(pager.getCurrentItem());
	}

	private ActivityController<KanalDetailActivity> details(RaumKontrolle raeume) throws Exception {
		// Waits for the page, because its details button exists only after layout.
		warte("the room's page", () -> seite(raeume) != null);
		App.click(seite(raeume).KanalDetails);
		return App.nextController(raeume);
	}

	private static TableLayout tabelle(SenderStatus sender) {
		return (TableLayout) sender.findViewById(R.id.tableStatus);
	}

	/** The window contacts' rows in the table, "offen " (its window image shown) or "zu " each. */
	private static String kontakte(SenderStatus sender) {
		String kontakte = "";
		for (int i = 0; i < tabelle(sender).getChildCount(); i++) {
			TableRow zeile = (TableRow) tabelle(sender).getChildAt(i);
			// Contact rows are tagged AlreStyling.senderTypName(48); child 3 is the window image,
			// which is visible for an open window.
			kontakte += AlreStyling.senderTypName(48).equals(zeile.getTag()) ? zeile.getChildAt(3).getVisibility() == View.VISIBLE ? "offen " : "zu " : "";
		}
		return kontakte;
	}

	/** Presses the positive button of the dialog shown last. */
	private static void bestaetigen() {
		// Assumes a dialog is showing; App.idle then lets its click handler and any follow-up run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The data of a telegram (after its header and FN). */
	private static String daten(String telegramm) {
		// For "081a2b3c4d04013104" this skips "081a2b3c4d040131" and returns "04".
		return telegramm.substring(16);
	}

	/** The button of the found gateway with this address, or null. */
	private static Button zeile(FindeGeraete suche, String adresse) {
		// In each row, child 1 is the button whose text is the gateway address, with no port for
		// searched gateways and with one for saved addresses.
		TableLayout tabelle = (TableLayout) suche.findViewById(R.id.ipspinner);
		for (int i = 0; i < tabelle.getChildCount(); i++) {
			Button knopf = (Button) ((TableRow) tabelle.getChildAt(i)).getChildAt(1);
			if (knopf.getText().toString().equals(adresse)) {
				return knopf;
			}
		}
		return null;
	}

	/** The overview's row of the room with this name, or null. */
	private static LeistenKanalQuickView raum(GeraeteBildschirm uebersicht, String name) {
		TableLayout leiste = (TableLayout) uebersicht.findViewById(R.id.leistenQuickView1);
		for (int i = 0; i < leiste.getChildCount(); i++) {
			if (leiste.getChildAt(i) instanceof LeistenKanalQuickView) {
				LeistenKanalQuickView zeile = (LeistenKanalQuickView) leiste.getChildAt(i);
				// Hidden rows are skipped, so only a visible row with that name counts.
				if (zeile.getVisibility() == View.VISIBLE && zeile.Raumknopf.getText().toString().equals(name)) {
					return zeile;
				}
			}
		}
		return null;
	}

	private static boolean zeigt(ImageView bild, int drawable) {
		// Compares pixels with the drawable decoded at the same size of 50 that the app uses,
		// since the ImageView holds a fresh bitmap rather than the resource id.
		return bild.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) bild.getDrawable()).getBitmap()
				.sameAs(AlreStyling.decodeImage(bild.getResources(), drawable, 50));
	}

	// ---- the stand-in ----

	/** Changes the stand-in's data as a line of its data file does. */
	private void aendern(String zeile) throws InterruptedException {
		eingabe.println(zeile);
		// Waits for the process's echo, so the next poll is sure to see the change.
		warte("the stand-in to take " + zeile, () -> finde("Geaendert: " + zeile) >= 0);
	}

	/** Waits for the next command with this FN and channel that the stand-in printed; returns its telegram. */
	private String kommando(String fn, int kanal) throws InterruptedException {
		String marke = "(FN " + fn + ", Kanal " + kanal + ")";
		warte("the stand-in to receive FN " + fn + " at channel " + kanal, () -> finde(marke) >= 0);
		String zeile;
		synchronized (ausgabe) {
			// Under the lock, finds the line again and moves gelesen past it, so the next call
			// with the same FN and channel matches the next command.
			int i = finde(marke);
			zeile = ausgabe.get(i);
			gelesen = i + 1;
		}
		// Gives the app real time to process the reply, since some replies carry the new state.
		Thread.sleep(100); // lets the app take the answer (some carry the new state)
		// Returns the text between "Kommando " and " (FN", which is the telegram as the process
		// received it.
		return zeile.substring("Kommando ".length(), zeile.indexOf(" (FN"));
	}

	private int finde(String text) {
		synchronized (ausgabe) {
			// Starts at gelesen, so aendern, gestartet and kommando all ignore lines at or before
			// the last consumed command.
			for (int i = gelesen; i < ausgabe.size(); i++) {
				if (ausgabe.get(i).contains(text)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Lets the app run (main thread and fake clock, 100 ms a step, so polls come every 5 s of it)
	 * until the condition holds, for at most 15 s.
	 */
	private void warte(String was, BooleanSupplier bedingung) throws InterruptedException {
		// The 15 s limit is measured in real time. Each round advances the fake clock 100 ms and
		// sleeps 10 ms, so the background threads talking to the process get to run.
		long ende = System.currentTimeMillis() + 15000;
		while (!bedingung.getAsBoolean()) {
			if (System.currentTimeMillis() > ende) {
				synchronized (ausgabe) {
					// The failure message lists everything the process printed, for diagnosing
					// which step never came.
					throw new AssertionError("waited 15 s for " + was + "; the stand-in printed " + ausgabe);
				}
			}
			App.idleFor(100);
			Thread.sleep(10);
		}
	}
}
