/*
 * Screen that controls one channel through a LeistenView. onCreate binds to either the demo
 * service or the gateway service, depending on AlreStyling's demo mode. When the binding arrives,
 * the service becomes the view's data source, the view jumps to the display index of the
 * "Kanalnummer" extra, and the duty-cycle info button is shown or hidden. Callbacks from the view
 * either open detail or status screens with the same extra key, or close this activity. Static
 * flags on Startbildschirm and senderWeg are checked on each resume.
 */
package de.branorex.MGCBB;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class RaumKontrolle extends Activity implements LeistenView.LeistenViewActions {

    /**
     * Static, so it is shared by all instances; onResume reads it, closes the screen when it is
     * set and clears it again.
     */
    static protected boolean senderWeg = false;

    private LeistenView meineLeistenView;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            datenZugriff.getDatenZugriff binder = (datenZugriff.getDatenZugriff) service;
            meineLeistenView.setDataSource(binder.getService());
            // A missing extra falls back to channel 0, which the service maps to a display index.
            int ind = binder.getService().kanalNummerZuAnzeigeIndex(getIntent().getIntExtra("Kanalnummer", 0));
            meineLeistenView.setCurrentItem(ind);
            ImageButton ib = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
            // Sets the initial visibility from the service; later changes arrive through
            // dutyCycleBlock.
            ib.setVisibility(binder.getService().isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("ServiceConnection", "onServiceDisconnected");
        }
    };

    @Override
    public void onResume() {
        Startbildschirm.appPaused = false;
        // finish only schedules closing, so the rest of onResume, including the refresh, still
        // runs.
        if (Startbildschirm.killSwitch) {
            finish();
        }

        super.onResume();
        // Sender wurde entfernt: Ansicht schließen
        if (senderWeg) {
            finish();
            senderWeg = false;
        }

        // Runs on every resume, also before the service is connected, because binding is
        // asynchronous.
        meineLeistenView.refreshCurrent();
    }

    @Override
    public void onPause() {
        // The shared flag lets other code tell that this screen is no longer in the foreground.
        Startbildschirm.appPaused = true;
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_raum_kontrolle);

        meineLeistenView = (LeistenView) findViewById(R.id.leistenView1);
        // The delegate is set before binding, so the view's callbacks reach this activity.
        meineLeistenView.setDelegate(this);

        Class serviceToBind = GatewayService.class;
        if (AlreStyling.getDemoMode()) {
            serviceToBind = DemoService.class;
        }
        Intent serviceIntent = new Intent(this, serviceToBind);
        // BIND_AUTO_CREATE starts the service if needed; the data source is set only later, in
        // onServiceConnected.
        bindService(serviceIntent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void backPressed() {
        finish();
    }


    @Override
    public void kanalDetailsPressed(int kanalNummer) {
        Intent I = new Intent(RaumKontrolle.this, KanalDetailActivity.class);
        // Uses the same key that onServiceConnected reads, so the child screen can locate its
        // channel the same way.
        I.putExtra("Kanalnummer", kanalNummer);
        startActivity(I);
    }

    @Override
    public void senderStatusPressed(int kanalNummer) {
        Intent I = new Intent(RaumKontrolle.this, SenderStatus.class);
        I.putExtra("Kanalnummer", kanalNummer);
        startActivity(I);
    }

    /**
     * Shows a toast on the UI thread and closes the activity
     */
    @Override
    public void connectionLost() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.verbindungsprobleme), Toast.LENGTH_SHORT).show();
            }
        });

        // finish runs directly on the calling thread; only the toast is posted to the UI thread.
        finish();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mConnection != null) {
            unbindService(mConnection);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showImpressum(View v) {
        AlreStyling.showImpressum(this);
    }

    public void showDutyWarning(View v) {
        AlreStyling.showDutyWarning(this);
    }


    @Override
    public void dutyCycleBlock(boolean dutyBlock) {
        runOnUiThread(new Runnable() {
            public void run() {
                ImageButton ib = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
                // The lambda-free inner class reads dutyBlock, which works because the parameter
                // is effectively final.
                ib.setVisibility(dutyBlock ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
}
