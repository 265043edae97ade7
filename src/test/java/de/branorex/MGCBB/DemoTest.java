package de.branorex.MGCBB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the demo mode, started as a user starts them: the start screen's help button. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

	private Startbildschirm start;

	@Before
	public void startApp() {
		start = App.start();
	}

	private GeraeteBildschirm uebersicht() {
		App.click(start, R.id.startHilfeButton);
		return App.next(start);
	}

	@Test
	public void startScreenShowsVersionBuildDateAndImprint() {
		App.click(start, R.id.startInfoButton);
		String info = ShadowToast.getTextOfLatestToast();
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
		assertTrue(wohnzimmer.Isttemp.getText().toString().matches("\\d\\d[.,]\\d.*"));
		assertNotNull(wohnzimmer.BetriebsartShow.getDrawable());

		App.click(uebersicht, R.id.impressumButton);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(AlreStyling.impressumsText,
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
