package de.branorex.MGCBB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Every handler and initData dereference gateway, which stays null until onServiceConnected runs.
 * Startbildschirm.appContext must already be set for the string lookups.
 */
public class SystemEinstellungen extends Activity implements DialogInterface.OnClickListener, GatewayService.GatewayServiceUpdate{

	private TextView appID;
	private RadioButton nurHeizen;
	private RadioButton nurKuehlen;
	private RadioButton heizenUndKuehlen;
	private RadioGroup hkAuswahl;
	private LinearLayout resetLayout;
	private DialogInterface.OnClickListener anlagenWarningListener;
	private datenZugriff gateway;
    private CheckBox ecoAusIgnore;
    private TextView firmware;
    private TextView artNr;
    private TextView appversionData;
    private TextView dutyCycleData;
    private Button schreibenAnfordern;

    //Service-Anbindung aufbauen
    private ServiceConnection mConnection = new ServiceConnection(){
        // The binder is cast to datenZugriff.getDatenZugriff, so GatewayService and DemoService
        // must both hand out that type. initData may only run after gateway is assigned here.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            //Verbindungsaufbau abgeschlossen
            //Jetzt das Gateway holen
            datenZugriff.getDatenZugriff zugriff =
                    (datenZugriff.getDatenZugriff)arg1;
            //das datenZugriff Objekt jetzt verwenden
            gateway = zugriff.getService();
            //Daten-Update Events an uns umleiten
            gateway.updateMe(SystemEinstellungen.this);
            //Daten einbringen
            initData();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0){
            Log.d("ServiceConnection","onServiceDisconnected");
        }
    };

    /**
     * Rebuilds every control from the gateway state. It runs again on each zeitUpdate, so it has
     * to give the same result on repeated calls and must run on the UI thread.
     */
    public void initData(){
        //Daten einbringen
        if(gateway.kannAnlageHeizen() == true && gateway.kannAnlageKuehlen() == true){
            //Anlage kann Heizen und Kuehlen
            heizenUndKuehlen.setChecked(true);
            nurHeizen.setChecked(false);
            nurKuehlen.setChecked(false);
        }
        else{
        // The case where both are true is handled above, so at most one of these branches applies.
        // If the gateway reports neither, the radio buttons keep their current state.
        if(gateway.kannAnlageHeizen() == true){
            //Anlage kann NUR Heizen
            heizenUndKuehlen.setChecked(false);
            nurKuehlen.setChecked(false);
            nurHeizen.setChecked(true);
        }
        if(gateway.kannAnlageKuehlen() == true){
            //Anlage kann NUR Kuehlen
            heizenUndKuehlen.setChecked(false);
            nurHeizen.setChecked(false);
            nurKuehlen.setChecked(true);
        }
        }
        if( gateway.hatSchreibfreigabe() == true || GatewayInterface.portalWirdBenutzt == true){
            //Button nicht anzeigen
            //Anzeigen nur, wenn keine Schreibfreigabe vorhanden und kein Portal benutzt wird
            schreibenAnfordern.setVisibility(View.GONE);
            schreibenAnfordern.setText(Startbildschirm.appContext.getResources().getString(R.string.schreibrecht));
        }
        else{
            //Schreibfreigabe anfordern anbieten
            schreibenAnfordern.setVisibility(View.VISIBLE);
            schreibenAnfordern.setText(Startbildschirm.appContext.getResources().getString(R.string.noschreibrecht));
        }
        //Button nur aktiv, wenn keine Freigabe vorhanden
        schreibenAnfordern.setEnabled(!gateway.hatSchreibfreigabe());
        if(gateway.hatSchreibfreigabe() == false || GatewayInterface.portalWirdBenutzt == true){
            //Layout nicht anzeigen. Man darf ja das Geraet nicht zuruecksetzen, welches
            //man nicht veraendern darf
            resetLayout.setVisibility(View.GONE);
        }
        else{
            resetLayout.setVisibility(View.VISIBLE);
        }

        //Firmwareversion
        firmware.setText(gateway.getFirmware());
        //Hardwareversion
        artNr.setText(gateway.getArtikelnummer());

        //Duty Cycle zeigen
        dutyCycleData.setText(String.format("%2.1fs",((float)gateway.getDutyCycle()/1000)));

        //update der Radio Gruppe anstossen
        hkAuswahl.invalidate();

        //ECO und Ausgang ignorieren
        ecoAusIgnore.setChecked(gateway.ignoriertHardware());

        //Einstellungen ohne Schreibrecht sperren. Wenn das Portal benutzt wird,
        //koennen die Einstellungen nicht veraendert werden.
        heizenUndKuehlen.setEnabled((gateway.hatSchreibfreigabe() == true) && (GatewayInterface.portalWirdBenutzt == false));
        nurKuehlen.setEnabled((gateway.hatSchreibfreigabe() == true) && (GatewayInterface.portalWirdBenutzt == false));
        nurHeizen.setEnabled((gateway.hatSchreibfreigabe() == true) && (GatewayInterface.portalWirdBenutzt == false));
        ecoAusIgnore.setEnabled((gateway.hatSchreibfreigabe() == true) && (GatewayInterface.portalWirdBenutzt == false));

        //ggf. Duty Warning zeigen
        ImageButton dutyWarn = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
        // INVISIBLE instead of GONE keeps the button's space, so the layout does not shift when
        // the warning appears.
        dutyWarn.setVisibility((gateway.isDutyCycleBlock() == true)? View.VISIBLE:View.INVISIBLE);
    }

    /**
     * appPaused is a static flag shared with other screens and is true while this screen is
     * paused.
     */
    public void onPause(){
        Startbildschirm.appPaused = true;
        super.onPause();
    }

    /**
     * updateMe points the update events back at this screen. gateway is still null if binding has
     * not finished, and in that case onServiceConnected does the loading instead.
     */
    public void onResume(){
        //Flag entfernen
        Startbildschirm.appPaused = false;
        if(Startbildschirm.killSwitch){
            //bei gesetztem killSwitch gleich wieder aussteigen
            finish();
        }
        //nochmal nachladen... eventuell Update behandeln.
        if(mConnection != null) {
            if(gateway != null) {
                gateway.updateMe(this);
                gateway.checkNeedsRefresh();
            }
        }
        // finish() does not stop this method, so super.onResume() must still be reached.
        super.onResume();
    }

    //Warnbox vor Aenderung der Anlagenkonfiguration zeigen
	public void anlagenChangeWarning(){
		// When this dialog opens, the radio button is already checked. OK writes whichever button
		// is checked now, and Abbruch restores the selection from the gateway. Both buttons share
		// anlagenWarningListener.
		AlertDialog.Builder changeAnlage=new AlertDialog.Builder(this);
		//Titel aus R
		changeAnlage.setTitle(Startbildschirm.appContext.getResources().getString(R.string.achtung));
		//Buttons. R holen, Bezeichner anpassen
		changeAnlage.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.OK), anlagenWarningListener);
		changeAnlage.setNegativeButton(Startbildschirm.appContext.getResources().getString(R.string.abbruch), anlagenWarningListener);
		//Text aus der R Datei ziehen
		changeAnlage.setMessage(Startbildschirm.appContext.getResources().getString(R.string.AnlagenConfigWarn));
		// Back or a tap outside would close it without writing or restoring the selection.
		changeAnlage.setCancelable(false);
		//erstellen
		changeAnlage.show();
	}
	/**
	 * These are layout click handlers. The RadioGroup has already changed the selection when they
	 * run, and anlagenWarningListener reads it afterwards.
	 */
	public void setNurHeizen(View view){
		anlagenChangeWarning();
	}
	public void setNurKuehlen(View view){
		anlagenChangeWarning();
	}
	public void setHeizenKuehlen(View view){
		anlagenChangeWarning();
	}
	/**
	 * This activity is the listener for both buttons, and onClick acts only on the positive one.
	 * After a confirmed reset killSwitch is set, so Startbildschirm and this screen finish as soon
	 * as they resume.
	 */
	public void werksresetEinleiten(View view){
		//Baut eine Werksreset-Dialog auf
		AlertDialog.Builder werksresetfenster=new AlertDialog.Builder(this);
		//Titel aus R
		werksresetfenster.setTitle(Startbildschirm.appContext.getResources().getString(R.string.achtung));
		//Buttons. R holen, Bezeichner anpassen
		werksresetfenster.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.werksresetButton), this);
		werksresetfenster.setNegativeButton(Startbildschirm.appContext.getResources().getString(R.string.abbruch), this);
		//Text aus der R Datei ziehen
		werksresetfenster.setMessage(Startbildschirm.appContext.getResources().getString(R.string.werksresetgewaehlt));
		//erstellen
		werksresetfenster.show();
	}
    /**
     * The click has already toggled the box, so isChecked() gives the new state.
     */
    public void ignoreEcoCheckBoxClicked(View view){
        CheckBox ecoHardware = (CheckBox)view;
        if(ecoHardware.isChecked()){
            gateway.ignoriereECOundAusHardware();
        }
        else{
            gateway.beachteECOundAusHardware();
        }
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_einstellungen);
        //RadioButtons und Gruppe
		nurHeizen=(RadioButton)findViewById(R.id.systemNurHeizenRadio);
		nurKuehlen=(RadioButton)findViewById(R.id.systemNurKuehlenRadio);
		heizenUndKuehlen=(RadioButton)findViewById(R.id.systemHeizenKuehlenRadio);
		hkAuswahl=(RadioGroup)findViewById(R.id.anlagenEinstellungGroup);
        //das CheckBox Objekt fuer die Hardwaresperren
        ecoAusIgnore = (CheckBox)findViewById(R.id.ignoreECOcheckBox);
        //TextViews fuer die Daten
        appID = (TextView)findViewById(R.id.AppID);
        appID.setText(AlreProtokoll.getMyAdress());
        firmware = (TextView)findViewById(R.id.firmwareVersionNummer);
        artNr = (TextView)findViewById(R.id.hardwareVersionNummer);
        appversionData = (TextView)findViewById(R.id.appversionData);
        appversionData.setText(AlreProtokoll.getAppVersion()+
                "("+AlreProtokoll.getAppDate()+")");
        dutyCycleData = (TextView)findViewById(R.id.DutyCycleData);
		schreibenAnfordern = (Button)findViewById(R.id.SystemSchreibfreigabeButton);
        //Listener fuer die Anlagenwarnung
		anlagenWarningListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					//Diese Aenderung akzeptieren. Daten updaten
					if(nurHeizen.isChecked() == true){
						gateway.setzeAnlageKannNurHeizen();
					}
					if(nurKuehlen.isChecked() == true){
						gateway.setzeAnlageKannNurKuehlen();
					}
					if(heizenUndKuehlen.isChecked() == true){
						gateway.setzeAnlageKannHeizenKuehlen();
					}
				}
				// This restores the selection from the gateway using the same rules as initData,
				// so the radio buttons match the stored configuration again.
				if(which == DialogInterface.BUTTON_NEGATIVE){
					//Abbruch gewaehlt. Zurueck zum Anfang
					if(gateway.kannAnlageHeizen() == true && gateway.kannAnlageKuehlen() == true){
						//Anlage kann Heizen und Kuehlen
						heizenUndKuehlen.setChecked(true);
						nurHeizen.setChecked(false);
						nurKuehlen.setChecked(false);
					}
					else{
						if(gateway.kannAnlageHeizen() == true){
							//Anlage kann NUR Heizen
							heizenUndKuehlen.setChecked(false);
							nurKuehlen.setChecked(false);
							nurHeizen.setChecked(true);
						}
						if(gateway.kannAnlageKuehlen() == true){
							//Anlage kann NUR Kuehlen
							heizenUndKuehlen.setChecked(false);
							nurHeizen.setChecked(false);
							nurKuehlen.setChecked(true);
						}
					}
				}
			}
		};
		resetLayout = (LinearLayout)findViewById(R.id.WerksresetLayout);

        //Intent ueber den Service-Aufruf ermitteln
        Class serviceClass = GatewayService.class;
        // In demo mode DemoService is bound instead of GatewayService.
        if(AlreStyling.getDemoMode() == true){
            serviceClass = DemoService.class;
        }
        //Service binden und bei Bedarf erzeugen
        bindService(new Intent(this,serviceClass),mConnection,Context.BIND_AUTO_CREATE);

    }
    //Wenn die Activity endet
    public void onDestroy(){
        //Service aushaengen
        if(mConnection!=null) {
            // This unbind pairs with the bindService in onCreate. Without it the connection would
            // outlive the activity.
            unbindService(mConnection);
        }
        super.onDestroy();
    }
	
	//Werksreseteinstellungen der Gateways vornehmen
	public void onClick(DialogInterface dialog, int which){
		//Beim positiven Button wird die Aktion ausgefuehrt,
		//beim negativen brechen wir ab
		if(which == DialogInterface.BUTTON_POSITIVE){
			//Werkseinstellungen am Gateway setzen
			gateway.werkseintellungen();
			//Verbindung ist nicht mehr gueltig
			Startbildschirm.killSwitch = true;
			//Activity beenden
			finish();
		}
	}

    /**
     * Schreibfreigabe auf dem Geraet anfordern
     */
    public void schreibfreigabeClicked(View view){
        //wird ueber das Gateway abgearbeitet
        gateway.schreibfreigabeAnfragen();
        //Meldung
        Toast toast=Toast.makeText(getApplicationContext(), Startbildschirm.appContext.getResources().getString(R.string.bestaetigungstaste), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * These callbacks are empty; this screen reacts only to zeitUpdate and noAnswerError.
     */
    @Override
    public void datenUpdate() {

    }

    /**
     * Views may only be touched on the UI thread, so initData is posted there in case this
     * callback comes from another thread.
     */
    @Override
    public void zeitUpdate() {
        //display aktualisieren
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        });
    }

    @Override
    public void senderUpdate() {

    }

    /**
     * The toast uses the application context, so it can still show after finish() closes this
     * screen.
     */
    @Override
    public void noAnswerError() {

        //Problem - keine Antwort von der Station
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast t=Toast.makeText(getApplicationContext(), getString(R.string.verbindungsprobleme),Toast.LENGTH_SHORT);
                t.show();
            }
        });
        //raus aus der activity
        finish();
    }

    @Override
    public void urlaubsDatenUpdate() {

    }

    @Override
    public void tagesProgrammUpdate() {

    }

    @Override
    public void partyDatenUpdate() {

    }

    public void showImpressum(View view){
        AlreStyling.showImpressum(this);
    }
    public void showDutyWarning(View view){
        AlreStyling.showDutyWarning(this);
    }
}
