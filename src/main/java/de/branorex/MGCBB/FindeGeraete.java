/*
 * Screen for choosing a gateway: it lists gateways found on the network and through the portal,
 * plus addresses the user typed in and saved. Saved addresses live in SharedPreferences as one
 * newline-separated string; getSavedIP reloads that string into manuelleIPs, and saveIP and
 * deleteSavedIP rewrite it. A CountDownTimer rebuilds both tables every few seconds and starts a
 * new gateway search at the end of each cycle, while onPause stops it and onResume restarts it.
 * Tapping a found entry stores the chosen address or portal target in AlreProtokoll and opens
 * GeraeteBildschirm. For a local gateway without write permission, it first asks for that
 * permission in a dialog. Portal login callbacks arrive through GatewayInterface and are moved
 * onto the UI thread.
 */
package de.branorex.MGCBB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class FindeGeraete extends Activity implements 
							View.OnClickListener,
							TextView.OnEditorActionListener,
							View.OnTouchListener,
							GatewayInterface.portalLoginInterface,
							DialogInterface.OnClickListener{
	
	/**
	 * Rows for found gateways; onClick recognises a tapped button by this table being its
	 * grandparent.
	 */
	protected TableLayout ipAdressTable;
	protected EditText ipEdit;
	/**
	 * Rows for saved addresses; a tap on a button in this table deletes that row's address.
	 */
	protected TableLayout manualAdressTable;
	protected Button portalButton;
	
	protected SharedPreferences saveData;
	/**
	 * IPsave split at newlines, or null when nothing is saved; updateSavedTable draws exactly
	 * these entries.
	 */
	protected String[] manuelleIPs;
	/**
	 * Raw stored string, still holding the newlines; saveIP appends to it, so it must be loaded by
	 * getSavedIP first.
	 */
	protected String IPsave;

    /**
     * True while the refresh timer chain should keep running; onPause clears it, and onResume
     * restarts the chain only when it is false.
     */
    private boolean autoUpdate = false;
    private CountDownTimer timer;
    
    /**
     * These two flags let each portal error toast appear once per visible period; onPause and
     * onResume reset them.
     */
    private boolean noPortalShown = false;
    private boolean userErrorShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finde_geraete);
	
    	ipAdressTable = (TableLayout)this.findViewById(R.id.ipspinner);
    	ipEdit = (EditText)this.findViewById(R.id.AnmeldungNutzerName);
    	manualAdressTable = (TableLayout)this.findViewById(R.id.scrolli1);
    	portalButton = (Button) findViewById(R.id.PortalButton);

    	ipEdit.setHint("0.0.0.0");
    	ipEdit.setSelected(false);
    	ipEdit.setOnEditorActionListener(this);
    	
    	// Touches on the content root reach onTouch, which drops focus from the address field and
    	// hides the keyboard.
    	this.getWindow().findViewById(android.R.id.content).setOnTouchListener(this);
    	
    	// Registers this activity for the portalLoginInterface callbacks further down; onResume
    	// registers it again.
    	GatewayInterface.sendLoginInfoTo(this);
    	
    	autoUpdate();
        // getSavedIP must run before any saveIP call, because saveIP does nothing while saveData
        // is still null.
        getSavedIP();
		updateTables();
	}
	
//	auto update Stuff
	
	public void autoUpdate(){
	    autoUpdate = true;
		// Refreshes the tables every 5 s for 30 s. On finish it starts a new cycle while
		// autoUpdate is set, and it always triggers a new gateway search. onPause cancels it.
		timer = new CountDownTimer(AlreProtokoll.timeToFindGates, 5000) {
			
		     public void onTick(long millisUntilFinished) {
		    	 if (autoUpdate)
		    		 updateTables();
		     }

		     public void onFinish() {
		    	if (autoUpdate) autoUpdate();
		    	GatewayInterface.FindGateways();
		     }
		  }.start();
		  
		// The flag is consumed here, so the cleared-credentials notice shows only once.
		if(Startbildschirm.showCredentialsCleared) {
			Startbildschirm.showCredentialsCleared = false;
			invalidCredentials();
		}
	}

	private void updateTables() {
		updateFoundTable();
		updateSavedTable();
	};
	
	/**
	 * Found local gateways go first, inserted at positions 0..n-1, and portal gateways are
	 * appended after them. Each button shows the address, in black when write permission exists
	 * and in blue otherwise. It is disabled when the gateway is not reachable.
	 */
	private void updateFoundTable(){
		ipAdressTable.removeAllViews();
		
		TableLayout.LayoutParams tabLayParams = new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tabLayParams.setMargins(5, 0, 5, 5);
		
		String[] curIps = GatewayInterface.gefundeneIPAdressen();
		
		if(curIps.length > 0){
			
			for (int i=0;i<curIps.length;i++){
				// TableRow erzeugen 
				TableRow tRow = new TableRow(this);
				tRow.setPadding(5, 5, 5, 5);
				
                TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rowLayoutParams.weight = 1;
                rowLayoutParams.setMargins(5, 5, 5, 5);
                
                tRow.setBackgroundColor(AlreStyling.alreSensorik);

				String zeilenName = GatewayInterface.nameZuIP(curIps[i]);
                
                TextView nameView = new TextView(this);
                Button pushButton = new Button(this);
                
                if(zeilenName!=null){
                	nameView.setText(zeilenName);
                	// The tag is set only when a name is known.
                	tRow.setTag(zeilenName);
				}
                tRow.setBackgroundColor(AlreStyling.alreKlimatechnik);

                pushButton.setText(curIps[i]);
                pushButton.setTextColor(GatewayInterface.hatSchreibfreigabe(curIps[i]) ? Color.BLACK : Color.BLUE);
                pushButton.setOnClickListener(this);
                pushButton.setEnabled(GatewayInterface.istErreichbar(curIps[i]));
                
                
                tRow.addView(nameView, rowLayoutParams);
                tRow.addView(pushButton, rowLayoutParams);
                ipAdressTable.addView(tRow, i, tabLayParams);
			}
		}
		
		curIps = GatewayInterface.weitereGefundenePortalGates();
		
		if(curIps.length > 0){
			for (int i=0;i<curIps.length;i++){
				// TableRow erzeugen 
				TableRow tRow = new TableRow(this);
				tRow.setPadding(5, 5, 5, 5);
				
                TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rowLayoutParams.weight = 1;
                rowLayoutParams.setMargins(5, 5, 5, 5);
                
                tRow.setBackgroundColor(AlreStyling.alreSensorik);
                
                TextView nameView = new TextView(this);
                Button pushButton = new Button(this);
                
                nameView.setText(GatewayInterface.portalNameZuHardwareID(curIps[i]));
                // For portal rows the tag holds the hardware ID, which onClick reads back to look
                // up the address.
                tRow.setTag(curIps[i]);
               
                tRow.setBackgroundColor(AlreStyling.alreSonstiges);
                
                String minString = GatewayInterface.portalLetzteMeldungVonHardwareID(curIps[i]);
                
                // A value of "NaN" counts as 100 minutes. Anything above 10 shows as ">10"; for
                // example "3" shows as 3 minutes and "25" shows as ">10".
                int minutes = minString.equals("NaN") ? 100 : Integer.parseInt(minString);
                
        
                
                String min = Startbildschirm.appContext.getResources().getString(R.string.minuteAbk);
                String Portal =Startbildschirm.appContext.getResources().getString(R.string.Portal);
                
                // The label contains the Portal string, and onClick checks for that substring to
                // tell portal rows from local ones.
                pushButton.setText(minutes > 10 ? 
                		Portal + String.format(" (>%s %s.)", "10", min): 
                		Portal + String.format(" (%s %s.)",minString,min));
                pushButton.setOnClickListener(this);
                
                tRow.addView(nameView, rowLayoutParams);
                tRow.addView(pushButton, rowLayoutParams);
				
				ipAdressTable.addView(tRow, tabLayParams);
			}
		}
	}
	
	private void updateSavedTable(){
		manualAdressTable.removeAllViews();
		
		TableLayout.LayoutParams tabLayParams = new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tabLayParams.setMargins(5, 0, 5, 5);
		
	    // With no saved addresses the table stays empty, because removeAllViews already ran above.
	    if (manuelleIPs == null) return;
		
		if(manuelleIPs.length > 0){
			
			for (int i=0;i<manuelleIPs.length;i++){
				// TableRow erzeugen 
				TableRow tRow = new TableRow(this);
				tRow.setPadding(5, 5, 5, 5);
				
                TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rowLayoutParams.weight = 1;
                rowLayoutParams.setMargins(5, 5, 5, 5);
                
                tRow.setBackgroundColor(AlreStyling.alreSensorik);
                
                TextView nameView = new TextView(this);
                Button pushButton = new Button(this);
                
                nameView.setText(manuelleIPs[i]);
                // The tag holds the address itself; deleteSavedIP receives it when the row's X
                // button is tapped.
                tRow.setTag(manuelleIPs[i]);
               
                pushButton.setText("X");
                pushButton.setOnClickListener(this);
                
                tRow.addView(nameView, rowLayoutParams);
                tRow.addView(pushButton, rowLayoutParams);
				
				manualAdressTable.addView(tRow, i, tabLayParams);
			}
		}
	}
	
	/**
	 * Empty input and addresses already in manuelleIPs are ignored. Otherwise the new address is
	 * appended after a newline, for example "A" plus "B" is stored as "A\nB". manuelleIPs and
	 * IPsave stay unchanged, so callers reload them with getSavedIP afterwards.
	 */
	public void saveIP(String ip){
		if(ip.length() == 0) return;
		// is eintragt schon vorhanden ?
		boolean istNeu = true;
		if(manuelleIPs != null) for (int i=0;i<manuelleIPs.length;i++){
			if(manuelleIPs[i].equals(ip)) istNeu = false;
		}
		
		if(istNeu && saveData != null){
			if(IPsave != null && IPsave.length() != 0){
				String save = IPsave + "\n"+ip;
				saveData.edit().putString("Benutzerdaten.IpAdresse", save).commit();
			}
			else{
				saveData.edit().putString("Benutzerdaten.IpAdresse", ip).commit();
			}
		}
		
		updateFoundTable();
	}
	
	/**
	 * Loads the stored string and hands it to GatewayInterface.checkIPs, passing an empty string
	 * when nothing is stored. It then splits the string at newlines, so "A\nB" becomes ["A", "B"],
	 * and redraws the saved table.
	 */
	public void getSavedIP(){
   		saveData = getSharedPreferences("Benutzerdaten", Activity.MODE_PRIVATE);
   		
   		IPsave = saveData.getString("Benutzerdaten.IpAdresse", null);
   		GatewayInterface.checkIPs(IPsave != null ? IPsave : "");
   		
   		if(IPsave != null && IPsave.length() != 0) {
   			manuelleIPs = IPsave.split("\n", -1);
   		}
   		else{
   			manuelleIPs = null;
   		}
   		manualAdressTable.removeAllViews();
   		updateSavedTable();
	}
	
	public void onClick(View view) {
		// Each button sits in a TableRow inside one of the two tables, so the grandparent
		// identifies which table was tapped.
		if(view.getParent().getParent() == manualAdressTable){	
			
			//  Eintrag entfernen
			Log.d("FindeGeraete", "deleteRow");
			deleteSavedIP(((TableRow)view.getParent()).getTag().toString());
			
		} else if(view.getParent().getParent() == ipAdressTable){
			Button b = (Button)view;
			
			String Adresse = b.getText().toString();
			
			String sOK =Startbildschirm.appContext.getResources().getString(R.string.OK);
            String sDruck =Startbildschirm.appContext.getResources().getString(R.string.Tastendruck);
            
			if(Adresse.indexOf(
                    Startbildschirm.appContext.getResources().getString(
                    R.string.Portal)) != -1){
				GatewayInterface.portalWirdBenutzt = true; 
				// Portal rows store their hardware ID in the row tag, and that ID is turned into
				// the target address.
				AlreProtokoll.ipList = AlreProtokoll.getIPForHardwareID(((TableRow)view.getParent()).getTag().toString());
			} else {
				
				GatewayInterface.portalWirdBenutzt = false;
				AlreProtokoll.ipList = Adresse;
				// Without write permission the app requests it and shows a dialog. The method
				// returns here, and the dialog's OK button then opens the device screen through
				// onClick(DialogInterface, int).
				if(!GatewayInterface.hatSchreibfreigabe(Adresse)){
					GatewayInterface.schreibfreigabeAnfragen(Adresse);
					
					AlertDialog.Builder alertBox = new AlertDialog.Builder(this);

					alertBox.setTitle(AlreStyling.keineFreigabe);

					alertBox.setPositiveButton(sOK, this);

					alertBox.setMessage(sDruck);

					alertBox.show();
					
					return;
				}
			}
			
			Intent bildschirm = new Intent(this, GeraeteBildschirm.class);
			// GeraeteBildschirm falls back to demo mode when this extra is missing, so it must be
			// set to false explicitly here.
			bildschirm.putExtra("Demomodus", false);
			startActivity(bildschirm);
		}
	}
	
	public void EditClick(@SuppressWarnings("unused") View v) {
	}
	
	/**
	 * Rebuilds the list without every entry equal to ip, and trim removes the trailing newline,
	 * for example ["A", "B"] minus "A" gives "B\n", stored as "B". Removing the last entry stores
	 * an empty string, which getSavedIP then turns into a null list.
	 */
	public void deleteSavedIP(String ip) {
		if(saveData != null){
			if(manuelleIPs != null){
				String save = "";
				for (int i=0;i<manuelleIPs.length;i++){		

					if(!manuelleIPs[i].equals(ip)){
						save += manuelleIPs[i] + "\n";
					}
				}
				save = save.trim();
				manuelleIPs = save.split("\n", -1);
				saveData.edit().putString("Benutzerdaten.IpAdresse", save).commit();
				getSavedIP();
			}
		}
		
		
	}

    public void portal(View view) {
    	Intent portalAnmelden = new Intent(this, PortalAnmeldungActivity.class);
    	this.startActivity(portalAnmelden);
    }
    
    
//    Lifecycle
    
    @Override
 	public void onDestroy(){
    	super.onDestroy();
    }
    
    public void onPause(){
    	 	
    	// This flag is shared with the other screens through Startbildschirm and marks the app as
    	// being in the background.
    	Startbildschirm.appPaused = true;
    	
    	noPortalShown = false;
		userErrorShown = false;
        autoUpdate = false;
        // timer is never null here, because onCreate always starts it through autoUpdate.
        timer.cancel();
        
        super.onPause();
    }
    
    public void onResume() {

    	Startbildschirm.appPaused = false;
    	Startbildschirm.connectionLost = false;

    	noPortalShown = false;
		userErrorShown = false;
    	
    	// When the kill switch is set, the activity finishes, but the rest of onResume still runs.
    	if(Startbildschirm.killSwitch) {
			finish();
		}

		// Coming back to this screen resets the portal choice; a new tap sets it again.
		GatewayInterface.portalWirdBenutzt = false;
    	
    	GatewayInterface.sendLoginInfoTo(this);
    	
    	if(!autoUpdate) autoUpdate();
    	
    	super.onResume();
        
    }
    
//   Tastatur behandlung
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Send action is handled. An empty field still consumes the event but saves
        // nothing, and the reload through getSavedIP picks up the string that saveIP just wrote.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
        	if(ipEdit.getText().toString().equals("")) return true;
        	
        	saveIP(ipEdit.getText().toString());
    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	getSavedIP();
        	ipEdit.setText("");
        	ipEdit.clearFocus();
            return true;
        }
        return false;
    }
    
    /**
     * Returns false so the touch keeps being handled as usual after the keyboard is hidden.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	v.performClick();
    	if(v != ipEdit) ipEdit.clearFocus();
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return false;
    }
    

	/**
	 * May be called off the UI thread, so the toast is posted through runOnUiThread.
	 */
	public void loginError() {
		if(!userErrorShown) {
			userErrorShown = true;
			this.runOnUiThread(new Runnable() {

				public void run() {
					Toast.makeText(getApplicationContext(),
                                    Startbildschirm.appContext.getResources().getString(
                                    R.string.NutzerPWfalsch), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void noServerError() {
		if( !noPortalShown ) {
			noPortalShown = true;
			this.runOnUiThread(new Runnable() {

				public void run() {
					Toast.makeText(getApplicationContext(), 
                                    Startbildschirm.appContext.getResources().getString(
                                    R.string.derzeitkeinPortal), Toast.LENGTH_LONG).show();
				}
			});
		}
		
	}

	public void gatesFound() {
		
	}

	/**
	 * Handles the OK button of the missing-permission dialog, opening the device screen in
	 * non-demo mode.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			Intent bildschirm = new Intent(this, GeraeteBildschirm.class);
			bildschirm.putExtra("Demomodus", false);
			startActivity(bildschirm);
		}
	}
	
    public void showImpressum(@SuppressWarnings("unused") View view) {
        AlreStyling.showImpressum(this);
    }

	@Override
	public void portalSessionEnded() {
		Log.d("FindeGer\u00e4te", "Portal-Session abgelaufen");
		// Logs in again right away using the stored user data.
		GatewayInterface.portalLoginIfSavedUserData();
	}

	@Override
	public void otherError(String fehlerdetails) {
		
	}

	@Override
	public void accountLocked(final String benutzerName) {
		
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlreStyling.showAccountLocked(benutzerName, FindeGeraete.this);
				
			}
		});
		
	}

	@Override
	public void invalidCredentials() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlreStyling.showCredentialsCleared(FindeGeraete.this);
			}
		});
		
	}
	
}
