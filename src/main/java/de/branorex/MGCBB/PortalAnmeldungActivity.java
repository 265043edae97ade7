/*
 * Login screen for a portal account. initData fills the fields from saved preferences, registers
 * the activity with GatewayInterface for login callbacks and lists the gateways already known.
 * anmeldenClick ends any existing session, saves the entered data and starts a LoginThread. The
 * result callbacks post work through myHandler, but only when anmeldenGedrueckt is set, so only
 * the first reply to a login started by the user changes the screen.
 */
package de.branorex.MGCBB;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class PortalAnmeldungActivity extends Activity implements
		TextView.OnEditorActionListener, GatewayInterface.portalLoginInterface,
		View.OnTouchListener {

	protected SharedPreferences saveData;

	private TableLayout gefundeneGates;

	private EditText nutername;
	private EditText nutzerpasswort;
	private CheckBox savePW;

	/**
	 * Set by anmeldenClick and cleared by whichever of loginError, noServerError or gatesFound
	 * runs first.
	 */
	private boolean anmeldenGedrueckt = false;
	/**
	 * The Handler is created with the activity on the main thread, so the Runnables posted to it
	 * run on the UI thread.
	 */
	protected Handler myHandler = new Handler();

	final Runnable updateRunnable = new Runnable() {
		public void run() {
			showOKAndEndActivity();
		}
	};

	final Runnable updateLogin = new Runnable() {
		public void run() {
			updateTableLoginError();
		}
	};

	final Runnable updateServer = new Runnable() {
		public void run() {
			updateTableServerError();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_portalanmeldung);

		this.initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void initData() {

		savePW = (CheckBox) findViewById(R.id.AnmeldungSpeicherPW);
		this.nutername = (EditText) findViewById(R.id.AnmeldungNutzername);
		this.nutzerpasswort = (EditText) findViewById(R.id.AnmeldungPasswort);
		this.gefundeneGates = (TableLayout) findViewById(R.id.PortalKontoGeraete);
		this.nutername.setOnEditorActionListener(this);
		this.nutzerpasswort.setOnEditorActionListener(this);

		nutername.clearFocus();
		nutername.setSelected(false);
		nutzerpasswort.clearFocus();
		nutzerpasswort.setSelected(false);

		View mainView = getWindow().findViewById(android.R.id.content);
		mainView.setOnTouchListener(this);

		this.getUserData();
		GatewayInterface.sendLoginInfoTo(this);

		updateTable();
	}

	public void getUserData() {
		// Mode 0 is MODE_PRIVATE. Empty defaults mean nothing was saved, and in that case the
		// fields are left as they are.
		this.saveData = this.getSharedPreferences("Benutzerdaten", 0);
		String name = this.saveData.getString("Benutzerdaten.Benutzername", "");
		String pass = this.saveData.getString("Benutzerdaten.Passwort", "");
		boolean speicherePasswort = this.saveData.getBoolean(
				"Benutzerdaten.speicherePasswort", false);
		if (name.length() != 0) {
			this.nutername.setText(name);
		}
		if (pass.length() != 0) {
			this.nutzerpasswort.setText(pass);
		}
		// The checkbox is only ever set to checked here; otherwise it keeps its state from the
		// layout.
		if (speicherePasswort) {
			savePW.setChecked(speicherePasswort);
		}
	}

	protected void updateTable() {

		this.gefundeneGates.removeAllViews();
		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayoutParams.setMargins(5, 0, 5, 5);

		// Builds one row per hardware ID and stores the ID as the row's tag.
		String[] hardwareAdd = GatewayInterface
				.gefundenePortalGates();

		if (hardwareAdd.length > 0) {
			for (int i = 0; i < hardwareAdd.length; i++) {

				TableRow row = new TableRow(this);
				row.setPadding(5, 5, 5, 5);
				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1.f;
				layoutParams.setMargins(5, 5, 5, 5);
				row.setBackgroundColor(AlreStyling.alreSensorik);

				TextView myText = new TextView(this);
				myText.setTextAppearance(this,
						android.R.style.TextAppearance_Medium);
				myText.setGravity(Gravity.CENTER);
				String name = GatewayInterface
						.portalNameZuHardwareID(hardwareAdd[i]);
				row.setTag(hardwareAdd[i]);
				row.setBackgroundColor(AlreStyling.alreSonstiges);
				String letzterPortalKontakt = GatewayInterface
						.portalLetzteMeldungVonHardwareID(hardwareAdd[i]);
				int zahlenWert;
				// "NaN" counts as 100 minutes, so a gateway with no known contact falls into the
				// over-10 case.
				if (letzterPortalKontakt.equals("NaN")) {
					zahlenWert = 100;
				} else {
					zahlenWert = Integer.parseInt(letzterPortalKontakt);
				}
				// Values above 10 collapse to "(>10 …)"; a value of "3" is shown as "(3 " plus the
				// minute abbreviation plus ".)".
				if (zahlenWert > 10) {
					letzterPortalKontakt = String.format("(>%s %s.)", "10", Startbildschirm.appContext
							.getResources().getString(R.string.minuteAbk));
				} else {
					letzterPortalKontakt = String.format("(%s %s.)", letzterPortalKontakt, Startbildschirm.appContext
									.getResources().getString(
											R.string.minuteAbk));
				}
				myText.setText(name + " " + letzterPortalKontakt);
				row.addView(myText, layoutParams);
				this.gefundeneGates.addView(row, tableLayoutParams);
			}
		}

	}

	/**
	 * Runs after a successful login; shows a long toast and closes the screen.
	 */
	protected void showOKAndEndActivity() {
		Toast toast = Toast.makeText(getApplicationContext(), Startbildschirm.appContext
				.getResources().getString(R.string.loginOK),
				Toast.LENGTH_LONG);
		toast.show();
		finish();
	}

	/**
	 * Replaces the whole gateway list with a single row holding the wrong-credentials message.
	 */
	protected void updateTableLoginError() {
		this.gefundeneGates.removeAllViews();
		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayoutParams.setMargins(5, 0, 5, 5);

		TableRow row = new TableRow(this);
		row.setPadding(5, 5, 5, 5);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1.f;
		layoutParams.setMargins(5, 5, 5, 5);
		row.setBackgroundColor(AlreStyling.alreKlimatechnik);
		TextView myText = new TextView(this);

		myText.setText(Startbildschirm.appContext.getResources().getString(
				R.string.NutzerPWfalsch));

		row.addView(myText, layoutParams);
		this.gefundeneGates.addView(row, tableLayoutParams);
	}

	/**
	 * Same layout as the login error, but showing the no-answer message instead.
	 */
	protected void updateTableServerError() {
		this.gefundeneGates.removeAllViews();
		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayoutParams.setMargins(5, 0, 5, 5);

		TableRow row = new TableRow(this);
		row.setPadding(5, 5, 5, 5);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1.f;
		layoutParams.setMargins(5, 5, 5, 5);
		row.setBackgroundColor(AlreStyling.alreKlimatechnik);
		TextView myText = new TextView(this);

		myText.setText(Startbildschirm.appContext.getResources().getString(
				R.string.keineAntwort)
				+ " https://portal.example");

		row.addView(myText, layoutParams);
		this.gefundeneGates.addView(row, tableLayoutParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AlreProtokoll.nvragain = false;
	}

	@Override
	public void onPause() {
		Startbildschirm.appPaused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		Startbildschirm.appPaused = false;
		if (Startbildschirm.killSwitch) {
			finish();
		}
		super.onResume();

	}

	@Override
	public boolean onEditorAction(TextView textview, int actionId, KeyEvent event) {
		boolean handled = false;
		// Send on the name field moves focus to the password field; Send on the password field
		// starts the login.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			if (textview == nutername) {
				nutername.clearFocus();
				nutername.setSelected(false);
				nutzerpasswort.requestFocus();
				nutzerpasswort.setSelected(true);
			}
			if (textview == nutzerpasswort) {
				nutzerpasswort.clearFocus();
				nutzerpasswort.setSelected(false);
				anmeldenClick(textview);
			}
			// Only Send is consumed; other actions return false and keep their default handling.
			handled = true;
		}
		return handled;
	}

	/**
	 * Attached to the content root, so a tap outside the fields clears their focus and hides the
	 * keyboard.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		view.performClick();
		if (view != nutername) {
			nutername.clearFocus();
			nutername.setSelected(false);
		}
		if (view != nutzerpasswort) {
			nutzerpasswort.clearFocus();
			nutzerpasswort.setSelected(false);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// Returning false leaves the touch unconsumed, so other handlers still receive it.
		return false;
	}

	public void anmeldenClick(View view) {
		// The flag is set before the thread starts so the callbacks accept the reply this login
		// produces.
		anmeldenGedrueckt = true;

		nutername.clearFocus();
		nutzerpasswort.clearFocus();

		// Tastatur ausblenden
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// Bestehende Portal-Sitzung abmelden

		GatewayInterface.portalAbmeldung();

		// Benutzername und Passwort-Speicherung

		String nameText = nutername.getText().toString();
		String passText = nutzerpasswort.getText().toString();
		boolean savePWCheck = savePW.isChecked();
		// commit() writes synchronously, so the saved values exist before the login thread runs.
		// The password is stored only when the box is checked and is removed otherwise.
		this.saveData = this.getSharedPreferences("Benutzerdaten", 0);
		this.saveData.edit().putString("Benutzerdaten.Benutzername", nameText)
				.commit();
		this.saveData.edit()
				.putBoolean("Benutzerdaten.speicherePasswort", savePWCheck)
				.commit();
		if (savePWCheck) {
			this.saveData.edit().putString("Benutzerdaten.Passwort", passText)
					.commit();
		} else {
			this.saveData.edit().remove("Benutzerdaten.Passwort").commit();
		}
		// Anmeldung in neuem Thread
		GatewayInterface.LoginThread loginThread = new GatewayInterface.LoginThread(
				nameText, passText);
		// The login runs off the UI thread; its result arrives through the callbacks below.
		Thread login = new Thread(loginThread);
		login.start();

	}

	@Override
	public void loginError() {
		// Ignores replies that arrive when the user has not pressed login, such as those triggered
		// by sendLoginInfoTo.
		if (anmeldenGedrueckt == true) {
			myHandler.post(updateLogin);
			anmeldenGedrueckt = false;
		}
	}

	@Override
	public void noServerError() {
		if (anmeldenGedrueckt == true) {
			myHandler.post(updateServer);
			anmeldenGedrueckt = false;
		}
	}

	@Override
	public void gatesFound() {
		if (anmeldenGedrueckt == true) {
			myHandler.post(updateRunnable);
			anmeldenGedrueckt = false;
		}
	}

	@Override
	public void otherError(String errorText) {
		runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	@Override
	public void portalSessionEnded() {
		Log.d("PortalAnmeldeView", "Portal-Session abgelaufen");
	}

	public void showImpressum(@SuppressWarnings("unused") View view) {
		AlreStyling.showImpressum(this);
	}

	@Override
	public void accountLocked(final String betroffenerAccount) {
		// Shown on the UI thread because the callback may come from the login thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				AlreStyling.showAccountLocked(betroffenerAccount, PortalAnmeldungActivity.this);
			}
		});
	}

	@Override
	public void invalidCredentials() {
		// Clears the on-screen fields and the checkbox on the UI thread; the saved preferences are
		// not changed here.
		Startbildschirm.showCredentialsCleared = false;
		this.runOnUiThread(new Runnable() {
			public void run() {
				PortalAnmeldungActivity.this.nutername.setText("");
				PortalAnmeldungActivity.this.nutzerpasswort.setText("");
				PortalAnmeldungActivity.this.savePW.setChecked(false);
			}
		});
	}
}
