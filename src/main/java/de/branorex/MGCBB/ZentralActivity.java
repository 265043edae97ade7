/*
 * Central settings screen for the gateway. onCreate binds either the gateway service or, in demo
 * mode, the demo service. Once connected, onServiceConnected keeps the datenZugriff handle,
 * registers this activity for callbacks and runs initData, which wires the controls and starts a
 * repeating 5 s countdown. Each 100 ms tick moves the displayed clock forward from a stored
 * device-to-gateway offset and refreshes the controls through updateViews. Clicks send commands to
 * the gateway. After an AUS or ECO click, that checkbox stays locked until the end of the
 * countdown cycle.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class ZentralActivity extends Activity implements GatewayService.GatewayServiceUpdate, View.OnClickListener, TextView.OnEditorActionListener, View.OnTouchListener{
	/**
	 * Null until onServiceConnected assigns it; initData and the click handlers dereference it
	 * without checking.
	 */
	private datenZugriff gateway;
	/**
	 * Set when the matching checkbox is clicked and cleared in onFinish; while set, updateViews
	 * leaves that checkbox's checked and enabled state untouched.
	 */
	private boolean ausLock = false, ecoLock = false;
	private Button anlernKnopf;
	private Button Uhrzeit;
	private Button Urlaub;
	private Button Party;
	private CheckBox zentralAus;
	private CheckBox zentralECO;
	private EditText knotenName;
	private LinearLayout geraeteVerwaltung;
	private TextView zeitLabel;
	private RadioGroup manuellHK;
	private RadioButton manuellHeizen;
	private RadioButton manuellKuehlen;
	/**
	 * Gateway clock as last read; between reads, each tick overwrites it with device time minus
	 * holdtime.
	 */
	private Time localtime=null;
	/**
	 * Device time minus gateway time in ms. Example: if the device reads 10:00:05 while the
	 * gateway reads 10:00:00, holdtime is 5000, so a later device time of 10:00:07 is shown as
	 * 10:00:02. Zero means no offset has been taken yet.
	 */
	private long holdtime;
	/**
	 * When true, the next tick with a known localtime recomputes holdtime instead of redrawing,
	 * then clears this flag.
	 */
	private boolean holdtimebool=false;
	private boolean ignoreNextGerateStatus=false;
	/**
	 * True while a countdown cycle is meant to run; initData and onResume check it so the timer is
	 * started only once.
	 */
	private boolean autoUpdate=false;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder b) {
			// The bound service's binder must implement datenZugriff.getDatenZugriff, otherwise
			// this cast throws.
			datenZugriff.getDatenZugriff s = (datenZugriff.getDatenZugriff)b;
			gateway = s.getService();
			// Registers for callbacks before initData, so zeitUpdate and noAnswerError reach this
			// activity.
			gateway.updateMe(ZentralActivity.this);
			initData();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d("ServiceConnection", "onServiceDisconnected");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zentral);
		manuellHK = (RadioGroup) findViewById(R.id.zentralManuelleAuswahlHK);
		Class<?> theClass = GatewayService.class;
		// Demo mode binds the demo service instead; both are reached through the same datenZugriff
		// interface.
		if (AlreStyling.getDemoMode() == true){theClass = DemoService.class;}
		Intent intent = new Intent(this, theClass);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Makes the first tick measure the clock offset.
		if(AlreProtokoll.nvragain==true){holdtimebool=true;}
	}

	/**
	 * Must run after gateway is set, because every step reads from it; views are looked up here
	 * rather than in onCreate.
	 */
	public void initData(){		
		ImageButton infoButton = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
		// The duty-cycle info button is visible only while the gateway reports a duty-cycle block.
		infoButton.setVisibility(gateway.isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);
		gateway.partyUrlaubDatenHolen();
		Uhrzeit=(Button) findViewById(R.id.zeitubernehmenButton);
		Urlaub=(Button) findViewById(R.id.zentralUrlaubButton);
		Party=(Button) findViewById(R.id.zentralPartyButton);
		knotenName = (EditText) findViewById(R.id.changeName);
		knotenName.clearFocus();
		knotenName.setSelected(false);
		zentralAus = (CheckBox) findViewById(R.id.ZentralAUSSelect);
		zentralECO = (CheckBox) findViewById(R.id.ZentralECOSelect);
		anlernKnopf = (Button) findViewById(R.id.zentralAnlernen);
		manuellHeizen = (RadioButton) findViewById(R.id.manuellHeizen);
		manuellKuehlen = (RadioButton) findViewById(R.id.manuellKuehlen);
		manuellHeizen.setOnClickListener(this);
		manuellKuehlen.setOnClickListener(this);
		geraeteVerwaltung = (LinearLayout) findViewById(R.id.zentralAnAbLernenLayout);
		setAnlagenAnzeige();
		zentralAus.setChecked(gateway.istZentralAus());
		zentralECO.setChecked(gateway.istZentralECO());
		// A checkbox whose state is driven by a hardware contact cannot be toggled here.
		zentralAus.setEnabled(!gateway.istZentralAusKontakt());
		zentralECO.setEnabled(!gateway.istZentralECOKontakt());
		knotenName.setText(gateway.nameVonKanal(0));
		knotenName.setOnEditorActionListener(this);
		Uhrzeit.setOnClickListener(this);
		// In portal mode, device management, time transfer and the manual heat/cool choice are
		// hidden.
		if (GatewayInterface.portalWirdBenutzt == true) 
		{ 
			geraeteVerwaltung.setVisibility(View.GONE);
			Uhrzeit.setVisibility(View.GONE);
			manuellHK.setVisibility(View.GONE);
		}
		Urlaub.setOnClickListener(this);
		Party.setOnClickListener(this);
		zentralAus.setOnClickListener(this);
		zentralECO.setOnClickListener(this);
		// Touches on the content root clear the name field's focus and hide the keyboard (see
		// onTouch).
		getWindow().findViewById(android.R.id.content).setOnTouchListener(this);
		zeitLabel = (TextView) findViewById(R.id.Uhrzeitanzeige);
		localtime=gateway.getZeit();
		updateViews();
		if(autoUpdate==false)
		{
			autoUpdate=true;
			timer.start();
		}		
	}

	/**
	 * Opens system settings for channel 0; the View parameter gives it the click-handler
	 * signature.
	 */
	public void systemEinstellungenStarten(View v){
		Intent intent = new Intent(this, SystemEinstellungen.class);
		intent.putExtra("kanalNummer", 0);
		startActivity(intent);
	}

	/**
	 * The heat/cool group starts hidden and is shown only outside portal mode, when the system can
	 * both heat and cool and hardware dictates neither. The selected mode gets the comfort colour,
	 * the other the eco colour.
	 */
	public void setAnlagenAnzeige(){
		manuellHK.setVisibility(View.GONE);
		if(GatewayInterface.portalWirdBenutzt==true){return;}
		if(gateway.kannAnlageHeizen() && gateway.kannAnlageKuehlen() && gateway.gibtHardwareHeizenVor()==false && gateway.gibtHardwareKuehlenVor()==false)
		{
			manuellHK.setVisibility(View.VISIBLE);
			if (gateway.istManuellHeizenEingestellt() == true)
			{
				manuellHK.check(R.id.manuellHeizen);
				manuellHeizen.setBackgroundColor(AlreStyling.komfortHeizenColor);
			}
			else {manuellHeizen.setBackgroundColor(AlreStyling.ecoHeizenColor);}
			
			if (gateway.istManuellKuehlenEingestellt() == true)
			{
				manuellHK.check(R.id.manuellKuehlen);
				manuellKuehlen.setBackgroundColor(AlreStyling.komfortKuehlenColor);
       		}
			else {manuellKuehlen.setBackgroundColor(AlreStyling.ecoKuehlenColor);}
		} 
		// Enablement always follows write permission, even while the group is hidden.
		manuellHK.setEnabled(gateway.hatSchreibfreigabe());
		manuellKuehlen.setEnabled(gateway.hatSchreibfreigabe());
		manuellHeizen.setEnabled(gateway.hatSchreibfreigabe());
	}

	public void updateViews(){
		// The timer can tick before the service connection has delivered the gateway.
		if (gateway == null) return;
		// Without write permission, management and time transfer are hidden and name, holiday and
		// party are disabled regardless of portal mode.
		if (gateway.hatSchreibfreigabe() == false) 
		{
			geraeteVerwaltung.setVisibility(View.GONE);
			Uhrzeit.setVisibility(View.GONE);
			knotenName.setEnabled(false);
			Urlaub.setEnabled(false);
			Party.setEnabled(false);
		}
		else
		{
			if (GatewayInterface.portalWirdBenutzt == true) 
			{ 
				geraeteVerwaltung.setVisibility(View.GONE);
				Uhrzeit.setVisibility(View.GONE);
				knotenName.setEnabled(false);
			}
			else
			{
				geraeteVerwaltung.setVisibility(View.VISIBLE);
				Uhrzeit.setVisibility(View.VISIBLE);
				knotenName.setEnabled(true);
			}
			Urlaub.setEnabled(true);
			Party.setEnabled(true);
		}
		if (ausLock == false && gateway != null) {
			zentralAus.setChecked(gateway.istZentralAus());
			zentralAus.setEnabled(!gateway.istZentralAusKontakt() && gateway.hatSchreibfreigabe());
		}
		if (ecoLock == false && gateway != null) {
			zentralECO.setChecked(gateway.istZentralECO());
			zentralECO.setEnabled(!gateway.istZentralECOKontakt() && gateway.hatSchreibfreigabe());
		}
		if (localtime != null) {
			// Shown as day.month.year hour:minute:second; Time.month is zero-based, so month 0 is
			// printed as 01.
			String dateTimeString = String.format("%02d.%02d.%02d %02d:%02d:%02d", localtime.monthDay,localtime.month + 1,localtime.year, localtime.hour, localtime.minute,localtime.second);
			zeitLabel.setText(dateTimeString);
		} else {
			zeitLabel.setText(Startbildschirm.appContext.getResources().getString(R.string.zeitungueltig));
		}
		// Reapplies the heat/cool display on every refresh, so gateway changes show up within one
		// tick.
		setAnlagenAnzeige();
	}

	@Override
	public void onClick(View arg0) {
		// A click that AlreProtokoll treats as a double click is dropped before any command is
		// sent.
		if (AlreProtokoll.noDoubleClick())
		    return;
		// Sends the device clock to the gateway and asks for the time back. Setting holdtimebool
		// makes the next tick remeasure the offset instead of redrawing, so the "being
		// transmitted" text stays briefly.
		if (arg0 == Uhrzeit) {
			Time localzeit=new Time();
			localzeit.set(System.currentTimeMillis());
			gateway.zeitUebertragen(localzeit);
			zeitLabel.setText(Startbildschirm.appContext.getResources().getString(R.string.zeitwirduebertragen));
			holdtimebool=true;
			gateway.fetchTime();
		} else if (arg0 == zentralAus) {
			// The checkbox has already toggled when onClick runs, so its new state picks set or
			// reset.
			if (zentralAus.isChecked() == true) {
				gateway.setSoftwareAus();
			}
			if (zentralAus.isChecked() == false) {
				gateway.resetSoftwareAus();
			}
			// Restarting the countdown delays onFinish, which releases the lock, to a full 5 s
			// after the click; cancel does not call onFinish.
			timer.cancel();
			timer.start();
			ausLock = true;
			zentralAus.setEnabled(false);
		} else if (arg0 == zentralECO) {
			if (zentralECO.isChecked() == true) {
				gateway.setSoftwareECO();
			}
			if (zentralECO.isChecked() == false) {
				gateway.resetSoftwareECO();
			}
			timer.cancel();
			timer.start();
			ecoLock = true;
			zentralECO.setEnabled(false);
		} else if (arg0 == Party) {
			starteParty(arg0);
		} else if (arg0 == Urlaub) {
			starteUrlaub(arg0);
		} else if (arg0 == manuellHeizen) {
			gateway.setzeAnlageManuellHeizen();
		} else if (arg0 == manuellKuehlen) {
			gateway.setzeAnlageManuellKuehlen();
		} else {
			// Any other view that reports a click here only gets a toast.
			Toast.makeText(getApplicationContext(),"Funktion noch in der Entwicklung", Toast.LENGTH_LONG).show();
		}
	}

	public void starteParty(View arg0) {
		Intent intent = new Intent(this, PartyEinstellenActivity.class);
		intent.putExtra("kanalNummer", 0);
		startActivity(intent);
	}

	public void starteUrlaub(View arg0) {
		Intent intent = new Intent(this, UrlaubEinstellen.class);
		intent.putExtra("kanalNummer", 0);
		startActivity(intent);
	}

	/**
	 * 5000 ms cycle with 100 ms ticks, about 50 ticks per cycle; onFinish restarts it while
	 * autoUpdate is true.
	 */
	CountDownTimer timer = new CountDownTimer(5000, 100) {

		@Override
		public void onTick(long arg0) {
			// While holdtimebool is set and localtime is still null, ticks skip updateViews, so
			// only onFinish refreshes the views.
			if (holdtimebool==true)
			{
				if (localtime != null)
				{
					// toMillis(true) ignores the Time's DST flag when converting the gateway time.
					holdtime = Calendar.getInstance().getTimeInMillis()-localtime.toMillis(true); 
					holdtimebool=false;
				}
			}
			else
			{
				if (localtime != null && holdtime != 0)
				{
					// Advances the shown clock by the device's elapsed time; normalize recomputes
					// the derived fields after set.
					localtime.set(Calendar.getInstance().getTimeInMillis()-holdtime);
					localtime.normalize(true);
				}
				updateViews();
			}
		}

		@Override
		public void onFinish() {
			// Takes a fresh gateway time each cycle; unless holdtimebool is set, the next tick
			// replaces it again with device time minus holdtime.
			if (gateway != null) localtime=gateway.getZeit();
			// onPause cancels the cycle and onResume restarts it. The locks are released at the
			// end of each cycle.
			if(autoUpdate==true)
			{
				updateViews();
				timer.start();
			}
			// Locks are released even when the cycle is not restarted.
			ausLock = false;
			ecoLock = false;
		}
	};

	@Override
	public void onDestroy() {
		// Stops ticks before unbinding from the service.
		timer.cancel();
		if (mConnection != null) {
			unbindService(mConnection);
		}
		holdtimebool=false;
		super.onDestroy();
		// Cleared after teardown, so a later onCreate does not force an offset remeasure.
		AlreProtokoll.nvragain=false;
	}
	
	@Override
	public void onPause() {
		Startbildschirm.appPaused = true;
		// The countdown stops here; onResume starts it again, so no second cycle runs beside it.
		autoUpdate=false;
		timer.cancel();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		Startbildschirm.appPaused = false;
		// finish() does not return early; the timer start and gateway refresh below still run.
		if (Startbildschirm.killSwitch == true) {
			finish();
		}
		if(autoUpdate==false)
		{
			autoUpdate=true;
			timer.start();
		}
		// Re-registers this activity for callbacks and lets the service decide whether its data
		// needs reloading.
		if (mConnection != null && gateway != null) {
			gateway.updateMe(this);
			gateway.checkNeedsRefresh();
		}
		super.onResume();
	}

    /**
     * The fields are set on the calling thread; only the view change is posted to the UI thread.
     * The next tick then remeasures the offset against the new time.
     */
    @Override
	public void zeitUpdate() {
		localtime=gateway.getZeit();
		holdtimebool=true;
		runOnUiThread(new Runnable() {
			public void run() {
				ImageButton infoButton = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
				infoButton.setVisibility(gateway.isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
	

	@Override
	public void datenUpdate() {
		//unnötig hier!
	}

	/**
	 * Shows a connection-problem toast on the UI thread, then closes the screen.
	 */
	@Override
	public void noAnswerError() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.verbindungsprobleme),
						Toast.LENGTH_SHORT).show();
			}
		});
		finish();
	}

	@Override
	public void senderUpdate() {
		//unnötig hier!
	}

    @Override
	 public void tagesProgrammUpdate() {
		//unnötig hier!
	}

	 @Override
	 public void urlaubsDatenUpdate() {
		  //unnötig hier!
	  }
	 
	 @Override
	 public void partyDatenUpdate() {
		  //unnötig hier!
	  }

	/**
	 * Only the Send action renames channel 0 and hides the keyboard; returning false for other
	 * actions leaves them to the default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			gateway.setzeNeuenKanalNamenAnKanal(v.getText().toString(), 0);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			knotenName.clearFocus();
			return true;
		}
		return false;
	}

	public void anlernenAnKanal0(View v) {
		Intent intent = new Intent(this, SenderStatus.class);
		// Passes channel 0 under the key Kanalnummer, while the other launches here use
		// kanalNummer.
		intent.putExtra("Kanalnummer", 0);
		startActivity(intent);
	}

	/**
	 * Returning false lets the touch continue to normal handling after focus is cleared and the
	 * keyboard is hidden.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		v.performClick();
		if (v != knotenName)
		{
			knotenName.clearFocus();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return false;
	}

    public void showImpressum(View v) {
        AlreStyling.showImpressum(this);
    }

    public void showDutyWarning(View v) {
        AlreStyling.showDutyWarning(this);
    }

}
