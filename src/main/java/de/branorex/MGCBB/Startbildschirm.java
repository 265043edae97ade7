/*
 * Start screen that resets the shared static flags when created and starts a gateway search on
 * creation and on every resume. Its buttons open the device search, a help screen in demo mode, or
 * a toast with version and imprint. Other activities read the static fields as app-wide state; for
 * example, a factory reset sets killSwitch so that activities finish on resume.
 */
package de.branorex.MGCBB;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class Startbildschirm extends Activity {

	/**
	 * Cleared only in onCreate here, so once set it stays set until this activity is recreated.
	 */
	public static boolean killSwitch;
	/**
	 * Other screens load string resources through this context.
	 */
	public static Context appContext;
	public static boolean connectionLost = false;
	public static boolean appPaused = false;
	public static boolean showCredentialsCleared = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startbildschirm);
		killSwitch = false;
		appContext = this;
		appPaused = false;
		//Einmaliger Suchzyklus
		GatewayInterface.FindGateways();
	}

	//Hilfe zeigen
	public void zeigeHilfe(View view){
		//Aufruf immer im Demo-Modus
		Intent hilfe=new Intent(this,GeraeteBildschirm.class);
		hilfe.putExtra("Demomodus", true);
		//Bildschirm anzeigen
		startActivity(hilfe);
	}

	@Override
	protected void onResume(){
		// finish() does not return early, so super.onResume and the gateway search still run.
		if(killSwitch){
			//bei gesetztem killSwitch gleich wieder aussteigen
			finish();
		}
		super.onResume();
		//Suchzyklus bei jeder Rueckkehr erneut starten
		GatewayInterface.FindGateways();
	}

	public void zeigeInfo(View view){
		// Builds the version, then the date in parentheses, then a blank line, then the imprint
		// text.
		String infoString = AlreProtokoll.getAppVersion()+
				"("+AlreProtokoll.getAppDate()+")\n\n"+
				AlreStyling.impressumsText;
		Toast toast=Toast.makeText(getApplicationContext(), infoString, Toast.LENGTH_LONG);
		toast.show();
	}

    /**
     * Wechsel in die Such-Activity
     * @param view
     */
    public void findDevices(View view){
        Intent intent = new Intent(this, FindeGeraete.class);
        startActivity(intent);
    }

}
