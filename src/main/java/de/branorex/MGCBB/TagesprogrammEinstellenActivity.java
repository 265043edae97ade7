/*
 * Lets the user edit the day program of one channel and choose the weekdays it applies to, then
 * sends the result to a gateway service when the screen pauses. Channel, weekday, heat/cool flag
 * and program string come from the launching intent. The edit view reads and writes them through
 * this activity as its data source. The gateway is bound as either the real or the demo service
 * and is only available after onServiceConnected has run. Program edits and checkbox toggles set
 * didEditProgramm, and only then does onPause build a weekday bitmask and write the program.
 */
package de.branorex.MGCBB;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

public class TagesprogrammEinstellenActivity extends Activity implements TagesprogrammEditView.TagesprogrammEditData, CompoundButton.OnCheckedChangeListener {

	protected TagesprogrammEditView tagesprogrammEdit;
	protected boolean didEditProgramm = false;
	/**
	 * Assigned in onServiceConnected; stays null until the bind completes.
	 */
	private datenZugriff gateway;

	protected int kanalNummer;
	/**
	 * Index into tag, where 0 is the Monday box and 6 the Sunday box; it defaults to 0 when the
	 * extra is missing.
	 */
	protected int wochentag;
	protected boolean heizenKuehlen;
	protected String programm;
	
	protected Button fertigButton;
	protected CheckBox[] tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tagesprogramm_einstellen);

		kanalNummer = getIntent().getIntExtra("Kanalnummer", 0);
		wochentag = getIntent().getIntExtra("Wochentag", 0);
		heizenKuehlen = getIntent().getBooleanExtra("HeizenK\u00fchlen", false);
		programm = getIntent().getStringExtra("Tagesprogramm");
		
		tagesprogrammEdit = (TagesprogrammEditView) findViewById(R.id.tagesprogrammEditView1);
		tagesprogrammEdit.setDataSource(this);

		// Demo mode binds DemoService instead of GatewayService; both must return a
		// datenZugriff.getDatenZugriff binder.
		Class<?> s = GatewayService.class;
		if (AlreStyling.getDemoMode())
			s = DemoService.class;
		bindService(new Intent(this, s), mConnection, Context.BIND_AUTO_CREATE);
		
		tag = new CheckBox[7];
		tag[0] = (CheckBox) findViewById(R.id.checkBoxMo);
		tag[1] = (CheckBox) findViewById(R.id.CheckBoxDi);
		tag[2] = (CheckBox) findViewById(R.id.CheckBoxMi);
		tag[3] = (CheckBox) findViewById(R.id.CheckBoxDo);
		tag[4] = (CheckBox) findViewById(R.id.CheckBoxFr);
		tag[5] = (CheckBox) findViewById(R.id.CheckBoxSa);
		tag[6] = (CheckBox) findViewById(R.id.CheckBoxSo);
		
		// The launching weekday is checked before any listener is attached, so this initial check
		// does not count as an edit.
		tag[wochentag].setChecked(true);
		
		tag[0].setOnCheckedChangeListener(this);
		tag[1].setOnCheckedChangeListener(this);
		tag[2].setOnCheckedChangeListener(this);
		tag[3].setOnCheckedChangeListener(this);
		tag[4].setOnCheckedChangeListener(this);
		tag[5].setOnCheckedChangeListener(this);
		tag[6].setOnCheckedChangeListener(this);
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			datenZugriff.getDatenZugriff binder = (datenZugriff.getDatenZugriff) service;
			gateway = binder.getService();
			ImageButton ib = (ImageButton) findViewById(R.id.DutyCycleInfoButton);
			// The duty-cycle info button is shown only while the gateway reports a duty-cycle
			// block.
			ib.setVisibility((gateway.isDutyCycleBlock() ? View.VISIBLE
					: View.INVISIBLE));
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d("ServiceConnection", "onServiceDisconnected");
		}
	};

	@Override
	public void onDestroy() {
		if (mConnection != null)
			unbindService(mConnection);

		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if (this.didEditProgramm) {
			byte tagemaske = 0;
			
			// Checkbox i sets bit i, so Monday is bit 0 and Sunday is bit 6. For example, Monday
			// and Wednesday checked gives 1 | 4 = 5.
			for (int i=0; i<7; i++) {
				if (tag[i].isChecked()) {
					tagemaske |= 1 << i;
				}
			}
			gateway.setTagesprogrammAnKanal(kanalNummer, programm, tagemaske, heizenKuehlen);
			// Reset so that a later pause resends only after a new edit.
			didEditProgramm = false;
		}
		// These are static flags shared through Startbildschirm; killSwitch makes every resumed
		// screen close itself.
		Startbildschirm.appPaused = true;
		super.onPause();

	}

	@Override
	public void onResume() {
		Startbildschirm.appPaused = false;
		if (Startbildschirm.killSwitch)
			finish();
		super.onResume();
	}

	@Override
	public String getTagesprogramm(TagesprogrammEditView tep) {
		return programm;
	}

	@Override
	public boolean heizenKuehlen(TagesprogrammEditView tep) {
		return heizenKuehlen;
	}

	@Override
	public void setProgramm(TagesprogrammEditView tep, String programm) {
		// Called by the edit view after the user changes the program; the new string is sent on
		// the next onPause.
		this.programm = programm;
		didEditProgramm = true;
	}

	/** 
	 * Umschalten von Checkbox. Es ist egal, welche gedrueckt wird, gilt alle Schalter als veraendert.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// This also fires on unchecking, so clearing a day is saved as well.
		this.didEditProgramm = true;
	}
	
	
	/*
	 * Button Handler
	 */
	public void showImpressum(View view) {
		AlreStyling.showImpressum(this);
	}

	public void showDutyWarning(View view) {
		AlreStyling.showDutyWarning(this);
	}
}
