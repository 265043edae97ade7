/*
 * Screen for setting up or ending a party on one room channel. onCreate reads the channel from the
 * intent and binds either the demo or the real gateway service. Once the service connects,
 * initData starts a 5-second polling chain and fills the view. updateView switches between two
 * modes: while a party is active the screen is read-only and shows the time remaining; otherwise
 * it is editable. The participant set is kept as a channel bitmask in the gateway's bar numbering
 * and is converted to and from the display numbering used by TeilnehmerView.
 */
package de.branorex.MGCBB;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class PartyEinstellenActivity extends Activity implements
		TimePicker.OnTimeChangedListener, View.OnClickListener,
		GatewayService.GatewayServiceUpdate, TeilnehmerView.TeilnehmerViewData {

	protected String raumname;
	protected int kanalNummer;

	protected TextView raumLabel;
	protected TextView teilnehmenLabel;
	protected TextView partyEndeTitel;
	protected TextView zeitLabel;
	protected TimePicker endTimePicker;
	protected Button startButton;
	protected Button endeButton;
	private TeilnehmerView partyteilnehmer;

	protected Time serverZeit;
	private datenZugriff gateway;
	/**
	 * Bitmask in bar numbering; bit n-1 stands for channel n.
	 */
	private int teilnehmer;

	int currenthour = 0;
	int currentminute = 0;

	/**
	 * Keeps the CountDownTimer chain in autoUpdate alive; onDestroy clears it so the next onFinish
	 * stops the chain.
	 */
	private boolean autoUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_party_einstellen);

		final Intent intent = getIntent();

		this.raumname = intent.getStringExtra("Raumname");
		this.kanalNummer = intent.getIntExtra("kanalNummer", 0);

		this.endTimePicker = (TimePicker) findViewById(R.id.partyEndePicker);
		this.endeButton = (Button) findViewById(R.id.endpartybutton);
		this.endeButton.setOnClickListener(this);
		this.endTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		this.startButton = (Button) findViewById(R.id.partyErstellenButton);
		this.raumLabel = (TextView) findViewById(R.id.partyRaumName);
		this.partyEndeTitel = (TextView) findViewById(R.id.partyEndeTitle);
		this.endTimePicker.setIs24HourView(true);
		this.endTimePicker.setOnTimeChangedListener(this);
		this.partyteilnehmer = (TeilnehmerView) findViewById(R.id.partyTeilnehmerView);
		this.partyteilnehmer.setDataSource(this);
		// Channel 0 gives -1, so every bit is set; channel 3 gives 1 << 2 = 4.
		if (this.kanalNummer == 0) {
			this.teilnehmer = -1;
		} else {
			this.teilnehmer = 1 << (this.kanalNummer - 1);
		}
		this.teilnehmenLabel = (TextView) findViewById(R.id.TeilnehmenText);
		this.zeitLabel = (TextView) findViewById(R.id.partyZeitlabel);

		Class<?> serviceClass;
		if (AlreStyling.getDemoMode() == true) {
			serviceClass = DemoService.class;
		} else {
			serviceClass = GatewayService.class;
		}
		// gateway stays null until onServiceConnected runs, so gateway-dependent setup waits for
		// initData.
		this.bindService(new Intent(this, serviceClass), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	public void initData() {
		this.autoUpdate();
		// The channel's own mask is the default, but a nonzero mask from the stored party replaces
		// it below.
		this.partyteilnehmer.setTeilnehmer(gateway
				.teilnehmerVonLeisteZuTeilnehmerVonGenutzten(this.teilnehmer));
		this.partyteilnehmer.setSize(this.gateway.anzahlBenutzerKanaele());
		if (this.gateway.getParty().teilnehmer() != 0) {
			this.partyteilnehmer.setTeilnehmer(this.gateway
					.teilnehmerVonLeisteZuTeilnehmerVonGenutzten(this.gateway
							.getParty().teilnehmer()));
			this.teilnehmer = this.gateway.getParty().teilnehmer();
		}
		this.raumLabel.setText(this.gateway.nameVonKanal(this.kanalNummer));
		// With no active party, the picker is preset to one hour after the gateway clock and the
		// label shows a duration of 01:00 to match.
		if (!this.gateway.istPartyAktiv()) {
			Time now = this.gateway.getZeit();
			this.endTimePicker.setCurrentHour(now.hour + 1);
			this.endTimePicker.setCurrentMinute(now.minute);
			this.zeitLabel.setText(String.format("%s %02d:%02d", Startbildschirm.appContext.getResources()
							.getString(R.string.partydauert), 1, 0));
		}

		ImageButton myButton = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
		myButton.setVisibility(this.gateway.isDutyCycleBlock() ? View.VISIBLE
				: View.INVISIBLE);

		this.updateView();
	}

	private void autoUpdate() {

		this.autoUpdate = true;

		// Nothing happens on ticks. Each finish after 5 s requests fresh party data and starts a
		// new timer, so polling repeats until autoUpdate is false.
		new CountDownTimer(5000, 1000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (autoUpdate == false) {
					return;
				}
				PartyEinstellenActivity.this.gateway.partyUrlaubDatenHolen();
				PartyEinstellenActivity.this.autoUpdate();
			}
		}.start();
	}

	public void updateView() {
		// Active party: the end button is shown, the start button is hidden, and the picker and
		// participant view are locked to the party's stored values.
		if (this.gateway.istPartyAktiv()) {
			this.endeButton.setEnabled(true);
			this.endeButton.setVisibility(View.VISIBLE);
			this.startButton.setEnabled(false);
			this.startButton.setVisibility(View.GONE);
			this.endTimePicker.setEnabled(false);

			this.endTimePicker.setCurrentHour(this.gateway.getParty()
					.endStunde());
			this.endTimePicker.setCurrentMinute(this.gateway.getParty()
					.endMinute());
			this.endTimePicker.setBackgroundColor(AlreStyling.alreSonstiges);
			this.partyEndeTitel.setBackgroundColor(AlreStyling.alreSonstiges);

			this.partyteilnehmer.setEnabled(false);
			this.partyteilnehmer.setSize(this.gateway.anzahlBenutzerKanaele());
			this.partyteilnehmer
					.setTeilnehmer(this.gateway
							.teilnehmerVonLeisteZuTeilnehmerVonGenutzten(this.gateway
									.getParty().teilnehmer()));
			this.teilnehmer = this.gateway.getParty().teilnehmer();
			this.teilnehmenLabel.setBackgroundColor(AlreStyling.alreSonstiges);

			// Zeitberechnung
			Time now = this.gateway.getZeit();
			// Remaining time wraps across midnight; at 22:50 with end 01:10, the hours are (1 - 22
			// + 24) % 24 = 3 and the minutes are -40, which becomes 2 h 20 min.
			int deltaStunden = (this.gateway.getParty().endStunde()
					- now.hour + 24) % 24;
			int deltaMinuten = this.gateway.getParty().endMinute()
					- now.minute;
			if (deltaMinuten < 0) {
				deltaStunden--;
				deltaStunden = (deltaStunden + 24) % 24;
				deltaMinuten += 60;
				deltaMinuten %= 60;
			}
			this.zeitLabel.setText(String.format("%s %02d:%02d", Startbildschirm.appContext.getResources()
							.getString(R.string.partydauert), deltaStunden,
					deltaMinuten));

		} else {
			this.endeButton.setEnabled(false);
			this.endeButton.setVisibility(View.GONE);
			// Start is enabled only when at least one participant is selected; otherwise the
			// button reads "Teilnehmer" plus "?" as a prompt.
			if (this.partyteilnehmer.getTeilnehmer() != 0) {
				this.startButton.setEnabled(true);
				this.startButton.setText(Startbildschirm.appContext
						.getResources().getString(
								R.string.Uebernehmen));
			} else {
				this.startButton.setEnabled(false);
				this.startButton.setText(Startbildschirm.appContext
						.getResources().getString(
								R.string.Teilnehmer)
						+ "?");
			}
			this.startButton.setVisibility(View.VISIBLE);
			this.endTimePicker.setEnabled(true);
			this.partyteilnehmer.setEnabled(true);
			this.teilnehmenLabel.setBackgroundColor(AlreStyling.alreKlimatechnik);
			this.partyEndeTitel.setBackgroundColor(AlreStyling.alreKlimatechnik);
			this.endTimePicker.setBackgroundColor(AlreStyling.alreKlimatechnik);

		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int stunde, int minuten) {
		// The listener is attached in onCreate, before the service connects, so changes made
		// before then are ignored.
		if (this.gateway == null) {
			return;
		}
		this.serverZeit = this.gateway.getZeit();
		// Same wrap as in updateView; picking 00:00 at 23:59 gives 1 hour and -59 minutes, which
		// becomes 00:01.
		int deltaStunden = (stunde - this.serverZeit.hour + 24) % 24;
		int deltaMinuten = minuten - this.serverZeit.minute;
		if (deltaMinuten < 0) {
			deltaStunden--;
			deltaStunden = (deltaStunden + 24) % 24;
			deltaMinuten += 60;
			deltaMinuten = deltaMinuten % 60;
		}
		this.zeitLabel.setText(String.format("%s %02d:%02d", Startbildschirm.appContext.getResources()
						.getString(R.string.partydauert), deltaStunden,
				deltaMinuten));
	}

	public void partyaktualisieren() {
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// Registers this activity for gateway callbacks before initData so updates caused by
			// the first refresh reach it.
			datenZugriff.getDatenZugriff binder = (datenZugriff.getDatenZugriff) localBinder;
			PartyEinstellenActivity.this.gateway = binder.getService();
			PartyEinstellenActivity.this.gateway
					.updateMe(PartyEinstellenActivity.this);
			PartyEinstellenActivity.this.initData();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			Log.d("ServiceConnection", "onServiceDisconnected");
		}
	};

	@Override
	public void onDestroy() {
		// Cleared before unbinding so a pending timer does not call the gateway after the activity
		// is gone.
		this.autoUpdate = false;
		if (this.mConnection != null) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// A true result from noDoubleClick means the click is dropped; only the end button is
		// handled here.
		if (AlreProtokoll.noDoubleClick()) {
			return;
		}
		if (view == this.endeButton) {
			this.stopParty();
		}
	}

	@Override
	public void onPause() {
		Startbildschirm.appPaused = true;
		super.onPause();
	}

	/**
	 * The View parameter fits the signature Android requires for layout onClick handlers.
	 */
	public void showImpressum(@SuppressWarnings("unused") View view) {
		AlreStyling.showImpressum(this);
	}

	public void showDutyWarning(@SuppressWarnings("unused") View view) {
		AlreStyling.showDutyWarning(this);
	}

	/**
	 * Sends the picker time and current mask, requests a data refresh, then closes the screen.
	 */
	public void partyspeichern(@SuppressWarnings("unused") View view) {
		this.gateway.partyEinstellen(this.endTimePicker.getCurrentHour(),
				this.endTimePicker.getCurrentMinute(), this.teilnehmer);
		this.gateway.partyUrlaubDatenHolen();
		finish();
	}

	public void stopParty() {
		// Disabling the button blocks a second stop request while the gateway processes this one.
		this.gateway.partyBeenden();
		this.endeButton.setEnabled(false);
	}

	@Override
	public void onResume() {
		Startbildschirm.appPaused = false;
		// finish() does not return early, so the rest of onResume still runs.
		if (Startbildschirm.killSwitch) {
			finish();
		}

		super.onResume();
		try {
			// Exceptions here are swallowed, so onResume continues even if the first gateway
			// access fails.
			if (this.gateway.istPartyKanal(this.kanalNummer)) {
				this.endeButton.setEnabled(true);
			} else {
				this.endeButton.setEnabled(false);
			}
			this.raumLabel.setText(this.raumname);
		} catch (Exception ex) {
		}

		if ((this.mConnection != null) && (this.gateway != null)) {
			this.gateway.updateMe(this);
			this.gateway.checkNeedsRefresh();
		}
		this.partyaktualisieren();
		// A pending stop flag ends the party, refreshes the data and closes the screen without
		// user input.
		if (AlreProtokoll.PartyStop) {
			this.stopParty();
			this.gateway.partyUrlaubDatenHolen();
			finish();
		}

	}

	@Override
	public void zeitUpdate() {
		// The view change is posted to the UI thread because views may only be touched there.
		runOnUiThread(new Runnable() {
			public void run() {
				ImageButton myButton = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
				myButton.setVisibility(PartyEinstellenActivity.this.gateway
						.isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	@Override
	public void senderUpdate() {
	}

	@Override
	public void noAnswerError() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(
						PartyEinstellenActivity.this.getApplicationContext(),
						PartyEinstellenActivity.this
								.getString(R.string.verbindungsprobleme),
						Toast.LENGTH_SHORT).show();
			}
		});
		// Finishes right away; the toast is shown through the application context, so it stays
		// visible after the activity closes.
		finish();
	}

	@Override
	public void datenUpdate() {
	}

	@Override
	public void tagesProgrammUpdate() {
	}

	@Override
	public void teilnehmerUpdate(int teilnehmerDerAnzeige) {
		// The view reports display indices; converting them back to bar numbering keeps teilnehmer
		// in the form partyEinstellen expects, and updateView then re-evaluates the start button.
		this.teilnehmer = this.gateway
				.teilnehmerVonGenutztenZuTeilnehmerVonLeiste(teilnehmerDerAnzeige);
		this.updateView();
	}

	@Override
	public String nameVonTeilnehmer(int index) {
		// Maps a display index to a channel number first, because names are looked up by channel.
		return this.gateway.nameVonKanal(this.gateway
				.anzeigeIndexZuKanalnummer(index));
	}

	@Override
	public void partyDatenUpdate() {
		runOnUiThread(new Runnable() {
			public void run() {
				PartyEinstellenActivity.this.updateView();
			}
		});

	}

	@Override
	public void urlaubsDatenUpdate() {
	}

}
