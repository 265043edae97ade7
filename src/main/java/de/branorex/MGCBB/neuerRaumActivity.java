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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen for renaming the channel passed as the "Kanalnummer" extra. It binds to DemoService in
 * demo mode, otherwise GatewayService, and shows that channel's name.
 */
public class neuerRaumActivity extends Activity implements TextView.OnEditorActionListener, View.OnTouchListener, GatewayService.GatewayServiceUpdate {
	
	private EditText raumName;
    private int neuerKanalnummer;

	private datenZugriff gateway;
	private boolean autoUpdate = false;
	private boolean wait5secForData = false;
	private boolean initWait = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			datenZugriff.getDatenZugriff myBinder = (datenZugriff.getDatenZugriff) binder;
			gateway = myBinder.getService();
			// Register for callbacks before initData starts the refresh timer.
			gateway.updateMe(neuerRaumActivity.this);
			initData();
        }

		public void onServiceDisconnected(ComponentName className) {
			Log.d("ServiceConnection", "onServiceDisconnected");
		}
	};

  // Macht alle 100ms was, und wenn der Timer einmal abgelaufen ist (alle 5 sekunden) startet er wieder von vorne
  CountDownTimer timer = new CountDownTimer(5000, 100) {
    public void onTick(long millisUntilFinished) {
      // make something every 100 miliseconds
      updateViews();
    }
    // The timer restarts itself only while autoUpdate is set. After a name is sent, initWait
    // becomes wait5secForData for one more full round. So updateViews leaves the field alone for
    // about 5 to 10 seconds.
    public void onFinish() {
      if (autoUpdate) {
        updateViews();
        // Nach einer Namensänderung noch einen weiteren Durchlauf auf neue Daten warten
        if (initWait)
        {
          wait5secForData = true;
          initWait = false;
        }
        else
          wait5secForData = false;
        timer.start();
      }
    }
  };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_neuraum);

        // die richtige Klasse rausfinden. Wenn wir uns im demoMode befinden, wird eine andere Klasse verwendet
        Class service;
        if (AlreStyling.getDemoMode())
            service = DemoService.class;
        else
            service = GatewayService.class;
		bindService(new Intent(this, service), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void initData() {
        Intent intent = getIntent();
        // wenn die Kanalnummer nicht gefunden wurde, mit 0 initialisieren
        neuerKanalnummer = intent.getIntExtra("Kanalnummer", 0 );
		raumName = (EditText) findViewById(R.id.neuerRaumName);
		raumName.clearFocus();
		raumName.setSelected(false);
		raumName.setOnEditorActionListener(this);
		getWindow().findViewById(R.id.neuerRaumLayout).setOnTouchListener(this);
		updateViews();
		// onResume can start the timer too. The flag keeps a second start() from restarting the
		// countdown.
		if (!autoUpdate)
		{
			autoUpdate=true;
			timer.start();
		}
	}
	
	/**
	 * Called every 100 ms by the timer. Every guard must pass before the stored name overwrites
	 * the field.
	 */
	public void updateViews() {
		// Der Timer kann schon laufen, bevor der Service verbunden ist
		if (raumName == null || gateway == null)
			return;

		// Den Namen nicht überschreiben, solange er bearbeitet wird
		if (raumName.isFocused())
			return;

		// Nach einer Namensänderung auf die neuen Daten warten
		if (wait5secForData) {
			return;
		}

		// Ein neuer Name wurde gerade gesendet
		if (initWait)
			return;

      raumName.setText(gateway.nameVonKanal(neuerKanalnummer));
	}

	@Override
	public void onDestroy()
	{
		if (mConnection != null) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Startbildschirm.appPaused = true;
		// onResume starts the timer again.
		autoUpdate = false;
		timer.cancel();
		super.onPause();
	}

	@Override
	public void onResume() {
		Startbildschirm.appPaused = false;
		if (Startbildschirm.killSwitch)
			finish();

		if (!autoUpdate)
		{
			autoUpdate = true;
			timer.start();
		}

		// On the first resume the service is usually not yet bound, so gateway is null.
		// onServiceConnected then registers instead.
		if (mConnection != null && gateway != null) {
			gateway.updateMe(this);		// Updates wieder an diese Activity leiten
			gateway.checkNeedsRefresh();
		}
		super.onResume();
	}


	@Override
	public void datenUpdate() {
	}

	@Override
	public void urlaubsDatenUpdate() {
		
	}

	@Override
	public void partyDatenUpdate() {
		
	}
	
	@Override
	public void zeitUpdate() {

	}

	@Override
	public void tagesProgrammUpdate() {

	}


    @Override
    public void senderUpdate() {

    }

    public void noAnswerError(){
        // The Toast goes through runOnUiThread, so this callback also works when it arrives off
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.verbindungsprobleme),
                        Toast.LENGTH_SHORT).show();
            }
        });
        finish();
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND)
        {
            // Only the keyboard's Send action commits the name. Other actions return false and are
            // left to the default handling.
            gateway.setzeNeuenKanalNamenAnKanal(v.getText().toString(), neuerKanalnummer);

            // Set right after sending, so the timer doesn't put the old name back before the
            // gateway has the new one.
            initWait = true;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Tastatur ausblenden
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // Losing focus lets updateViews write the field again once the waits are over.
            raumName.clearFocus();
            return true;
        }
	    return false;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		 
		// Returning false leaves the event unconsumed, so the touched view still handles it.
		v.performClick();
		// Wenn auf etwas anderes als das Namensfeld geklickt wird,
		// verliert das Namensfeld den Focus

        if (v != raumName)
        {
            raumName.clearFocus();
        }


         // sag Android, dass es die Tastatur wieder ausblenden soll
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		 
		return false;
	}
	
	public void geraetehinzufuegen(View v) {
    // Does nothing in demo mode. Otherwise it opens SenderStatus for the same channel and closes
    // this screen.
    if (AlreStyling.getDemoMode())
    return;
		Intent neuerRaumShowIntent = new Intent(this, SenderStatus.class);
    neuerRaumShowIntent.putExtra("Kanalnummer", neuerKanalnummer);
		startActivity(neuerRaumShowIntent);
		finish();
	}

  public void sendMessage(View v) {

  }

	public void showImpressum(View V){
		AlreStyling.showImpressum(this);
	}


}
