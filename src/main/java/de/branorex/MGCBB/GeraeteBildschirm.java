/*
 * Device screen that shows the gateway's channels in a LeistenQuickView and forwards taps to the
 * room screens. onCreate binds either the real GatewayService or DemoService, depending on the
 * "Demomodus" extra. The bound service feeds the view and reports changes back through
 * GatewayServiceUpdate. A 6 s countdown drives a refresh loop: refresh updates the view and starts
 * the timer, and onFinish calls refresh again while autoUpdate is set. onPause breaks the loop and
 * onResume starts it again. Connection errors show a toast and close the screen.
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
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class GeraeteBildschirm extends Activity implements LeistenQuickView.LeistenQuickViewClick, GatewayService.GatewayServiceUpdate {

	LeistenQuickView leistenQuickView;
	
	/**
	 * Null until the binding completes and again after the service disconnects.
	 */
	private datenZugriff myGateway;
	private boolean autoUpdate = false;
	private CountDownTimer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geraete_bildschirm);
		
		// Without an intent, or without the extra, the screen runs in demo mode.
		if(this.getIntent() != null) AlreStyling.setDemoMode(this.getIntent().getBooleanExtra("Demomodus", true));
		else AlreStyling.setDemoMode(true);
		
		Class<?> serviceClass = GatewayService.class;
		
		if(AlreStyling.getDemoMode()) { 
			serviceClass = DemoService.class; 
			AlreProtokoll.demo = true;
		}
		
		// Service starten
		Intent bindingIntent = new Intent(this, serviceClass);
		// BIND_AUTO_CREATE starts the service if it is not already running; the binding itself
		// finishes asynchronously in mConnection.
		bindService(bindingIntent, mConnection, 
				Context.BIND_AUTO_CREATE);
		
		//LeistenView
		leistenQuickView = (LeistenQuickView) findViewById(R.id.leistenQuickView1);
		leistenQuickView.setClickListener(this);
		
		// Only onFinish matters: the loop repeats every 6 s as long as autoUpdate stays true.
		timer = new CountDownTimer(6000, 2000) {			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				if(autoUpdate) refresh();
			}
		};
	}
	
	@Override
	public void onResume()
	{
		Startbildschirm.appPaused = false;

    	if( Startbildschirm.killSwitch ) {
			finish();
		}

		super.onResume();
		// On the first resume this starts the refresh loop; later resumes restart it after onPause
		// has stopped it.
		if(!autoUpdate) refresh();
		
		// On the first resume myGateway is still null because binding is asynchronous, and
		// onServiceConnected does the registration instead.
		if(mConnection != null && myGateway != null) {
			//nochmal neu anmelden für Updates
			myGateway.updateMe(this);

			//Updates vom Gateway holen
			myGateway.checkNeedsRefresh();
		}
	}

	@Override
	public void onDestroy() {
		autoUpdate = false;
		if (mConnection != null) unbindService(mConnection);
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		Startbildschirm.appPaused  = true;
		autoUpdate = false;
		// onResume starts a new chain through refresh(); a running countdown would add a second one.
		timer.cancel();
		super.onPause();
	}
	
	public void refresh() {
		autoUpdate = true;
		leistenQuickView.update();
		timer.start();
	}
	
	//interface LeistenQuickView.LeistenQuickViewClick
	@Override
	public void zentralClicked() {
		Intent bildschirm = new Intent(this, ZentralActivity.class);
		startActivity(bildschirm);
	}
	
	@Override
	public void kanalClicked(int kanalnummer, datenZugriff myGateway) {
		// -1 asks for a new room. It opens neuerRaumActivity with the first free slot from the
		// bound gateway, or does nothing when that slot is negative.
		if(kanalnummer == -1) {
			Intent bildschirm = new Intent(this, neuerRaumActivity.class);
			
			int noch_platz = this.myGateway.ersterFreierRaum();
			if(noch_platz < 0) return;
			
			bildschirm.putExtra("Kanalnummer", noch_platz);
			startActivity(bildschirm);
		}
		else {
			Intent bildschirm = new Intent(this, RaumKontrolle.class);
			bildschirm.putExtra("Kanalnummer", kanalnummer);
			startActivity(bildschirm);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The bound service must return a datenZugriff.getDatenZugriff binder, or this cast
			// fails.
			datenZugriff.getDatenZugriff datenBinder = ( datenZugriff.getDatenZugriff ) binder;
	        myGateway = datenBinder.getService();
	        leistenQuickView.setDataSource(myGateway);
	        
	        myGateway.updateMe(GeraeteBildschirm.this);
	        ImageButton b = (ImageButton)findViewById(R.id.DutyCycleInfoButton);
	        
	        // The duty cycle info button is visible only while the gateway reports a duty cycle
	        // block; zeitUpdate keeps it current.
	        b.setVisibility(myGateway.isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.d("ServiceConnection","onServiceDisconnected");
			myGateway = null;
		}
	};

	@Override
	public void zeitUpdate() {
		// Service callbacks can come from another thread, so the view change is posted to the UI
		// thread.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ImageButton b = (ImageButton)findViewById(R.id.DutyCycleInfoButton);
		        b.setVisibility(myGateway.isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
	
	@Override
	public void noAnswerError() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
                        getString(R.string.verbindungsprobleme), Toast.LENGTH_SHORT).show();
			}
		});
		// finish is called right away; the posted toast is shown through the application context.
		finish();
	}
		
	@Override
	public void connectionLost() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
                        getString(R.string.verbindungsprobleme), Toast.LENGTH_SHORT).show();
			}
		});
		finish();
	}

	@Override
	public void datenUpdate() {
	}

	@Override
	public void senderUpdate() {
	}
	
    public void showImpressum(@SuppressWarnings("unused") View view) {
            AlreStyling.showImpressum(this);
    }

    @Override
	public void partyDatenUpdate() {
	}

    @Override
	public void tagesProgrammUpdate() {
	}

    @Override
	public void urlaubsDatenUpdate() {
	}

	public void showDutyWarning(@SuppressWarnings("unused") View view) {
		AlreStyling.showDutyWarning(this);
	}
}
