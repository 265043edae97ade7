/*
 * Tests the demo at the start screen, in the overview and at the central unit. Each test enters
 * through App.start() and the start screen's help button, after which the overview binds
 * DemoService and stores it in App.service. demo() reads that field, so it works only after an
 * overview has been opened. DemoRaumTest reuses uebersicht() and demo(). The gateway-search checks
 * find background threads by the name FindGateways, counting only threads that did not exist
 * before the step under test.
 */
package de.branorex.MGCBB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/**
 * The jobs of the demo mode at the start, in the overview and at the central unit, started as a
 * user starts them: the start screen's help button.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

	static GeraeteBildschirm uebersicht() {
		// Starts a new app, so no state is left over from earlier screens of the same test.
		return uebersicht(App.start());
	}

	static GeraeteBildschirm uebersicht(Startbildschirm start) {
		App.click(start, R.id.startHilfeButton);
		// App.next binds the service the overview asks for before it builds the overview.
		return App.next(start);
	}

	private static ZentralActivity zentral() {
		GeraeteBildschirm uebersicht = uebersicht();
		LeistenQuickView leiste = (LeistenQuickView) uebersicht.findViewById(R.id.leistenQuickView1);
		// Child 0 of the list is its header, which holds the central unit's button.
		App.click(((quickViewTablellenKopf) leiste.getChildAt(0)).Zentralknopf);
		return App.next(uebersicht);
	}

	static datenZugriff demo() {
		// The cast works only after an overview has bound the service; before that, App.service
		// may still hold an earlier test's service.
		return (datenZugriff) App.service;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void startScreenStartsAGatewaySearch() {
		// the search runs in its own thread (GatewayInterface.FindGateways) for 30 s
		Set<Thread> vorher = Thread.getAllStackTraces().keySet();
		App.start();
		boolean sucht = false;
		for (Thread faden : Thread.getAllStackTraces().keySet()) {
			sucht |= faden.getName().equals("FindGateways") && !vorher.contains(faden);
		}
		assertTrue(sucht);
	}

	@Test
	public void searchScreenSearchesOnceARoundAfterPauseAndResume() {
		Startbildschirm start = App.start();
		App.click(start, R.id.startGeraeteSuchenButton);
		ActivityController<FindeGeraete> suche = App.nextController(start);
		suche.pause().resume();
		// The snapshot is taken after resume, so only searches that begin during the next 30 s of
		// main-looper time count; exactly one must start.
		Set<Thread> vorher = Thread.getAllStackTraces().keySet();
		App.idleFor(30000);
		int suchen = 0;
		for (Thread faden : Thread.getAllStackTraces().keySet()) {
			suchen += faden.getName().equals("FindGateways") && !vorher.contains(faden) ? 1 : 0;
		}
		assertEquals(1, suchen);
	}

	@Test
	public void startScreenShowsVersionBuildDateAndImprint() {
		App.click(App.start(), R.id.startInfoButton);
		String info = ShadowToast.getTextOfLatestToast();
		// The toast must begin with the version and build time and end with the imprint.
		assertTrue(info, info.startsWith("v1.0(" + BuildConfig.BUILD_TIME + ")"));
		assertTrue(info, info.endsWith(AlreStyling.impressumsText));
	}

	@Test
	public void overviewListsTheDemoRoomsAndItsDialogs() {
		GeraeteBildschirm uebersicht = uebersicht();
		LeistenQuickView leiste = (LeistenQuickView) uebersicht.findViewById(R.id.leistenQuickView1);
		// the header, six rooms and the row for a new room
		assertEquals(8, leiste.getChildCount());
		LeistenKanalQuickView wohnzimmer = (LeistenKanalQuickView) leiste.getChildAt(1);
		assertEquals("Wohnzimmer", wohnzimmer.Raumknopf.getText().toString());
		// Two digits, a dot or comma as the locale gives, then one digit.
		assertTrue(wohnzimmer.Isttemp.getText().toString().matches("\\d\\d[.,]\\d.*"));
		assertNotNull(wohnzimmer.BetriebsartShow.getDrawable());

		App.click(uebersicht, R.id.impressumButton);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(AlreStyling.impressumsText, text(dialog.findViewById(android.R.id.message)));

		// the demo has no duty-cycle block, so its warning button stays hidden; it shows the warning
		View warnung = uebersicht.findViewById(R.id.DutyCycleInfoButton);
		assertEquals(View.INVISIBLE, warnung.getVisibility());
		// performClick works on an invisible view, so the button's dialog can still be checked.
		App.click(warnung);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(AlreStyling.dutyCycleText, text(dialog.findViewById(android.R.id.message)));
	}

	@Test
	public void overviewShowsAChangedRoomWithinSixSeconds() {
		GeraeteBildschirm uebersicht = uebersicht();
		LeistenQuickView leiste = (LeistenQuickView) uebersicht.findViewById(R.id.leistenQuickView1);
		LeistenKanalQuickView raum = (LeistenKanalQuickView) leiste.getChildAt(2);
		demo().setzeNeuenKanalNamenAnKanal("Gästezimmer", 1);
		// The change is not shown at once; it appears only after six seconds of main-looper time.
		assertNotEquals("Gästezimmer", raum.Raumknopf.getText().toString());
		App.idleFor(6000);
		assertEquals("Gästezimmer", raum.Raumknopf.getText().toString());
	}

	@Test
	public void screensOpenedBeforeTheServiceConnectsWaitForIt() {
		App.start();
		// The screens are built directly, without the overview's intent, so demo mode is switched
		// on here.
		AlreStyling.setDemoMode(true);
		// the binding has not arrived while their timers run
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), DemoService.class));
		ZentralActivity zentral = Robolectric.buildActivity(ZentralActivity.class).setup().get();
		KanalDetailActivity details = Robolectric.buildActivity(KanalDetailActivity.class).setup().get();
		SenderStatus sender = Robolectric.buildActivity(SenderStatus.class).setup().get();
		// 31 s of main-looper time passes without a binding, and none of the three screens may
		// finish.
		App.idleFor(31000);
		assertFalse(zentral.isFinishing() || details.isFinishing() || sender.isFinishing());
	}

	@Test
	public void centralUnitShowsNameBoxesAndTimeAndOpensPartyAndHoliday() {
		ZentralActivity zentral = zentral();

		assertEquals(demo().nameVonKanal(0), text(zentral.findViewById(R.id.changeName)));
		assertEquals(demo().istZentralAus(), ((CheckBox) zentral.findViewById(R.id.ZentralAUSSelect)).isChecked());
		assertEquals(demo().istZentralECO(), ((CheckBox) zentral.findViewById(R.id.ZentralECOSelect)).isChecked());
		assertTrue(text(zentral.findViewById(R.id.Uhrzeitanzeige)),
				text(zentral.findViewById(R.id.Uhrzeitanzeige)).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		App.click(zentral, R.id.zentralPartyButton);
		PartyEinstellenActivity party = App.next(zentral);
		assertEquals(demo().nameVonKanal(0), party.raumLabel.getText().toString());
		App.click(zentral, R.id.zentralUrlaubButton);
		// Each App.next takes the next started screen in order, so this call gets the holiday
		// screen, not the party screen.
		UrlaubEinstellen urlaub = App.next(zentral);
		assertEquals(demo().nameVonKanal(0), urlaub.kanalTitel.getText().toString());

		// a new name, sent from the keyboard, is the central unit's name
		TextView name = (TextView) zentral.findViewById(R.id.changeName);
		name.setText("Küche");
		// The send action from the keyboard is what stores the name; setText alone is not enough.
		name.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("Küche", demo().nameVonKanal(0));
	}

	@Test
	public void systemSettingsShowInfoAndSettings() {
		ZentralActivity zentral = zentral();
		App.click(zentral, R.id.zentralSystemButton);
		SystemEinstellungen system = App.next(zentral);

		assertEquals(AlreProtokoll.getMyAdress(), text(system.findViewById(R.id.AppID)));
		assertEquals(demo().getFirmware(), text(system.findViewById(R.id.firmwareVersionNummer)));
		assertEquals(demo().getArtikelnummer(), text(system.findViewById(R.id.hardwareVersionNummer)));
		assertEquals("v1.0(" + BuildConfig.BUILD_TIME + ")", text(system.findViewById(R.id.appversionData)));
		// The heating-and-cooling option is checked only when the system can both heat and cool.
		assertEquals(demo().kannAnlageHeizen() && demo().kannAnlageKuehlen(),
				((CompoundButton) system.findViewById(R.id.systemHeizenKuehlenRadio)).isChecked());
		assertEquals(demo().ignoriertHardware(), ((CheckBox) system.findViewById(R.id.ignoreECOcheckBox)).isChecked());
	}
}
