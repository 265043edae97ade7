/*
 * Shows and edits one heating/cooling channel, chosen by the "Kanalnummer" intent extra. It binds
 * to GatewayService, or to DemoService in demo mode, and fills its views only after
 * onServiceConnected has delivered the gateway. The views are the room name, four setpoint
 * sliders, party and holiday status, and fourteen day-program views (seven heating, seven
 * cooling). Gateway callbacks only set the dataRefresh flag; a repeating CountDownTimer picks that
 * flag up on its next tick and runs updateControlls on the main thread. Slider edits stay in local
 * fields while somethingChanged is true and are sent to the gateway in onDestroy.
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
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One object plays every role: data source for all fourteen TagesprogrammViews, gateway update
 * listener, and listener for both view clicks and dialog buttons through two onClick overloads.
 */
public class KanalDetailActivity extends Activity implements View.OnClickListener, TagesprogrammView.TagesprogrammViewData, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener, View.OnTouchListener, GatewayService.GatewayServiceUpdate, DialogInterface.OnClickListener{
	
	/**
	 * Key for every gateway call in this class; it falls back to 0 when the intent carries no
	 * "Kanalnummer" extra.
	 */
	private int kanalNummer;
	
	private TableLayout tableID;
	private Button kanalLoeschen;	
	
	private TableLayout sollwerteLayout;
	private SeekBar sollKH;
	private TextView sollKH_Label;
	private SeekBar sollEH;
	private TextView sollEH_Label;
	private SeekBar sollKK;
	private TextView sollKK_Label;
	private SeekBar sollEK;
	private TextView sollEK_Label;
	
	private TextView partyLabel;
	private TextView urlaubLabel;
	private Button partyButton;
	private Button urlaubButton;
	
	/**
	 * Created in init rather than in onCreate, so init must run before anything calls start() on
	 * it.
	 */
	protected CountDownTimer tagesProgrammRefresh;
	/**
	 * onFinish restarts the timer only while this is true; onDestroy clears it so the 30 s cycle
	 * ends.
	 */
	private boolean autoupdate;
	/**
	 * Becomes true on the first user slider move; from then on updateSollwerte keeps the local
	 * values instead of reloading them, and onDestroy transmits them.
	 */
	private boolean somethingChanged;
	
	private TagesprogrammView montagHeizen;
	private TagesprogrammView dienstagHeizen;
	private TagesprogrammView mittwochHeizen;
	private TagesprogrammView donnerstagHeizen;
	private TagesprogrammView freitagHeizen;
	private TagesprogrammView samstagHeizen;
	private TagesprogrammView sonntagHeizen;
	
	private TagesprogrammView montagKuehlen;
	private TagesprogrammView dienstagKuehlen;
	private TagesprogrammView mittwochKuehlen;
	private TagesprogrammView donnerstagKuehlen;
	private TagesprogrammView freitagKuehlen;
	private TagesprogrammView samstagKuehlen;
	private TagesprogrammView sonntagKuehlen;

	/**
	 * Null until the service connection arrives, because bindService connects asynchronously.
	 */
	private datenZugriff gateway;
	
	/**
	 * Setpoints in hundredths of a degree Celsius; the labels divide by 100, so 2150 shows as
	 * 21.5°C. Only kh_Wert is absolute; the other three are rebuilt from kh_Wert plus a delta.
	 */
	private int kh_Wert;
	private int eh_Wert;
	private int kk_Wert;
	private int ek_Wert;
	
	/**
	 * Offsets from kh_Wert. These are the form in which the gateway returns and stores ECO
	 * heating, comfort cooling and ECO cooling.
	 */
	private int eh_delta;
	private int kk_delta;
	private int ek_delta;
	
	/**
	 * Bounds rebuilt on every updateSollwerte call. The kh bounds come from AlreProtokoll, and the
	 * others partly depend on the current kh_Wert and kk_delta.
	 */
	private int min_kh_Wert;
	private int max_kh_Wert;
	private int min_eh_Wert;
	private int max_eh_Wert;
	private int min_kk_Wert;
	private int max_kk_Wert;
	private int min_ek_Wert;
	private int max_ek_Wert;
	
	protected CheckBox heizenErlaubt;
	protected CheckBox kuehlenErlaubt;
	protected EditText nameText;
	protected android.widget.CheckBox ventilSchutzTeilnahme;
	
	/**
	 * Set by onResume and by the gateway callbacks; the next timer tick consumes it.
	 */
	private boolean dataRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kanal_detail);
		
		Intent Intent=getIntent();
		
		kanalNummer = Intent.getIntExtra("Kanalnummer", 0);
	
		Class<?> serviceClass = GatewayService.class;
		
		// Both service classes must return a binder that can be cast to
		// datenZugriff.getDatenZugriff, because onServiceConnected does exactly that cast.
		if (AlreStyling.getDemoMode())
			serviceClass = DemoService.class;

		Intent i = new Intent(this, serviceClass);
		// Returns before the connection exists, so init and the first timer ticks run while
		// gateway is still null.
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		
		// Must come before tagesProgrammRefresh.start(), because init is where the timer object is
		// created.
		init();
		
		autoupdate=true;
		
		somethingChanged = false;
		
		tagesProgrammRefresh.start();		
		
	}

	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	    	datenZugriff.getDatenZugriff gwInterface = (de.branorex.MGCBB.datenZugriff.getDatenZugriff) binder;
	    	
	        gateway = gwInterface.getService();
	        
	        // Called before initData, which reads this channel's values from the gateway.
	        gateway.getKanalInfo();
	        
	        initData();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {	    	
	    	// Only logs; gateway keeps its last reference after a disconnect.
	    	Log.d("ServiceConnection", "onServiceDisconnected");
	    }
	};
	
	@Override
	protected void onResume() {
		// appPaused is a static flag shared through Startbildschirm; this method clears it and
		// onPause sets it.
		Startbildschirm.appPaused = false;
		// When the app-wide kill switch is set, every return to this screen closes it.
		if(Startbildschirm.killSwitch)
			finish();
		super.onResume();
		
		// Forces a full control refresh on the next tick, so changes made in the party, holiday or
		// day-program screens started from here show up after returning.
		dataRefresh = true;
		
		// Only invalidates the day-program views; they redraw by asking getTagesprogramm again.
		tagesProgrammUpdate();
		
		// On the first onResume the service is usually not connected yet; initData registers the
		// listener in that case instead.
		if(mConnection !=null && gateway != null) {
		  gateway.updateMe(this);
		  gateway.checkNeedsRefresh();
		}
	}
	
	public void init() {

		// Registers a touch listener on the root content view; onTouch then hides the soft
		// keyboard whenever the screen is touched.
		getWindow().findViewById(android.R.id.content).setOnTouchListener(this);
		
		kanalLoeschen = (Button) findViewById(R.id.loschenButton);
		
		nameText = (EditText) findViewById(R.id.roomname);
		
		// The editor action, not focus loss, is what saves the room name (see onEditorAction).
		nameText.setOnEditorActionListener(this);
		
		nameText.setOnClickListener(this);
		
		nameText.clearFocus();
		
		nameText.setSelected(false);
		
		tableID = (TableLayout) findViewById(R.id.tableID);
		
		sollwerteLayout = (TableLayout) findViewById(R.id.SollwerteLayout);
		
		sollKH = (SeekBar) findViewById(R.id.HeizenKomfortSlider);
		// Progress 0..70 maps through progressZuSoll to 500..4000, that is 5.0 to 40.0 °C in 0.5
		// °C steps; the other three sliders use the same range.
		sollKH.setMax(70);
		sollKH.setOnSeekBarChangeListener(this);
		sollKH_Label = (TextView) findViewById(R.id.HeizenKomfortZahl);
		
		sollEH = (SeekBar) findViewById(R.id.HeizenECOSlider);
		sollEH.setMax(70);
		sollEH.setOnSeekBarChangeListener(this);
		sollEH_Label = (TextView) findViewById(R.id.HeizenECOZahl);
		
		sollKK = (SeekBar) findViewById(R.id.KuehlenKomfortSlider);
		sollKK.setMax(70);
		sollKK.setOnSeekBarChangeListener(this);
		sollKK_Label = (TextView) findViewById(R.id.KuehlenKomfortZahl);
		
		sollEK = (SeekBar) findViewById(R.id.KuehlenECOSlider);
		sollEK.setMax(70);
		sollEK.setOnSeekBarChangeListener(this);
		sollEK_Label = (TextView) findViewById(R.id.KuehlenECOZahl);
		
		partyLabel = (TextView) findViewById(R.id.party_Label);
		
		urlaubLabel = (TextView) findViewById(R.id.urlaub_Label);
		
		partyButton = (Button) findViewById(R.id.partybutton);
		
		urlaubButton = (Button) findViewById(R.id.urlaubbutton);
		
		partyButton.setOnClickListener(this);
		
		urlaubButton.setOnClickListener(this);
		
	    montagHeizen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Montag);
	    dienstagHeizen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Dienstag);
	    mittwochHeizen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Mittwoch);
	    donnerstagHeizen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Donnerstag);
	    freitagHeizen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Freitag);
	    samstagHeizen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Samstag);
	    sonntagHeizen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Sonntag);

	    montagKuehlen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Montag_K);
	    dienstagKuehlen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Dienstag_K);
	    mittwochKuehlen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Mittwoch_K);
	    donnerstagKuehlen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Donnerstag_K);
	    freitagKuehlen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Freitag_K);
	    samstagKuehlen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Samstag_K);
	    sonntagKuehlen = (TagesprogrammView) findViewById(R.id.tagesprogramm_Sonntag_K);

	    montagHeizen.setDataSource(this);
	    dienstagHeizen.setDataSource(this);
	    mittwochHeizen.setDataSource(this);
	    donnerstagHeizen.setDataSource(this);	
	    freitagHeizen.setDataSource(this);
	    samstagHeizen.setDataSource(this);	
	    sonntagHeizen.setDataSource(this);	
				
	    montagKuehlen.setDataSource(this);
	    dienstagKuehlen.setDataSource(this);
	    mittwochKuehlen.setDataSource(this);
	    donnerstagKuehlen.setDataSource(this);	
	    freitagKuehlen.setDataSource(this);
	    samstagKuehlen.setDataSource(this);	
	    sonntagKuehlen.setDataSource(this);	
							
		montagHeizen.setOnClickListener(this);
		dienstagHeizen.setOnClickListener(this);
		mittwochHeizen.setOnClickListener(this);
		donnerstagHeizen.setOnClickListener(this);
		freitagHeizen.setOnClickListener(this);
		samstagHeizen.setOnClickListener(this);
		sonntagHeizen.setOnClickListener(this);
		
		montagKuehlen.setOnClickListener(this);
		dienstagKuehlen.setOnClickListener(this);
		mittwochKuehlen.setOnClickListener(this);
		donnerstagKuehlen.setOnClickListener(this);
		freitagKuehlen.setOnClickListener(this);
		samstagKuehlen.setOnClickListener(this);
		sonntagKuehlen.setOnClickListener(this);
		
	    heizenErlaubt = (CheckBox) findViewById(R.id.heizerlaub);
	    kuehlenErlaubt = (CheckBox) findViewById(R.id.kuehlerlaub);	    
	    ventilSchutzTeilnahme = (CheckBox) findViewById(R.id.VentilSchutzWahlBox);
	    
	    heizenErlaubt.setOnClickListener(this);
	    kuehlenErlaubt.setOnClickListener(this);
	    ventilSchutzTeilnahme.setOnClickListener(this);
		
		// Runs 30 s with ticks about every 10 s, so a pending dataRefresh is applied within
		// roughly 10 s. onFinish asks for a fresh day program and starts the same timer again.
		tagesProgrammRefresh = new CountDownTimer(30000, 10000) {
			   
			public void onTick(long millisUntilFinished) {				
			   // Set by onResume and the GatewayServiceUpdate callbacks and cleared after one
			   // refresh, so several callbacks between two ticks cause a single update.
			   // The gateway is null until the service connection arrives; the flag then waits for it.
			   if(dataRefresh && gateway != null) {
				   updateData();
				   
				    // After the controls are updated, party and holiday data are requested again;
				    // their arrival triggers the party and holiday callbacks, which set
				    // dataRefresh for a later tick.
				    gateway.partyUrlaubDatenHolen();
				   
				    dataRefresh = false;
			   }
			   			   
			} 			 
			public void onFinish() {
				if(gateway != null)
					gateway.refreshTagesprogramm(kanalNummer);
				// Keeps the cycle going until onDestroy clears autoupdate.
				if(autoupdate)
					tagesProgrammRefresh.start();
			}
		};
	}
	
	/**
	 * Picks one of three layouts for the channel: unused (everything hidden, including delete),
	 * used but empty (all controls plus both permission checkboxes), or used with content (normal
	 * controls). It dereferences gateway, so it must only run after the connection.
	 */
	public void istNeuerKanal() {
		
		if(!gateway.wirdKanalBenutzt(kanalNummer)) {
			
			kanalNichtBenutztVersteckeControlls();
			
		} else {
		
			kanalLoeschen.setVisibility(View.VISIBLE);
		
			if (gateway.istKanalLeer(kanalNummer)) {
					
				kanalLeerZeigeControlls();
				
			} else {
				
				zeigeNormaleControlls();
				
			}
			
		}
	}

	/**
	 * Leaves the permission checkboxes untouched; it hides only the tables, labels, party/holiday
	 * buttons and the delete button.
	 */
	private void kanalNichtBenutztVersteckeControlls() {
		kanalLoeschen.setVisibility(View.GONE);
		
		sollwerteLayout.setVisibility(View.GONE);
		tableID.setVisibility(View.GONE);
		
		partyLabel.setVisibility(View.GONE);
		urlaubLabel.setVisibility(View.GONE);
		
		partyButton.setVisibility(View.GONE);
		urlaubButton.setVisibility(View.GONE);
	}

	/**
	 * Makes both permission checkboxes visible, but updateControlls and initData run afterwards
	 * and set their visibility again from the system's heat/cool abilities, so that later decision
	 * wins.
	 */
	private void kanalLeerZeigeControlls() {
		
		tableID.setVisibility(View.VISIBLE);		
		sollwerteLayout.setVisibility(View.VISIBLE);
		
		partyLabel.setVisibility(View.VISIBLE);
		urlaubLabel.setVisibility(View.VISIBLE);
		
		partyButton.setVisibility(View.VISIBLE);
		urlaubButton.setVisibility(View.VISIBLE);
		
		heizenErlaubt.setVisibility(View.VISIBLE);
		kuehlenErlaubt.setVisibility(View.VISIBLE);				
	}

	/**
	 * Leaves the permission checkboxes as they were.
	 */
	private void zeigeNormaleControlls() {
		
		tableID.setVisibility(View.VISIBLE);
		sollwerteLayout.setVisibility(View.VISIBLE);
		
		partyLabel.setVisibility(View.VISIBLE);
		urlaubLabel.setVisibility(View.VISIBLE);
		
		partyButton.setVisibility(View.VISIBLE);
		urlaubButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Full refresh of every control from the gateway. It is run from timer ticks through
	 * updateData, and its order matters: istNeuerKanal sets base visibility before the
	 * heating/cooling visibility rules below override parts of it.
	 */
	public void updateControlls() {		
		
		nameText.setEnabled(gateway.hatSchreibfreigabe());
		// Leaves the text alone while the user is editing the name, so a background refresh does
		// not wipe what they are typing.
		if(!nameText.hasFocus()) {
			nameText.setHint(Startbildschirm.appContext.getResources().getString(R.string.raumnameeingeben));
			nameText.setText(gateway.nameVonKanal(kanalNummer));
		}
		istNeuerKanal();
		
		if(gateway.getParty().istAktiv()) {
			
			partyLabel.setBackgroundColor(AlreStyling.alreOrange);
			
  		  	// Hours and minutes are padded to two digits, so an end of hour 7, minute 5 prints
  		  	// "07:05" after the localized prefix.
  		  	partyLabel.setText(String.format("%s %02d:%02d", Startbildschirm.appContext.getResources().getString(R.string.partybis), gateway.getParty().endStunde(), gateway.getParty().endMinute()));
  			partyLabel.setTextColor(Color.WHITE);
  			
  		} else {
			
			partyLabel.setBackgroundColor(Color.TRANSPARENT);
			
  		  	partyLabel.setText(Startbildschirm.appContext.getResources().getString(R.string.noparty));
  			partyLabel.setTextColor(Color.BLACK);
  			
  		}
		
		if(gateway.getUrlaub().istAktiv()) {
			
			urlaubLabel.setBackgroundColor(AlreStyling.alreOrange);
					   	
  		  	// android.text.format.Time counts months from 0, so +1 gives the calendar month; month
  		  	// 0 prints as "01". Day and month are padded to two digits and the year to four.
  		  	urlaubLabel.setText(String.format("%s %02d.%02d.%04d - %02d.%02d.%04d", Startbildschirm.appContext.getResources().getString(R.string.Urlaub), gateway.getUrlaub().startDatum().monthDay, gateway.getUrlaub().startDatum().month+1, gateway.getUrlaub().startDatum().year, gateway.getUrlaub().endDatum().monthDay, gateway.getUrlaub().endDatum().month+1, gateway.getUrlaub().endDatum().year));
  			urlaubLabel.setTextColor(Color.WHITE);
  			
  		} else {
			
			urlaubLabel.setBackgroundColor(Color.TRANSPARENT);
   			
  		    urlaubLabel.setText(Startbildschirm.appContext.getResources().getString(R.string.nourlaub)); 		    	
   			urlaubLabel.setTextColor(Color.BLACK);  		    				
		}
		
		// The comfort heating slider needs both a channel that allows a KH setpoint and write
		// permission; the check below turns it off when permission is missing.
		sollKH.setEnabled(gateway.istKHSollEinstellbarAnKanal(kanalNummer));
		
		if(!gateway.hatSchreibfreigabe())
			sollKH.setEnabled(false);
		
		sollEH.setEnabled(gateway.hatSchreibfreigabe());
		sollKK.setEnabled(gateway.hatSchreibfreigabe());
		sollEK.setEnabled(gateway.hatSchreibfreigabe());
		
		partyButton.setEnabled(gateway.hatSchreibfreigabe());
		partyButton.setTextColor(gateway.hatSchreibfreigabe() ? Color.WHITE : AlreStyling.alreSilber);
		
		urlaubButton.setEnabled(gateway.hatSchreibfreigabe());
		urlaubButton.setTextColor(gateway.hatSchreibfreigabe() ? Color.WHITE : AlreStyling.alreSilber);
		
		heizenErlaubt.setEnabled(gateway.hatSchreibfreigabe());
		kuehlenErlaubt.setEnabled(gateway.hatSchreibfreigabe());
		
		ventilSchutzTeilnahme.setEnabled(gateway.hatSchreibfreigabe());
		
		// The delete button is off without write permission or while
		// GatewayInterface.portalWirdBenutzt is set, and its text turns silver in both cases.
		kanalLoeschen.setEnabled(!gateway.hatSchreibfreigabe() || GatewayInterface.portalWirdBenutzt ? false : true);
		kanalLoeschen.setTextColor(!gateway.hatSchreibfreigabe() || GatewayInterface.portalWirdBenutzt ? AlreStyling.alreSilber : Color.BLACK);
		
		gateway.refreshTagesprogramm(kanalNummer);		
		
		// Heating controls are hidden if the system cannot heat, or if it can both heat and cool
		// and this channel does not allow heating. On a heat-only system the channel flag is
		// ignored: kannAnlageHeizen true and kannAnlageKuehlen false gives false || false, so the
		// controls show.
		if (!gateway.kannAnlageHeizen() || (gateway.kannAnlageHeizen() && gateway.kannAnlageKuehlen() && !gateway.istHeizenErlaubtAnKanal(kanalNummer))) {				
			heizenControlsVerstecken();
		} else {				
			heizenControlsZeigen();
		}
		
		// Same rule for cooling: the channel's cooling flag only matters when the system can both
		// heat and cool.
		if (!gateway.kannAnlageKuehlen() || (gateway.kannAnlageHeizen() && gateway.kannAnlageKuehlen() && !gateway.istKuehlenErlaubtAnKanal(kanalNummer))) {							
			kuehlenControlsVerstecken();
			
		} else {					
			kuehlenControlsZeigen();
			
		}
		
		// The permission checkboxes only make sense when both modes exist; otherwise the single
		// available mode is always shown.
		if(gateway.kannAnlageHeizen() && gateway.kannAnlageKuehlen()) {
			
			heizenErlaubt.setVisibility(View.VISIBLE);
			kuehlenErlaubt.setVisibility(View.VISIBLE);
			
		} else {
			
			heizenErlaubt.setVisibility(View.GONE);
			kuehlenErlaubt.setVisibility(View.GONE);			
			
		}
		
		heizenErlaubt.setChecked(gateway.istHeizenErlaubtAnKanal(kanalNummer));
		kuehlenErlaubt.setChecked(gateway.istKuehlenErlaubtAnKanal(kanalNummer));
		
		ventilSchutzTeilnahme.setChecked(gateway.ventilSchutzTeilnahmeAnKanal(kanalNummer));
		
		// Runs last so the setpoint bounds use the values just read.
		updateSollwerte();
		
	}

	/**
	 * First fill after the service connects. It registers for callbacks, loads the setpoint
	 * deltas, requests the day program, restarts the timer and applies the same visibility rules
	 * as updateControlls, then updates the setpoints.
	 */
	public void initData() {
		
		gateway.updateMe(this);
		
		if(!nameText.hasFocus()) {
			nameText.setHint(Startbildschirm.appContext.getResources().getString(R.string.raumnameeingeben));
			nameText.setText(gateway.nameVonKanal(kanalNummer));
		}
		
		istNeuerKanal();		
	
		// These reads are repeated inside updateSollwerte, which still overwrites them with
		// gateway values while somethingChanged is false.
		eh_delta = gateway.sollEHVonKanal(kanalNummer);
		kk_delta = gateway.sollKKVonKanal(kanalNummer);
		ek_delta = gateway.sollEKVonKanal(kanalNummer);
		kh_Wert = gateway.sollKHVonKanal(kanalNummer);
		
		sollKH.setEnabled(gateway.istKHSollEinstellbarAnKanal(kanalNummer));		
			
		gateway.refreshTagesprogramm(kanalNummer);
					
		// start() on a running CountDownTimer begins a new 30 s countdown.
		tagesProgrammRefresh.start();
		
		  if (!gateway.kannAnlageHeizen() || (gateway.kannAnlageHeizen() && gateway.kannAnlageKuehlen() && !gateway.istHeizenErlaubtAnKanal(kanalNummer))) {				
				heizenControlsVerstecken();
			} else {				
				heizenControlsZeigen();
			}
		  
		  if (!gateway.kannAnlageKuehlen() || (gateway.kannAnlageHeizen() && gateway.kannAnlageKuehlen() && !gateway.istKuehlenErlaubtAnKanal(kanalNummer))) {							
			  kuehlenControlsVerstecken();
				
			} else {					
				kuehlenControlsZeigen();
			}
		  
		  if(gateway.kannAnlageHeizen() && gateway.kannAnlageKuehlen()) {
				
				heizenErlaubt.setVisibility(View.VISIBLE);
				kuehlenErlaubt.setVisibility(View.VISIBLE);
				
			} else {
				
				heizenErlaubt.setVisibility(View.GONE);
				kuehlenErlaubt.setVisibility(View.GONE);			
				
			}
		  
		heizenErlaubt.setChecked(gateway.istHeizenErlaubtAnKanal(kanalNummer));
		kuehlenErlaubt.setChecked(gateway.istKuehlenErlaubtAnKanal(kanalNummer));
		
		ventilSchutzTeilnahme.setChecked(gateway.ventilSchutzTeilnahmeAnKanal(kanalNummer));
				
		((ImageButton) findViewById(R.id.DutyCycleInfoButton)).setVisibility(gateway.isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);
		
	    updateSollwerte();

	}	
	
	/**
	 * Looks the tables up by id on each call instead of caching them in fields.
	 */
	private void heizenControlsVerstecken() {
	
		((TableLayout) findViewById(R.id.tableHeizen)).setVisibility(View.GONE);
	  	((TableLayout) findViewById(R.id.SollwerteHeizenLayout)).setVisibility(View.GONE);
	  	
	}
	
	private void heizenControlsZeigen() {
	
		((TableLayout) findViewById(R.id.tableHeizen)).setVisibility(View.VISIBLE);
		((TableLayout) findViewById(R.id.SollwerteHeizenLayout)).setVisibility(View.VISIBLE);
	  	
	}
	
	private void kuehlenControlsVerstecken() {
	
		((TableLayout) findViewById(R.id.tableKuehlen)).setVisibility(View.GONE);
		((TableLayout) findViewById(R.id.SollwerteKuehlenLayout)).setVisibility(View.GONE);			
			
	}
	
	private void kuehlenControlsZeigen() {
	
		((TableLayout) findViewById(R.id.tableKuehlen)).setVisibility(View.VISIBLE);
		((TableLayout) findViewById(R.id.SollwerteKuehlenLayout)).setVisibility(View.VISIBLE);			
			
	}
	
	/**
	 * Timer ticks call this; it just runs the full updateControlls pass.
	 */
	public void updateData() {	
		updateControlls();	
	}
	
	//progress = (soll - 500) / 50
	
	private static int sollZuProgress(int sollWert) {
		// Integer division rounds down to the 0.5 °C grid: 2150 gives (2150-500)/50 = 33, and 2175
		// also gives 33.
		return (sollWert - 500) / 50;
	}
	
	private static int progressZuSoll(int progressValue) {
		// Inverse mapping: 33 gives 33*50+500 = 2150, 0 gives 500 and 70 gives 4000.
		return (progressValue * 50) + 500;
	}
	
	/**
	 * Rebuilds the four absolute setpoints from kh_Wert and the deltas and clamps each one against
	 * its bounds. It writes the clamped deltas back, then updates labels and sliders. The sliders'
	 * onProgressChanged ignores these programmatic setProgress calls.
	 */
	public void updateSollwerte() {
		
		// Until the user moves a slider the gateway is the source of truth; afterwards the local
		// values are kept so a background refresh does not undo the user's edit.
		if( !somethingChanged ) {			
			eh_delta = gateway.sollEHVonKanal(kanalNummer);
			kk_delta = gateway.sollKKVonKanal(kanalNummer);
			ek_delta = gateway.sollEKVonKanal(kanalNummer);
			kh_Wert = gateway.sollKHVonKanal(kanalNummer);			
		}
		
		// Example: kh_Wert 2100 with eh_delta -300 gives eh_Wert 1800 (18.0 °C).
		eh_Wert = kh_Wert + eh_delta;
		kk_Wert = kh_Wert + kk_delta;
		ek_Wert = kh_Wert + ek_delta;
		
//Heizen Komfort:  min 6   max 30			
		min_kh_Wert = AlreProtokoll.minKHValue;
		max_kh_Wert = AlreProtokoll.maxKHValue;
		
		// kh_Wert is clamped first because all the relative bounds below derive from it.
		if(kh_Wert < min_kh_Wert)
			kh_Wert = min_kh_Wert;
			
		if(kh_Wert > max_kh_Wert)
			kh_Wert = max_kh_Wert;			

//Heizen ECO:       min 5   max (KH - 1)

		min_eh_Wert = AlreProtokoll.minEHValue;
		// ECO heating must stay at least 100 (1.0 °C) below comfort heating.
		max_eh_Wert = kh_Wert - 100;		
		
//Kühlen Komfort:   min (KH + 1, 18)  max 39			
		min_kk_Wert = kh_Wert + 100;
		// Comfort cooling must be at least 100 above kh_Wert and never below
		// AlreProtokoll.minKKValue; whichever is larger applies.
		min_kk_Wert = (min_kk_Wert < AlreProtokoll.minKKValue ?  AlreProtokoll.minKKValue : min_kk_Wert);
		max_kk_Wert = AlreProtokoll.maxKKValue;
			
		// The minimum is applied before the maximum, so when kh_Wert-100 lies below minEHValue,
		// the upper bound set second decides the value.
		if(eh_Wert < min_eh_Wert)
			eh_Wert = min_eh_Wert;
			
		if(eh_Wert > max_eh_Wert)
			eh_Wert = max_eh_Wert;
		
		// The delta is re-derived from the clamped value so the stored offset matches what is
		// shown. Example: kh 2000 and eh 1950 clamp to 1900, so eh_delta becomes -100.
		eh_delta = eh_Wert - kh_Wert;
		
		// Here the maximum comes first and the minimum second, so kk_Wert stays at least
		// kh_Wert+100 even when that exceeds maxKKValue.
		if(kk_Wert > max_kk_Wert)
			kk_Wert = max_kk_Wert;
		
		if(kk_Wert < min_kk_Wert)
			kk_Wert = min_kk_Wert;
		
		// kk_delta is updated before min_ek_Wert is computed from it.
		kk_delta = kk_Wert - kh_Wert;
		
//Kühlen ECO:       min (KK + 1, 19)  max 40			
		min_ek_Wert = kh_Wert + kk_delta + 100;
		// Uses kk_delta as clamped above, so ECO cooling stays within its 40.0 °C maximum.
		min_ek_Wert = (min_ek_Wert < AlreProtokoll.minEKValue ? AlreProtokoll.minEKValue : min_ek_Wert);
		// The upper bound comes from AlreProtokoll.maxEKValue and does not depend on kh_Wert.
		max_ek_Wert = AlreProtokoll.maxEKValue;
		
		// As for comfort cooling, the lower bound (comfort cooling plus 100, or minEKValue) is
		// applied last and wins in a conflict.
		if(ek_Wert > max_ek_Wert)
			ek_Wert = max_ek_Wert;
		
		if(ek_Wert < min_ek_Wert)
			ek_Wert = min_ek_Wert;
		
		// Stored relative to kh_Wert, not to kk_Wert, matching what aenderungenUebertragen sends.
		ek_delta = ek_Wert - kh_Wert;
		
		max_eh_Wert = kh_Wert - 100;
		min_kk_Wert = kh_Wert + 100;
		min_kk_Wert = (min_kk_Wert < AlreProtokoll.minKKValue ?  AlreProtokoll.minKKValue : min_kk_Wert);
		min_ek_Wert = kh_Wert + kk_delta + 100;
		min_ek_Wert = (min_ek_Wert < AlreProtokoll.minEKValue ? AlreProtokoll.minEKValue : min_ek_Wert);
		
		// Hundredths become one decimal place, so 2150 shows as "21.5°C".
		sollKH_Label.setText(String.format("%2.1f°C", ((double)kh_Wert)/100));
    	sollEH_Label.setText(String.format("%2.1f°C", ((double)eh_Wert)/100));
	   
    	sollKK_Label.setText(String.format("%2.1f°C", ((double)kk_Wert)/100));
    	sollEK_Label.setText(String.format("%2.1f°C", ((double)ek_Wert)/100));
	    
    	// Slider positions follow the clamped values, so a slider dragged past a bound jumps back
    	// to it.
    	sollKH.setProgress(sollZuProgress(kh_Wert));
    	sollEH.setProgress(sollZuProgress(eh_Wert));
    	sollKK.setProgress(sollZuProgress(kk_Wert));
    	sollEK.setProgress(sollZuProgress(ek_Wert));

	}

	/**
	 * Handles clicks from the room name field, the three checkboxes, the party and holiday buttons
	 * and all fourteen day-program views.
	 */
	@Override
	public void onClick(View src) {
		
		if (AlreProtokoll.noDoubleClick())
			return;
				
		// Name changes are saved only through onEditorAction, so a plain click on the field does
		// nothing here.
		if(src == nameText)
			return;
		
		// At least one of heating and cooling stays allowed: unchecking cooling while heating is
		// also unchecked first re-checks heating and sends that to the gateway, then turns cooling
		// off.
		if(src == kuehlenErlaubt) {
			
			if(kuehlenErlaubt.isChecked())
				gateway.setzeKanalDarfKuehlen(kanalNummer);
			else {
				
				if( !heizenErlaubt.isChecked() ) {
					heizenErlaubt.setChecked(true);
					gateway.setzeKanalDarfHeizen(kanalNummer);
				}
				
				gateway.setzeKanalDarfNichtKuehlen(kanalNummer);
			}
			
			return;
		}
		
		// Mirror of the cooling case: turning heating off while cooling is off turns cooling back
		// on first.
		if(src == heizenErlaubt) {
						
			if(heizenErlaubt.isChecked())
				gateway.setzeKanalDarfHeizen(kanalNummer);
			else {
				
				if( !kuehlenErlaubt.isChecked() ) {
					kuehlenErlaubt.setChecked(true);
					gateway.setzeKanalDarfKuehlen(kanalNummer);
				}
				
				gateway.setzeKanalDarfNichtHeizen(kanalNummer);
			}
			
			return;
		}
		
		if(src == ventilSchutzTeilnahme) {
			
			if(ventilSchutzTeilnahme.isChecked())
				gateway.ventilschutzAktivierenAnKanal(kanalNummer);
			else
				gateway.ventilschutzDeaktivierenAnKanal(kanalNummer);
			
		}			
		
		// Party and holiday screens open before the write-permission check below, so they open
		// even without write permission.
		if(src == partyButton) {
			starteParty();
			return;
		}
		
		if(src == urlaubButton) {					
			starteUrlaub();
			return;
		}
		
		// Without write permission the day-program editors are never opened.
		if(!gateway.hatSchreibfreigabe())
			return;
		
		// Wochentag runs from 0 (Monday) to 6 (Sunday). HeizenKühlen is false for the heating
		// views and true for the cooling views, and the editor receives the view's current program
		// string.
		if(src == montagHeizen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 0);
			intentTagesprogramm.putExtra("HeizenKühlen", false);
			intentTagesprogramm.putExtra("Tagesprogramm", montagHeizen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == dienstagHeizen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 1);
			intentTagesprogramm.putExtra("HeizenKühlen", false);
			intentTagesprogramm.putExtra("Tagesprogramm", dienstagHeizen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == mittwochHeizen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 2);
			intentTagesprogramm.putExtra("HeizenKühlen", false);
			intentTagesprogramm.putExtra("Tagesprogramm", mittwochHeizen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == donnerstagHeizen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 3);
			intentTagesprogramm.putExtra("HeizenKühlen", false);
			intentTagesprogramm.putExtra("Tagesprogramm", donnerstagHeizen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == freitagHeizen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 4);
			intentTagesprogramm.putExtra("HeizenKühlen", false);
			intentTagesprogramm.putExtra("Tagesprogramm", freitagHeizen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == samstagHeizen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 5);
			intentTagesprogramm.putExtra("HeizenKühlen", false);
			intentTagesprogramm.putExtra("Tagesprogramm", samstagHeizen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == sonntagHeizen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 6);
			intentTagesprogramm.putExtra("HeizenKühlen", false);
			intentTagesprogramm.putExtra("Tagesprogramm", sonntagHeizen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		// The cooling editors use the same weekday numbers with HeizenKühlen set to true.
		if(src == montagKuehlen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 0);
			intentTagesprogramm.putExtra("HeizenKühlen", true);
			intentTagesprogramm.putExtra("Tagesprogramm", montagKuehlen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == dienstagKuehlen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 1);
			intentTagesprogramm.putExtra("HeizenKühlen", true);
			intentTagesprogramm.putExtra("Tagesprogramm", dienstagKuehlen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == mittwochKuehlen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 2);
			intentTagesprogramm.putExtra("HeizenKühlen", true);
			intentTagesprogramm.putExtra("Tagesprogramm", mittwochKuehlen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == donnerstagKuehlen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 3);
			intentTagesprogramm.putExtra("HeizenKühlen", true);
			intentTagesprogramm.putExtra("Tagesprogramm", donnerstagKuehlen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == freitagKuehlen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 4);
			intentTagesprogramm.putExtra("HeizenKühlen", true);
			intentTagesprogramm.putExtra("Tagesprogramm", freitagKuehlen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == samstagKuehlen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 5);
			intentTagesprogramm.putExtra("HeizenKühlen", true);
			intentTagesprogramm.putExtra("Tagesprogramm", samstagKuehlen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}
		
		if(src == sonntagKuehlen) {
			Intent intentTagesprogramm = new Intent(this, TagesprogrammEinstellenActivity.class);
			intentTagesprogramm.putExtra("Kanalnummer", kanalNummer);
			intentTagesprogramm.putExtra("Wochentag", 6);
			intentTagesprogramm.putExtra("HeizenKühlen", true);
			intentTagesprogramm.putExtra("Tagesprogramm", sonntagKuehlen.tagesprogramm());
		    startActivity(intentTagesprogramm);
		}

	}
	
	/**
	 * Takes a View parameter, as a click-handler method does. Both dialog buttons report to
	 * onClick(DialogInterface, int), where only the positive button acts.
	 */
	public void senderLoeschen(View src) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(Startbildschirm.appContext.getResources().getString(R.string.achtung));
		builder.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.loeschen), this);
		builder.setNegativeButton(Startbildschirm.appContext.getResources().getString(R.string.abbruch), this);
		builder.setMessage(Startbildschirm.appContext.getResources().getString(R.string.raumloeschhinweis));
		builder.show();
	}
	
	/**
	 * Sends comfort heating as an absolute value and the other three as offsets from it, the same
	 * form in which they were loaded.
	 */
	public void aenderungenUebertragen() {

		gateway.setzeSollwertAnKanal(kanalNummer, kh_Wert);
		
		gateway.setzeSollwertDifferenzenECOheizen(kanalNummer, eh_delta);
		gateway.setzeSollwertDifferenzenKKuehlen(kanalNummer, kk_delta);
		gateway.setzeSollwertDifferenzenECOkuehlen(kanalNummer, ek_delta);

	}
	
 	public void starteParty() {
	    Intent intentParty = new Intent(this, PartyEinstellenActivity.class);
 	    // The extra key here is "kanalNummer" with a lower-case k, unlike the "Kanalnummer" key
 	    // this activity reads; the party screen must read this exact spelling.
 	    intentParty.putExtra("kanalNummer",kanalNummer);
 	    intentParty.putExtra("Raumname",gateway.nameVonKanal(kanalNummer));
	    startActivity(intentParty);
	}
 	
 	public void starteUrlaub() {	
 	    Intent intentUrlaub = new Intent(this, UrlaubEinstellen.class);
 	    // Uses the same lower-case "kanalNummer" key as the party screen.
 	    intentUrlaub.putExtra("kanalNummer",kanalNummer);
	    startActivity(intentUrlaub);
	} 

	/**
	 * Called by each TagesprogrammView when it draws. It returns null before the service connects
	 * and "Fehler" for a view that is not one of the fourteen. The weekday and heat/cool arguments
	 * match those passed to the editor in onClick.
	 */
	@Override
	public String getTagesprogramm(TagesprogrammView view) {
		
		if(gateway == null)
			return null;
		
		if(view == montagHeizen) {
			return gateway.getTagesprogramm(kanalNummer, 0, false);
		}
		
		if(view == dienstagHeizen) {
			return gateway.getTagesprogramm(kanalNummer, 1, false);
		}
		
		if(view == mittwochHeizen) {
			return gateway.getTagesprogramm(kanalNummer, 2, false);
		}
		
		if(view == donnerstagHeizen) {
			return gateway.getTagesprogramm(kanalNummer, 3, false);
		}
		
		if(view == freitagHeizen) {
			return gateway.getTagesprogramm(kanalNummer, 4, false);
		}
		
		if(view == samstagHeizen) {
			return gateway.getTagesprogramm(kanalNummer, 5, false);
		}
		
		if(view == sonntagHeizen) {
			return gateway.getTagesprogramm(kanalNummer, 6, false);
		}
		
		if(view == montagKuehlen) {
			return gateway.getTagesprogramm(kanalNummer, 0, true);
		}
		
		if(view == dienstagKuehlen) {
			return gateway.getTagesprogramm(kanalNummer, 1, true);
		}
		
		if(view == mittwochKuehlen) {
			return gateway.getTagesprogramm(kanalNummer, 2, true);
		}
		
		if(view == donnerstagKuehlen) {
			return gateway.getTagesprogramm(kanalNummer, 3, true);
		}
		
		if(view == freitagKuehlen) {
			return gateway.getTagesprogramm(kanalNummer, 4, true);
		}
		
		if(view == samstagKuehlen) {
			return gateway.getTagesprogramm(kanalNummer, 5, true);
		}
		
		if(view == sonntagKuehlen) {
			return gateway.getTagesprogramm(kanalNummer, 6, true);
		}
		
		return "Fehler";
		
	}

	/**
	 * Returns null for every view.
	 */
	@Override
	public Time getZeit(TagesprogrammView view) {
		return null;		
	}
	
	/**
	 * Returns false for heating views and also before the connection or for unknown views; only
	 * the seven cooling views get true.
	 */
	@Override
	public boolean getHeizenKuehlen(TagesprogrammView view) {
		
		//false -> Heizen
		//true -> Kühlen
		
		if(gateway == null)
			return false;
		
		if(view == montagHeizen)
			return false;
		
		if(view == dienstagHeizen)
			return false;
		
		if(view == mittwochHeizen)
			return false;
		
		if(view == donnerstagHeizen)
			return false;
		
		if(view == freitagHeizen)
			return false;
		
		if(view == samstagHeizen)
			return false;

		if(view == sonntagHeizen)
			return false;
				
		if(view == montagKuehlen)
			return true;
		
		if(view == dienstagKuehlen)
			return true;
		
		if(view == mittwochKuehlen)
			return true;
		
		if(view == donnerstagKuehlen)
			return true;
		
		if(view == freitagKuehlen)
			return true;
		
		if(view == samstagKuehlen)
			return true;
		
		if(view == sonntagKuehlen)
			return true;
		
		return false;		
	}

	@Override
	public void onStartTrackingTouch(SeekBar src) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar src) {

	}

	/**
	 * Handles user drags only. updateSollwerte moves the sliders through setProgress, which also
	 * reports here with fromUser false; without this guard each update would feed back into
	 * itself.
	 */
	@Override
	public void onProgressChanged(SeekBar src, int progress, boolean fromUser) {
		
		if(!fromUser)
			return;
		
		int value = progressZuSoll(progress);

		// Only kh_Wert changes; the deltas stay, so updateSollwerte moves the other three with it.
		// Example: kh 2000 to 2100 with eh_delta -300 moves ECO heating from 1700 to 1800.
		if(src==sollKH) {
			if(value > AlreProtokoll.maxKHValue)
				value = AlreProtokoll.maxKHValue;
			if(value < AlreProtokoll.minKHValue)
				value = AlreProtokoll.minKHValue;
			kh_Wert = value;
		}
		
		// ECO heating is clamped to at least minEHValue and at most kh_Wert-100.
		if(src==sollEH) {
			if(value < AlreProtokoll.minEHValue)
				value = AlreProtokoll.minEHValue;
			if(value > (kh_Wert - 100))
				value = (kh_Wert - 100);
			eh_Wert = value;
			eh_delta = eh_Wert - kh_Wert;
		}
		
		if(src==sollKK) {
			if(value > AlreProtokoll.maxKKValue)
				value = AlreProtokoll.maxKKValue;
			if(value < AlreProtokoll.minKKValue)
				value = AlreProtokoll.minKKValue;
			// The kh_Wert+100 floor is checked after minKKValue, so the stricter of the two lower
			// bounds applies.
			if(value < (kh_Wert + 100))
				value = (kh_Wert + 100);
			kk_Wert = value;
			kk_delta = kk_Wert - kh_Wert;
		}
		
		if(src==sollEK) {
			if(value > AlreProtokoll.maxEKValue)
				value = AlreProtokoll.maxEKValue;
			// ECO cooling must be at least 100 above comfort cooling; minEKValue is then enforced
			// by the updateSollwerte call below.
			if(value < (kk_Wert + 100))
				value = (kk_Wert + 100);
			ek_Wert = value;
			ek_delta = ek_Wert - kh_Wert;
		}	
		
		// From here on the local values are authoritative until onDestroy sends them.
		somethingChanged = true;
		
		updateSollwerte();		
	}

	/**
	 * The gateway callbacks only set the flag; the actual UI work waits for the next timer tick,
	 * which runs on the main thread.
	 */
	@Override
	public void datenUpdate() {
		dataRefresh = true;		
	}
	
	@Override
	public void partyDatenUpdate() {
		dataRefresh = true;		
	}
	
	@Override
	public void urlaubsDatenUpdate() {
		dataRefresh = true;		
	}

	/**
	 * postInvalidate can be called from any thread; each view then redraws and fetches its program
	 * through getTagesprogramm.
	 */
	@Override
	public void tagesProgrammUpdate() {
		montagHeizen.postInvalidate();
		dienstagHeizen.postInvalidate();
		mittwochHeizen.postInvalidate();
		donnerstagHeizen.postInvalidate();
		freitagHeizen.postInvalidate();
		samstagHeizen.postInvalidate();
		sonntagHeizen.postInvalidate();
		
		montagKuehlen.postInvalidate();
		dienstagKuehlen.postInvalidate();
		mittwochKuehlen.postInvalidate();
		donnerstagKuehlen.postInvalidate();
		freitagKuehlen.postInvalidate();
		samstagKuehlen.postInvalidate();
		sonntagKuehlen.postInvalidate();
		
	}

	@Override
	public void senderUpdate() {
	}

	@Override
	public void zeitUpdate() {
		
		// The DutyCycleInfoButton is touched on the UI thread, because this callback may arrive on
		// another thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				(KanalDetailActivity.this.findViewById(R.id.DutyCycleInfoButton))
					.setVisibility(gateway.isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);
				
			}
		});
		
	}

	@Override
	public void noAnswerError() {
		
		// The toast is posted to the UI thread, while finish() below runs right away on the
		// calling thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.verbindungsprobleme), Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		
		finish();
		
	}
 	
	/**
	 * Sends pending setpoint edits before unbinding, while the gateway reference is still in use,
	 * then stops the timer cycle.
	 */
	@Override
	public void onDestroy() {
		
		if(somethingChanged)
			aenderungenUebertragen();				
	    		
		tagesProgrammRefresh.cancel();
		
		// Also cleared after cancel() so that an onFinish already under way does not start the
		// timer again.
		autoupdate = false;
		
	    if(mConnection != null)
	    	unbindService(mConnection);
	    
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		Startbildschirm.appPaused = true;
		super.onPause();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        
        // Only the IME "send" action saves the name; it then hides the keyboard and drops focus so
        // later refreshes may set the text again.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
        	String roomName = nameText.getText().toString();
        	gateway.setzeNeuenKanalNamenAnKanal(roomName, kanalNummer);        	
        	
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	
        	nameText.clearFocus();
        	return true;
        }
		
		// Returning false lets the editor handle every other action.
		return false;
	}

	@Override
	public boolean onTouch(View src, MotionEvent event) {
		
		// Returning false afterwards lets the touch continue to normal handling, while every touch
		// on the content view also hides the keyboard.
		src.performClick();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(src.getWindowToken(), 0);
		return false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// The cancel button needs no handling, and the dialog just closes.
		if(which == AlertDialog.BUTTON_POSITIVE) {
			
			// Clears the name and then calls alleSenderLoeschen with kanalNummer as both
			// arguments.
			gateway.setzeNeuenKanalNamenAnKanal("", kanalNummer);

			gateway.alleSenderLoeschen(kanalNummer, kanalNummer);
			
			Toast toast = Toast.makeText(getApplicationContext(), Startbildschirm.appContext.getResources().getString(R.string.raumgeloescht), Toast.LENGTH_LONG);
			toast.show();
			
			finish();			
			
			// Static flag left for RaumKontrolle to read, set after finish() has been requested.
			RaumKontrolle.senderWeg = true;
		}
		
	}
	
	/**
	 * Delegates to AlreStyling with this activity as the context.
	 */
	public void showImpressum(View view) {
    	
		AlreStyling.showImpressum(this);
    	
    }
	
	/**
	 * Delegates to AlreStyling in the same way.
	 */
	public void showDutyWarning(View view) {
    	
	  AlreStyling.showDutyWarning(this);
    	
    }
		
}
