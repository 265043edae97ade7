/*
 * Shows the sensors registered on one channel and lets the user register or remove sensors and
 * receivers for it. The channel comes from the intent extra "Kanalnummer", which defaults to 0.
 * onCreate binds either DemoService or GatewayService, and onServiceConnected stores the service
 * in gateway, registers this activity for data and learning-hint callbacks, and calls init().
 * init() rebuilds the sensor table, and update() recolours the buttons from the channel's flags.
 * Service callbacks post their work to the UI thread, while a one-second CountDownTimer polls
 * sender status and time. A left fling plus write permission and no duty-cycle block turns on
 * management mode, in which each row's delete button calls deleteSender.
 */
package de.branorex.MGCBB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SenderStatus extends Activity implements GatewayService.GatewayServiceUpdate, View.OnClickListener, DialogInterface.OnClickListener, View.OnTouchListener, GatewayInterface.anlernhinweiseInterface {

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; only the timer checks it for
	 * null, so init(), update() and the button handlers must run while the service is bound.
	 */
	private datenZugriff gateway;
	private TextView titelText;
	
	private Button senderAnlernButton;
	private Button senderAblernButton;
	private Button empfAnlernButton;
	private Button empfTestButton;
	
	private AlertDialog.Builder aktorAnlernen;
	private AlertDialog.Builder aktorAbmelden;
	/**
	 * The dialogs last shown from the builders are kept so that onClick(DialogInterface, int) can
	 * tell by identity which dialog was confirmed.
	 */
	private AlertDialog aktorAnlernenD;
	private AlertDialog aktorAbmeldenD;
	
	private CheckBox sollwerteIgnorieren;
	
	private LinearLayout istIcon;
	private LinearLayout sollistIcon;
	private LinearLayout sollistschalterIcon;
	private LinearLayout funkecoIcon;
	private LinearLayout bedienteilIcon;
	private LinearLayout windowContactIcon;
	
	private RadioButton radioButtonEcoOn;
	private RadioButton radioButtonEcoOff;
	private RadioGroup windowContactEcoOnOrOff;
	private TextView windowContactEcoOnOrOffTitle;
	
	/**
	 * Runs 1000 ms with 200 ms ticks, but only onFinish does work, so each start() gives one poll
	 * about a second later.
	 */
	private CountDownTimer timer;
	
	/**
	 * True between onResume and onPause; senderUpdate restarts the timer and rebuilds the table
	 * only while it is set.
	 */
	private boolean autoUpdate;
	/**
	 * Anzeigemodus des Sendermülleimers
	 */
	private TableLayout verwalten;
	private GestureDetector mDetector;
	/**
	 * Set by aktorTesten; while true, update() paints the receiver-learn button black even when
	 * the channel reports sendetAnlernen.
	 */
	private boolean verbindungstestAktiv = false;
	/**
	 * One-shot flag set by a sensor learn or unlearn press and consumed by zeigeAnlernhinweis, so
	 * each press shows at most one hint.
	 */
	private boolean anlernengedrueckt = false;
	/**
	 * Set by the direction of the last fling and used with write permission and the duty-cycle
	 * state to decide management mode.
	 */
	private boolean swipedLeft = false;
	
	/**
	 * A value of 0 hides the receiver-learn button, limits the rows shown after the first type-1
	 * sender and leaves the actual-value icon hidden.
	 */
	protected int kanalNummer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senderstatus);

		sollwerteIgnorieren = (CheckBox)findViewById(R.id.sollwertIgnoreCheckBox);
		windowContactEcoOnOrOff = (RadioGroup)findViewById(R.id.radioGroupContactSensorEcoOnOff);
		windowContactEcoOnOrOffTitle = (TextView)findViewById(R.id.textEcoOnOff);
		// Appends a colon to the layout's title text; since onCreate runs once per instance, the
		// colon is added once.
		windowContactEcoOnOrOffTitle.setText(windowContactEcoOnOrOffTitle.getText()+":");
		radioButtonEcoOn = (RadioButton)findViewById(R.id.radioButtonContactSensorEcoOnOffEcoOn);
		radioButtonEcoOff = (RadioButton)findViewById(R.id.radioButtonContactSensorEcoOnOffEcoOff);
		titelText = (TextView)findViewById(R.id.senderStatusTitel);
		
		senderAnlernButton = (Button)findViewById(R.id.SensorAdd);
		senderAblernButton = (Button)findViewById(R.id.SensorDel);
		
		empfAnlernButton = (Button)findViewById(R.id.AktorAdd);
		empfTestButton = (Button)findViewById(R.id.AktorCheck);
		
		// Leisteneintragsicons verstecken
		istIcon = (LinearLayout)findViewById(R.id.IstIcon);
		sollistIcon = (LinearLayout)findViewById(R.id.SollIstIcon);
		sollistschalterIcon = (LinearLayout)findViewById(R.id.SollIstSchalterIcon);
		funkecoIcon = (LinearLayout)findViewById(R.id.funkEcoIcon);
		bedienteilIcon = (LinearLayout)findViewById(R.id.BedienteilIcon);
		windowContactIcon = (LinearLayout)findViewById(R.id.FensterkontaktIcon);

		verwalten = (TableLayout)findViewById(R.id.GeraeteVerwalten);
		
		// All six bar icons start hidden, and init() shows only those whose sensor types are
		// present.
		istIcon.setVisibility(View.GONE);
		sollistIcon.setVisibility(View.GONE);
		sollistschalterIcon.setVisibility(View.GONE);
		funkecoIcon.setVisibility(View.GONE);
		bedienteilIcon.setVisibility(View.GONE);
		windowContactIcon.setVisibility(View.GONE);

		// Both dialogs route their buttons to this activity's onClick(DialogInterface, int), which
		// acts only on the positive button.
		aktorAnlernen = new AlertDialog.Builder(this);
		aktorAnlernen.setTitle(Startbildschirm.appContext.getResources().getString(R.string.AktorAnlernenTitel));
		aktorAnlernen.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.AktorTasteGedrueckt), this);
		aktorAnlernen.setNegativeButton(Startbildschirm.appContext.getResources().getString(R.string.abbruch), this);
		aktorAnlernen.setMessage("");

		aktorAbmelden = new AlertDialog.Builder(this);
		aktorAbmelden.setTitle(Startbildschirm.appContext.getResources().getString(R.string.AktorAbmeldenTitel));
		aktorAbmelden.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.AktorTasteGedrueckt), this);
		aktorAbmelden.setNegativeButton(Startbildschirm.appContext.getResources().getString(R.string.abbruch), this);
		aktorAbmelden.setMessage("");
		
		Intent intent = getIntent();

		kanalNummer = intent.getIntExtra("Kanalnummer", 0);
		
		if(kanalNummer==0) {
			empfAnlernButton.setVisibility(View.GONE);
		}
		Intent gatewayIntent;
		
		// In demo mode DemoService is bound instead, and onServiceConnected casts its binder the
		// same way as GatewayService's.
		if(AlreStyling.getDemoMode()){
			gatewayIntent = new Intent(this, DemoService.class);
		}else{
			gatewayIntent = new Intent(this, GatewayService.class);
		}

		// binde den GatewayService fest
		bindService(gatewayIntent, mConnection, Context.BIND_AUTO_CREATE);

		mDetector = new GestureDetector(this, new MyGestureListener());
		// Repeated polling depends on later start() calls, from onResume, onServiceConnected and
		// senderUpdate.
		timer = new CountDownTimer(1000,200){

			@Override
			public void onTick(long millisUntilFinished) {
				
			}

			@Override
			public void onFinish() {
				// Before the service connects, or after it disconnects, there is nothing to poll;
				// onServiceConnected starts the timer again.
				if(gateway == null) return;
				gateway.senderStatusHolen();
				gateway.fetchTime();
			}
			
		};
		autoUpdate = true;
	}
	
	@Override
	public void onPause() {
		// Startbildschirm.appPaused is a static flag shared with other screens. The timer is not
		// cancelled here, so a pending onFinish can still poll once after pausing.
		Startbildschirm.appPaused = true;
		autoUpdate = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		autoUpdate = true;
		Startbildschirm.appPaused = false;
		if(Startbildschirm.killSwitch) finish();
		timer.start();
		// On the first resume the service is usually not yet connected, and onServiceConnected
		// then registers the activity itself.
		if(mConnection!=null && gateway!=null) {
			gateway.updateMe(this);
			gateway.checkNeedsRefresh();
		}
		super.onResume();
	};
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to the service, cast the IBinder and get
			// the service instance
			datenZugriff.getDatenZugriff binder = (datenZugriff.getDatenZugriff) service;
			gateway = binder.getService();
			// The activity registers for callbacks before init() so that updates arriving after
			// the first build reach it.
			gateway.updateMe(SenderStatus.this);
			gateway.anlernhinweiseHierAnzeigen(SenderStatus.this);
			// The title is the channel's name from the service, then a newline and the localized
			// label for registered sensors.
			titelText.setText(gateway.nameVonKanal(kanalNummer)+
						"\n"+Startbildschirm.appContext.getResources().getString(R.string.angelernteSensoren));
			init();
			timer.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d("ServiceConnection","onServiceDisconnected");
			// The hint target is cleared while the reference still exists, before gateway is
			// dropped.
			gateway.anlernhinweiseHierAnzeigen(null);
			gateway = null;
		}
	};
	
	/**
	 * Rebuilds the whole table on each call: it removes all rows, adds one row per valid sender,
	 * appends window-contact rows, sets icon and duty-warning visibility and ends with update().
	 * It is called on connect, on data and sender updates, and after each fling.
	 */
	public void init() {
		// The checkbox is shown only for typ2 or typ3 channels and is enabled only with write
		// permission and heating capability.
		if(gateway.getKanal(kanalNummer).typ2 || gateway.getKanal(kanalNummer).typ3) { // Sollwert stellbar?
			sollwerteIgnorieren.setVisibility(View.VISIBLE);
		} else {
			sollwerteIgnorieren.setVisibility(View.GONE);
		}
		sollwerteIgnorieren.setEnabled(gateway.hatSchreibfreigabe()&&gateway.kannAnlageHeizen());
		sollwerteIgnorieren.setChecked(gateway.getKanal(kanalNummer).ignoreHardwareSoll);
		
		// The eco radio group follows getNumOfWindowContacts(), while the window-contact rows and
		// icon below follow belegungFensterkontakte.
		if(gateway.getKanal(kanalNummer).getNumOfWindowContacts() > 0) {
			windowContactEcoOnOrOff.setVisibility(View.VISIBLE);
		} else {
			windowContactEcoOnOrOff.setVisibility(View.GONE);
		}
		
		TableLayout senderTableLayout = (TableLayout) findViewById(R.id.tableStatus);
		senderTableLayout.removeAllViews();
		
		// The management table needs write permission and no duty-cycle block, and management mode
		// itself also needs a left swipe.
		verwalten.setVisibility(gateway.hatSchreibfreigabe()&&!gateway.isDutyCycleBlock()?View.VISIBLE:View.GONE);
		
		boolean verwaltungsmodus;
		
		if(swipedLeft && gateway.hatSchreibfreigabe() && !gateway.isDutyCycleBlock()) {
			verwaltungsmodus = true;
		} else {
			verwaltungsmodus = false;
		}
		
		// Pro Leisteneintragssender wird genau eine Reihe mit einem bestimmten Symbol sichtbar. 
		// 		false => Symbol versteckt; true => Symbol sichtbar
		//
		// [0] = ist, 
		// [1] = sollist, 
		// [2] = sollistschalter, 	
		// [3] = funkeco, 
		// [4] = bedienteil
		// [5] = windowcontact
		boolean vorhandeneLESymbole[] = new boolean[6];
		
		// Geraetesymbole auf nicht sichtbar setzen
		for(int i=0;i<vorhandeneLESymbole.length;i++) {
			vorhandeneLESymbole[i] = false;
		}
		LeistenKanalDaten leisteneintrag = gateway.getKanal(kanalNummer);
		
		if(leisteneintrag.belegungFensterkontakte > 0) {
			vorhandeneLESymbole[5] = true;
		}
		
		// Null and invalid slots are skipped. Type numbers 1, 2, 3, 4 and 300 set flags 0 to 4,
		// and any other type gets a row but no icon.
		for(int j=0;j<leisteneintrag.sender.length;j++) {
			SenderDaten senderDaten = leisteneintrag.sender[j];
			if(leisteneintrag.sender[j] == null) continue;
			if(leisteneintrag.sender[j].istGueltig()) {
				if(leisteneintrag.sender[j].getSenderTypNr() == 1) vorhandeneLESymbole[0] = true;
				if(leisteneintrag.sender[j].getSenderTypNr() == 2) vorhandeneLESymbole[1] = true;
				if(leisteneintrag.sender[j].getSenderTypNr() == 3) vorhandeneLESymbole[2] = true;
				if(leisteneintrag.sender[j].getSenderTypNr() == 4) vorhandeneLESymbole[3] = true;
				if(leisteneintrag.sender[j].getSenderTypNr() == 300) vorhandeneLESymbole[4] = true;
				// For example, channel 0 with senders of type 2, 1 and 3 gets a row only for the
				// type-2 sender, yet flags 1, 0 and 2 are all set.
				if(kanalNummer == 0 && vorhandeneLESymbole[0]) {
					continue; // Bei Kanal 0 ab dem ersten Ist-Sensor keine Reihen anzeigen
				} else {
					senderDaten = leisteneintrag.sender[j];		
					SenderTableRow tr = new SenderTableRow(this);
					// A lastMessage() of 9 gives the alreKlimatechnik background, and 10 or more
					// gives alreIndustrietechnik.
					if(senderDaten.lastMessage() < 10) {
						tr.setBackgroundColor(AlreStyling.alreKlimatechnik);
					} else {
						tr.setBackgroundColor(AlreStyling.alreIndustrietechnik);
					}
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.MATCH_PARENT, android.widget.TableRow.LayoutParams.MATCH_PARENT);
					params.setMargins(AlreStyling.tableRowMargin, 0, AlreStyling.tableRowMargin, AlreStyling.tableRowMargin);
					params.weight = 1;
					tr.setLayoutParams(params);
					// The array index j, not the row's place in the table, becomes the row id that
					// onClick passes to deleteSender. For example, with slot 1 null, the second
					// row carries id 2.
					tr.setSenderDaten(senderDaten,j); 
					tr.setOnTouchListener(this);
					// The delete button is added to every row, and INVISIBLE keeps its column
					// space when it is not in management mode, where it gets no listener.
					Button deleteButton = new Button(this);
					deleteButton.setText("x");
					if(verwaltungsmodus) {
						deleteButton.setOnClickListener(this);
					} else {
						deleteButton.setVisibility(View.INVISIBLE);
					}
					tr.addView(deleteButton);
					if(senderDaten.istGueltig()) {
						senderTableLayout.addView(tr,params);
					}
				}
			}
		}
		
		// Window-contact rows come after the sender rows, and the radio buttons are synced to the
		// channel's current eco setting.
		if(vorhandeneLESymbole[5] == true) {
			addWindowContactSensorView(senderTableLayout);
			updateWindowContactEcoStatus();
		}
			
		
		// For channel 0 the actual-value icon is never touched here, so it stays hidden as set in
		// onCreate.
		if(kanalNummer != 0) {
			if(vorhandeneLESymbole[0] == true) {
				istIcon.setVisibility(View.VISIBLE);
			} else {
				istIcon.setVisibility(View.GONE);
			}
		}
		if(vorhandeneLESymbole[1] == true) {
			sollistIcon.setVisibility(View.VISIBLE);
		} else {
			sollistIcon.setVisibility(View.GONE);
		}
		
		if(vorhandeneLESymbole[2] == true) {
			sollistschalterIcon.setVisibility(View.VISIBLE);
		} else {
			sollistschalterIcon.setVisibility(View.GONE);
		}
		
		if(vorhandeneLESymbole[3] == true) {
			funkecoIcon.setVisibility(View.VISIBLE);
		} else {
			funkecoIcon.setVisibility(View.GONE);
		}
		
		if(vorhandeneLESymbole[4] == true) {
			bedienteilIcon.setVisibility(View.VISIBLE);
		} else {
			bedienteilIcon.setVisibility(View.GONE);
		}
		
		if(vorhandeneLESymbole[5] == true) {
			windowContactIcon.setVisibility(View.VISIBLE);
		} else {
			windowContactIcon.setVisibility(View.GONE);
		}
		
		// Wurde eine Sperre wegen zu vieler Sendungen fuer dieses Geraet erkannt?
		ImageButton dcwarning = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
		// INVISIBLE keeps the warning button's layout space, so the header does not shift when the
		// block state changes.
		dcwarning.setVisibility(gateway.isDutyCycleBlock()?View.VISIBLE:View.INVISIBLE);
		
		TableLayout layoutKomplett = (TableLayout)findViewById(R.id.senderStatusKomplett);
		layoutKomplett.invalidate(); // erzwinge neuzeichnung
		update();
	}
	
	/**
	 * Builds rows in the same way as the sender loop, but from fensterKontakte. Each row's id is
	 * the contact's index, and onClick tells contacts apart from senders by the row's type-name
	 * tag.
	 */
	protected void addWindowContactSensorView(TableLayout senderTableLayout) {
		KontaktSensor windowContactSensor;
		LeistenKanalDaten leisteneintrag = gateway.getKanal(kanalNummer);
		
		boolean verwaltungsmodus;
		if(swipedLeft && gateway.hatSchreibfreigabe() && !gateway.isDutyCycleBlock()) {
			verwaltungsmodus = true;
		} else {
			verwaltungsmodus = false;
		}
		
		for(int j=0;j<leisteneintrag.fensterKontakte.length;j++) {
			windowContactSensor = leisteneintrag.fensterKontakte[j];
			if(windowContactSensor == null) continue;
			if(windowContactSensor.isValid()) {
				SenderTableRow tr = new SenderTableRow(this);
				// A contact whose minutes since its last telegram are under
				// FENSTERKONTAKT_ALIVE_TIMEOUT_IN_MINUTE gets the alreKlimatechnik background,
				// otherwise alreIndustrietechnik.
				if(windowContactSensor.getMinSeitLetztemTelegramm() < AlreProtokoll.FENSTERKONTAKT_ALIVE_TIMEOUT_IN_MINUTE) {
					tr.setBackgroundColor(AlreStyling.alreKlimatechnik);
				} else {
					tr.setBackgroundColor(AlreStyling.alreIndustrietechnik);
				}
				TableLayout.LayoutParams params = new TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.MATCH_PARENT, android.widget.TableRow.LayoutParams.MATCH_PARENT);
				params.setMargins(AlreStyling.tableRowMargin, 0, AlreStyling.tableRowMargin, AlreStyling.tableRowMargin);
				params.weight = 1;
				tr.setLayoutParams(params);
				tr.setSenderDaten(windowContactSensor,j); 
				tr.setOnTouchListener(this);
				Button deleteButton = new Button(this);
				deleteButton.setText("x");
				if(verwaltungsmodus) {
					deleteButton.setOnClickListener(this);
				} else {
					deleteButton.setVisibility(View.INVISIBLE);
				}
				tr.addView(deleteButton);
				if(windowContactSensor.isValid()) {
					senderTableLayout.addView(tr,params);
				}
			}
		}
	}

	/**
	 * The learn and unlearn buttons turn red while the channel reports that action as active. The
	 * receiver button uses alreKlimatechnik during sendetAnlernen unless a connection test was
	 * started, and the test button is always black.
	 */
	public void update() {
		if (gateway.getKanal(kanalNummer).anlernenAktiv)
			senderAnlernButton.setTextColor(Color.RED);
		else
			senderAnlernButton.setTextColor(Color.BLACK);

		if (gateway.getKanal(kanalNummer).ablernenAktiv)
			senderAblernButton.setTextColor(Color.RED);
		else
			senderAblernButton.setTextColor(Color.BLACK);
		
		if (gateway.getKanal(kanalNummer).sendetAnlernen)
			empfAnlernButton.setTextColor(verbindungstestAktiv?Color.BLACK:AlreStyling.alreKlimatechnik);
		else
			empfAnlernButton.setTextColor(Color.BLACK);
		
		empfTestButton.setTextColor(Color.BLACK);
	}
	
	@Override
	public void onDestroy() {
		if(mConnection!=null){
			unbindService(mConnection);
		}
		super.onDestroy();
	}
	
	/**
	 * Starts sensor learning for this channel and arms the flag so that the next learning hint
	 * from the service is shown.
	 */
	public void anlernen(View v) {
		gateway.anlernenSender(kanalNummer);
		this.anlernengedrueckt = true;
	}
	
	public void ablernen(View v) {
		gateway.ablernenSender(kanalNummer);
		this.anlernengedrueckt = true;
	}
	
	public void aktorAnlernen(View v) {
		// Only the dialog is shown here, and the receiver is registered or removed after the
		// positive button is pressed.
		aktorAnlernenD = aktorAnlernen.show();
	}
	
	public void aktorAblernen(View v) {
		aktorAbmeldenD = aktorAbmelden.show();
	}
	
	public void aktorTesten (View v) {
		// Calls anlernenEmpfaenger directly without a dialog, and the flag keeps the receiver
		// button black in update().
		verbindungstestAktiv = true;
		gateway.anlernenEmpfaenger(kanalNummer);
	}
	
	public void sollwertIgnoreCheckClicked(View v) {
		// The clicked checkbox already shows its new state, so checked means ignore the setpoint
		// and unchecked means use it.
		if(((CheckBox)v).isChecked()) {
			gateway.ignoreSollwert(kanalNummer);
		} else {
			gateway.useSollwert(kanalNummer);
		}
	}
	/**
	 * Callback fuer das Klicken auf den Radiobuttons in "Fenster oder Tuerkontakt".
	 * Nimmt die gewunschte Aktion dann entgegen.
	 * @param v Das View-Objekt welches das Klicken verursacht hat.
	 */
	public void windowContactHeatingEcoOnCheckClicked(View v) {
        // The gateway is called only when the chosen option differs from the channel's current
        // setting, so picking the option already in effect sends nothing.
        boolean checked = ((RadioButton) v).isChecked();
        
        // Check which radio button was clicked
        switch(v.getId()) {
            case R.id.radioButtonContactSensorEcoOnOffEcoOff:
                if (checked && gateway.getKanal(kanalNummer).isEcoControlOnAtOpenContact()) {
                    gateway.setControlAtOpenedWindowContact(kanalNummer, false);
                }
                break;
            case R.id.radioButtonContactSensorEcoOnOffEcoOn:
                if (checked && !gateway.getKanal(kanalNummer).isEcoControlOnAtOpenContact()) {
                	gateway.setControlAtOpenedWindowContact(kanalNummer, true);
                }
                break;
        }
	}
	/**
	 * Updatet Status der RadioGroup entsprechend der Einstellung des Kanals.
	 */
	protected void updateWindowContactEcoStatus() {
		// Checking one button in the RadioGroup unchecks the other, so a single setChecked call is
		// enough.
		if(gateway.getKanal(kanalNummer).isEcoControlOnAtOpenContact()) {
			radioButtonEcoOn.setChecked(true);
		} else {
			radioButtonEcoOff.setChecked(true);
		}
	}
	
	@Override
	public void datenUpdate() {
		// Service callbacks post their UI work through runOnUiThread before touching any views.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sollwerteIgnorieren.setChecked(gateway.getKanal(kanalNummer).ignoreHardwareSoll);
				init();
			}
		});
	}

	@Override
	public void partyDatenUpdate() {
		// nichts 
	}

	@Override
	public void tagesProgrammUpdate() {
		// nichts 
	}

	@Override
	public void urlaubsDatenUpdate() {
		// nichts 
	}

	@Override
	public void zeitUpdate() {
		// Refreshes only the button colours and the duty-cycle warning, without rebuilding the
		// table.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				update();
				ImageButton dcwarning = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
				dcwarning.setVisibility(gateway.isDutyCycleBlock()?View.VISIBLE:View.INVISIBLE);
			}
		});
	}

	@Override
	public void senderUpdate() {
		// While the activity is resumed, each sender update restarts the timer, so polling
		// continues about once a second as long as updates keep arriving.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(autoUpdate) {
					timer.start();
					init();
				}
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		// Loesche einen gewaehlten Sensor
		SenderTableRow sr =  (SenderTableRow)v.getParent();
		String txt = (String)sr.getTag();
		int position = sr.getId();
		
		Log.d("SenderStatus", "Lösche: "+txt+" "+position);
		// Rows whose type name is contained in the window-contact type name are deleted as window
		// contacts, and all others are passed type 0. No view is removed here, and the table
		// changes on the next init().
		if(AlreStyling.senderTypName(AlreProtokoll.DEVICE_TYPE_WINDOW_CONTACT).contains(txt)) {
			gateway.deleteSender(kanalNummer, position, AlreProtokoll.DEVICE_TYPE_WINDOW_CONTACT);
		} else {
			gateway.deleteSender(kanalNummer, position, 0);
		}
		
	}
	
	/**
	 * Detects flings on the sensor rows and uses their direction to switch management mode.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
			  
	  private static final String DEBUG_TAG = "Gestures";
	 
	  @Override
	  public boolean onDown(MotionEvent event) {
	    Log.d(DEBUG_TAG,"onDown: " + event.toString()); 
	    // Returning true from onDown lets the detector go on to recognise a fling for the same
	    // gesture.
	    return true;
	  }

	  @Override
	  public boolean onFling (MotionEvent event1, MotionEvent event2, 
	  		float velocityX, float velocityY) {
	    Log.d(DEBUG_TAG, "onFling: " + event1.toString() + event2.toString());

	    // Only the horizontal start and end positions count. For example, a fling from x=400 to
	    // x=100 sets swipedLeft, while one ending at or right of its start clears it.
	    if(event1.getX() > event2.getX()) {
	    	swipedLeft = true;
			} else {
				swipedLeft = false;
			}
	    // The rebuild shows or hides the delete buttons for the new mode.
	    init(); // after the fling update the view
	    return true; 
	  }
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// pass all touch events to the gesture detector
	    if(!mDetector.onTouchEvent(event)) v.performClick(); 
	    return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The negative button and any other button are ignored, and only the last shown instance
		// of each dialog matches.
		if (which == AlertDialog.BUTTON_POSITIVE) {
			if ((dialog == aktorAbmeldenD))
				gateway.ablernenEmpfaenger(kanalNummer);
			if ((dialog == aktorAnlernenD))
				gateway.anlernenEmpfaenger(kanalNummer);
		}

	}
	
	public  void showImpressum(View v) {
		AlreStyling.showImpressum(this);
	}
	
	public void showDutyWarning(View v) {
		AlreStyling.showDutyWarning(this);
	}

	@Override
	public void zeigeAnlernhinweis(final int hinweis) {
		// Hints arriving without a prior learn or unlearn press here are dropped, and the flag is
		// cleared first so each press shows only one hint.
		if(anlernengedrueckt) {
			anlernengedrueckt = false;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlreStyling.showAnlernHinweis(SenderStatus.this, hinweis);
				}
			});
		}
	}

	public void commError() {
	}

	@Override
	public void noAnswerError() {
		// The toast is posted to the UI thread, but finish() runs directly on the calling thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.verbindungsprobleme), Toast.LENGTH_SHORT).show();				
			}
		});
		finish();
	}

}
