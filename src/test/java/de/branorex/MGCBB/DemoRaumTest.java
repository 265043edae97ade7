/*
 * Tests one room of the demo, driven as a user would. Each test opens the overview through
 * DemoTest.uebersicht, taps a room row to reach RaumKontrolle, then goes on to its pager, details,
 * editors or dialogs, and compares what is shown with the demo service that DemoTest.demo()
 * returns. That service is the App.service bound while the overview was built, so changes made to
 * it before a screen opens are what that screen shows. A different DemoService subclass takes
 * effect only if App.demoService is set after App.start() and before the overview opens.
 */
package de.branorex.MGCBB;

import static de.branorex.MGCBB.DemoTest.demo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.IntPredicate;

/** The jobs of the demo mode for one room: its pager, details, senders, and a new room. */
@RunWith(RobolectricTestRunner.class)
public class DemoRaumTest {

	/**
	 * The seven weekday strips come first in Monday-to-Sunday order, then the seven _K strips; the
	 * details test checks all fourteen.
	 */
	private static final int[] TAGESPROGRAMME = { R.id.tagesprogramm_Montag, R.id.tagesprogramm_Dienstag,
			R.id.tagesprogramm_Mittwoch, R.id.tagesprogramm_Donnerstag, R.id.tagesprogramm_Freitag,
			R.id.tagesprogramm_Samstag, R.id.tagesprogramm_Sonntag, R.id.tagesprogramm_Montag_K,
			R.id.tagesprogramm_Dienstag_K, R.id.tagesprogramm_Mittwoch_K, R.id.tagesprogramm_Donnerstag_K,
			R.id.tagesprogramm_Freitag_K, R.id.tagesprogramm_Samstag_K, R.id.tagesprogramm_Sonntag_K };

	/** The demo seen at 23:10. */
	public static class DemoUm2310 extends DemoService {
		/**
		 * Keeps the day, month and year of the demo's clock but fixes the time to 23:10:00, so the
		 * party test's expected time left, 02:10, does not depend on when the test runs.
		 */
		@Override
		public Time getZeit() {
			Time jetzt = super.getZeit();
			// Time.set takes second, minute, hour, day, month, year in that order.
			jetzt.set(0, 10, 23, jetzt.monthDay, jetzt.month, jetzt.year);
			return jetzt;
		}
	}

	/** Taps the overview's row of room {@code kanal}. */
	private static RaumKontrolle raum(GeraeteBildschirm uebersicht, int kanal) {
		LeistenQuickView leiste = (LeistenQuickView) uebersicht.findViewById(R.id.leistenQuickView1);
		// Child 0 is the header row, so room kanal sits at child kanal + 1; room 2, for example,
		// is child 3.
		App.click(((LeistenKanalQuickView) leiste.getChildAt(kanal + 1)).Raumknopf);
		return App.next(uebersicht);
	}

	private static LeistenView pager(RaumKontrolle raum) {
		return (LeistenView) raum.findViewById(R.id.leistenView1);
	}

	private static LeistenKanalView seite(RaumKontrolle raum) {
		// The page shown is the one whose tag equals the pager's current index, so this depends on
		// each page being tagged with its Integer position.
		return (LeistenKanalView) pager(raum).findViewWithTag(pager(raum).getCurrentItem());
	}

	private static KanalDetailActivity details(RaumKontrolle raum) {
		App.click(seite(raum).KanalDetails);
		return App.next(raum);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String grad(String vor, int hundertstel) {
		// Formats hundredths of a degree in the default locale; for example, grad("Soll", 2150)
		// gives "Soll: 21.5°C".
		return vor + String.format(": %02.1f\u00B0C", hundertstel / 100.0f);
	}

	private static void zeigtRaum(LeistenKanalView seite, int kanal) {
		assertEquals(demo().nameVonKanal(kanal), text(seite.kanalName));
		String raum = seite.getContext().getString(R.string.raum);
		// A room that is not operational shows dashes instead of its actual temperature.
		assertEquals(demo().istKanalBetriebsbereit(kanal) ? grad(raum, demo().istwertVonKanal(kanal)) : raum + ": --- \u00B0C",
				text(seite.istwertAnzeige));
		assertEquals(grad(seite.getContext().getString(R.string.soll), demo().sollwertVonKanal(kanal)),
				text(seite.sollwertAnzeige));
		assertEquals(LeistenKanalDaten.modusZuString(demo().kanalModus(kanal)), text(seite.KanalModusWechel));
		String heute = seite.tagesprogrammAnzeige.tagesprogramm();
		// The demo's day strips hold 24 characters, each 0 or F.
		assertTrue(heute.matches("[0F]{24}"));
		assertEquals(heute, demo().getTagesprogrammAktuell(kanal)); // the same at every draw
	}

	@Test
	public void roomPagerOpensOnTheTappedRoomAndSwipesToTheOthers() {
		RaumKontrolle raum = raum(DemoTest.uebersicht(), 2);
		// The pager's index equals the room number, so tapping room 2 opens page 2.
		assertEquals(2, pager(raum).getCurrentItem());
		zeigtRaum(seite(raum), 2);
		pager(raum).setCurrentItem(3);
		// Lets the pager build and fill the new page before it is read.
		App.idle();
		zeigtRaum(seite(raum), 3);

		App.click(seite(raum).zurueckButton);
		assertTrue(raum.isFinishing());
	}

	@Test
	public void setpointSliderAndModeButtonChangeWhatTheRoomShows() {
		GeraeteBildschirm uebersicht = DemoTest.uebersicht();
		// a room in normal operation whose mode no external contact fixes
		demo().setzeKanalDarfHeizen(1);
		demo().setzeKanalDarfKuehlen(1);
		// The chained assignment clears both flags, so no external contact fixes the mode.
		demo().getKanal(1).hardwareAUS = demo().getKanal(1).hardwareECO = false;
		LeistenKanalView seite = seite(raum(uebersicht, 1));

		App.slide(seite.sollwertSteller, 1000);
		// Lifting the finger follows the slide; the setpoint is checked only after this up event
		// has reached the slider.
		seite.sollwertSteller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Progress counts hundredths above sollMin: if sollMin were 500, progress 1000 would mean
		// a setpoint of 1500, shown as 15.0 °C.
		assertEquals(seite.sollMin + 1000, demo().sollwertVonKanal(1));
		assertEquals(grad(seite.getContext().getString(R.string.soll), seite.sollMin + 1000), text(seite.sollwertAnzeige));

		byte modus = demo().kanalModus(1);
		App.click(seite.KanalModusWechel);
		assertNotEquals(modus, demo().kanalModus(1));
		assertEquals(LeistenKanalDaten.modusZuString(demo().kanalModus(1)), text(seite.KanalModusWechel));
	}

	@Test
	public void outputStateComesFromBit08OfTheSenderInfo() {
		// Demodaten never sets that bit of the sender info (chars 24-26)
		String aus = Demodaten.exampleKanal(1);
		// Parses the two hex characters at 24-26, sets bit 0x08 and writes them back as two
		// lowercase digits; for example, "01" becomes "09".
		String an = aus.substring(0, 24) + String.format("%02x", Integer.parseInt(aus.substring(24, 26), 16) | 0x08)
				+ aus.substring(26);
		assertTrue(new LeistenKanalDaten(an).relaisZustand());
		LeistenKanalDaten daten = new LeistenKanalDaten(aus);
		assertFalse(daten.relaisZustand());
		// The bit must be read both when the object is constructed and when it is updated from a
		// string.
		daten.updateMitString(an);
		assertTrue(daten.relaisZustand());
	}

	@Test
	public void deviceTimeKeepsTheOffsetOfAZoneWestOfUtc() {
		// what the app sends as the time of a zone at UTC-5 (offset byte 0x94), read back
		Time gesendet = new Time("America/Bogota");
		// 15 January 2024 (months count from 0), 10:15:00, local time in that zone.
		gesendet.set(0, 15, 10, 15, 0, 2024);
		// normalize fills in gmtoff, which is -18000 s there.
		gesendet.normalize(true);
		Leiste leiste = new Leiste("00000000");
		leiste.neueZeitAusString("1100000000000028" + Leiste.zeitZuString(gesendet));
		assertEquals(-5 * 3600, leiste.zeit.gmtoff);
		// Equal milliseconds mean the parsed time is the same instant, not only the same clock
		// reading.
		assertEquals(gesendet.toMillis(true), leiste.zeit.toMillis(true));
	}

	@Test
	public void roomDetailsShowNameReleasesValveProtectionAndDayPrograms() {
		GeraeteBildschirm uebersicht = DemoTest.uebersicht();
		demo().setzeKanalDarfHeizen(3);
		KanalDetailActivity detail = details(raum(uebersicht, 3));
		assertEquals(demo().nameVonKanal(3), detail.nameText.getText().toString());
		assertTrue(detail.heizenErlaubt.isChecked());
		assertEquals(demo().istKuehlenErlaubtAnKanal(3), detail.kuehlenErlaubt.isChecked());
		assertEquals(demo().ventilSchutzTeilnahmeAnKanal(3), detail.ventilSchutzTeilnahme.isChecked());
		// Every one of the fourteen strips must show a valid program.
		for (int streifen : TAGESPROGRAMME) {
			assertTrue(((TagesprogrammView) detail.findViewById(streifen)).tagesprogramm().matches("[0F]{24}"));
		}

		TagesprogrammView mittwoch = (TagesprogrammView) detail.findViewById(R.id.tagesprogramm_Mittwoch);
		String gezeigt = mittwoch.tagesprogramm();
		App.click(mittwoch);
		ActivityController<TagesprogrammEinstellenActivity> editor = App.nextController(detail);
		TagesprogrammEinstellenActivity tag = editor.get();
		// tag[2] is Wednesday, counting from Monday as 0, as in TAGESPROGRAMME.
		assertTrue(tag.tag[2].isChecked());
		// A strip from the first seven, not a _K strip, opens the editor with heizenKuehlen false.
		assertFalse(tag.heizenKuehlen);
		assertEquals(gezeigt, tag.tagesprogrammEdit.getTagesprogramm());

		// 00:00-00:15 switched; leaving the editor saves it, and the strip shows it
		tag.tagesprogrammEdit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// A down and an up at (0, 0) toggle the grid's top-left box.
		tag.tagesprogrammEdit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// a drag from 05:45 to below the grid switches 05:45, not 06:00
		ziehtUnterDasRaster(tag.tagesprogrammEdit, 4, 24, i -> tag.tagesprogrammEdit.bin_programm[i]);
		// Pausing the editor stands for leaving it, which saves the program.
		editor.pause();
		// The program must differ from what was shown before, because boxes were toggled.
		assertNotEquals(gezeigt, tag.tagesprogrammEdit.getTagesprogramm());
		assertEquals(tag.tagesprogrammEdit.getTagesprogramm(), mittwoch.tagesprogramm());
	}

	private static void zeigtSollwerte(KanalDetailActivity detail, double kh, double eh, double kk, double ek) {
		// Uses the default locale, like the screen, so the decimal separator matches.
		assertEquals(String.format("%2.1f°C", kh), text(detail.findViewById(R.id.HeizenKomfortZahl)));
		assertEquals(String.format("%2.1f°C", eh), text(detail.findViewById(R.id.HeizenECOZahl)));
		assertEquals(String.format("%2.1f°C", kk), text(detail.findViewById(R.id.KuehlenKomfortZahl)));
		assertEquals(String.format("%2.1f°C", ek), text(detail.findViewById(R.id.KuehlenECOZahl)));
	}

	@Test
	public void roomDetailsShowTheFourSetpointsAndKeepTheirLimits() {
		GeraeteBildschirm uebersicht = DemoTest.uebersicht();
		demo().setzeSollwertAnKanal(1, 2000);
		((DemoService) App.service).setzeSollwertDifferenzen(1, -300, 1800, 1900);
		RaumKontrolle raum = raum(uebersicht, 1);
		App.click(seite(raum).KanalDetails);
		ActivityController<KanalDetailActivity> geoeffnet = App.nextController(raum);
		KanalDetailActivity detail = geoeffnet.get();
		// Comfort heating is 2000 hundredths, 20.0 °C; the differences -300, 1800 and 1900 give
		// 17.0, 38.0 and 39.0.
		zeigtSollwerte(detail, 20.0, 17.0, 38.0, 39.0);

		// comfort heating raised to 30.0 °C (5.0 °C + 50 steps of 0.5)
		App.slide((SeekBar) detail.findViewById(R.id.HeizenKomfortSlider), 50);
		// ECO heating stays 3.0 below comfort heating, while both cooling setpoints rise by 1.0,
		// to 39.0 and 40.0.
		zeigtSollwerte(detail, 30.0, 27.0, 39.0, 40.0);

		// closed and opened again, the room keeps all four
		App.slide((SeekBar) detail.findViewById(R.id.HeizenECOSlider), 22);
		// Destroying the details screen and opening it again from the same room shows only what
		// the room kept.
		geoeffnet.pause().stop().destroy();
		// The ECO heating slider at 22 gives 5.0 + 22 × 0.5 = 16.0 °C; the other three setpoints
		// are unchanged.
		zeigtSollwerte(details(raum), 30.0, 16.0, 39.0, 40.0);
	}

	@Test
	public void roomPartyShowsTheRoomAndTheTimeLeft() {
		Startbildschirm start = App.start();
		// Must follow App.start(), which resets demoService, and precede opening the overview,
		// which binds the service.
		App.demoService = DemoUm2310.class;
		GeraeteBildschirm uebersicht = DemoTest.uebersicht(start);
		demo().getParty().partyEinstellen(1, 20, 1 << 1, true);
		KanalDetailActivity detail = details(raum(uebersicht, 2));

		App.click(detail, R.id.partybutton);
		PartyEinstellenActivity party = App.next(detail);
		assertEquals(demo().nameVonKanal(2), party.raumLabel.getText().toString());
		// With the clock fixed at 23:10, the party has 02:10 left.
		assertEquals(detail.getString(R.string.partydauert) + " 02:10", party.zeitLabel.getText().toString());
	}

	@Test
	public void roomHolidayNamesTheRoom() {
		KanalDetailActivity detail = details(raum(DemoTest.uebersicht(), 2));
		App.click(detail, R.id.urlaubbutton);
		UrlaubEinstellen urlaub = App.next(detail);
		assertEquals(demo().nameVonKanal(2), urlaub.kanalTitel.getText().toString());

		// six rooms in two columns of four: a drag from room 4 to below the grid switches room 4, not 5
		ziehtUnterDasRaster(urlaub.teilnehmerView, 2, 4, i -> urlaub.teilnehmerView.bin_teilnehmer[i]);
	}

	/**
	 * Makes the first column's last box like the next column's first, then drags from that last box
	 * to below the grid: the last box alone switches.
	 */
	private static void ziehtUnterDasRaster(View feld, int spalten, int zeilen, IntPredicate an) {
		App.draw(feld);
		float spalte = feld.getWidth() / (float) spalten, zeile = feld.getHeight() / (float) zeilen;
		// letzte is the vertical centre of the last row; unten is half a row below the grid's
		// lower edge.
		float letzte = (zeilen - 0.5f) * zeile, unten = feld.getHeight() + zeile / 2;
		// Starts at the centre of the second column's first box (index zeilen), drags to the first
		// column's last box (index zeilen - 1) and lifts there, so both boxes end in the same
		// state.
		App.drag(feld, 1.5f * spalte, zeile / 2, spalte / 2, letzte, spalte / 2, letzte);
		boolean naechste = an.test(zeilen);
		// The second drag starts on the last box and ends below the grid.
		App.drag(feld, spalte / 2, letzte, spalte / 2, unten, spalte / 2, unten);
		// The last box flipped, while the next column's first box kept its state, so a point below
		// the grid is not read as the next index. With 4 columns of 24 rows, index 23 is 05:45 and
		// index 24 is 06:00.
		assertEquals(!naechste, an.test(zeilen - 1));
		assertEquals(naechste, an.test(zeilen));
	}

	@Test
	public void roomDeleteDialogDeletesTheRoom() {
		KanalDetailActivity detail = details(raum(DemoTest.uebersicht(), 4));
		App.click(detail, R.id.loschenButton);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(detail.getString(R.string.raumloeschhinweis), text(dialog.findViewById(android.R.id.message)));

		App.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// A deleted room has an empty name.
		assertEquals("", demo().nameVonKanal(4));
		assertEquals(detail.getString(R.string.raumgeloescht), ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void senderStatusShowsTheRoomsSendersAndWindowContacts() {
		RaumKontrolle raum = raum(DemoTest.uebersicht(), 5);
		App.click(seite(raum).senderStatus);
		SenderStatus status = App.next(raum);

		assertTrue(text(status.findViewById(R.id.senderStatusTitel)).startsWith(demo().nameVonKanal(5) + "\n"));
		int geraete = 0;
		// One table row is expected for each valid sender and each valid window contact among the
		// ten slots checked.
		for (int i = 0; i < 10; i++) {
			geraete += (demo().getKanal(5).sender[i].istGueltig() ? 1 : 0)
					+ (demo().getKanal(5).fensterKontakte[i].isValid() ? 1 : 0);
		}
		assertEquals(geraete, ((TableLayout) status.findViewById(R.id.tableStatus)).getChildCount());
	}

	@Test
	public void newRoomOpensFromTheOverviewsLastRow() {
		GeraeteBildschirm uebersicht = DemoTest.uebersicht();
		LeistenQuickView leiste = (LeistenQuickView) uebersicht.findViewById(R.id.leistenQuickView1);
		// The last child is the row for a new room.
		App.click(((LeistenKanalQuickView) leiste.getChildAt(leiste.getChildCount() - 1)).Raumknopf);
		ActivityController<neuerRaumActivity> geoeffnet = App.nextController(uebersicht);
		neuerRaumActivity neu = geoeffnet.get();
		int kanal = neu.getIntent().getIntExtra("Kanalnummer", -1);
		// The screen is given the first free room's number.
		assertEquals(demo().ersterFreierRaum(), kanal);
		TextView name = (TextView) neu.findViewById(R.id.neuerRaumName);
		assertEquals(demo().nameVonKanal(kanal), text(name));

		// closed, the screen no longer fills its name field
		geoeffnet.pause().stop().destroy();
		name.setText("Arbeitszimmer");
		// Six seconds cover the time the overview needs to show a change; the typed name must
		// still be there afterwards.
		App.idleFor(6000);
		assertEquals("Arbeitszimmer", text(name));
	}
}
