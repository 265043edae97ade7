/*
 * Shows one heating/cooling channel as a table row: a room-name button, the actual temperature and
 * four status icons for setpoint deviation, operating mode, relay state and warnings. The
 * constructors build the child views once through init. setDataSource then binds the row to a
 * datenZugriff gateway and a channel number and calls update, which reads every value live from
 * the gateway. setKanalDaten paints the same views from a LeistenKanalDaten snapshot plus a few
 * gateway queries. setDataSource has to run before update, setKanalDaten or a tap, since all of
 * them use myGateway; taps on the row or the button end in onClick, which passes channel and
 * gateway to the listener set through the nested OnClickListener interface.
 */
package de.branorex.MGCBB;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Implements View.OnClickListener so both the row and its room button route taps into
 * onClick(View); the nested OnClickListener declared below is a different type that hides the
 * inherited View.OnClickListener name inside this class.
 */
public class LeistenKanalQuickView extends TableRow implements android.view.View.OnClickListener {

	/**
	 * Last snapshot handed to setKanalDaten; update neither reads nor resets it.
	 */
	protected LeistenKanalDaten viewDaten;
	protected Button Raumknopf;
	protected TextView Isttemp;      		// Anzeige Ist
	protected ImageView Sollshow;            	// Anzeige Soll
	protected ImageView BetriebsartShow;       	// Anzeige Betriebsart
	protected ImageView hkShow;      			// Anzeige Heizen/Kühlen
	protected ImageView taupunktShow;      	// Anzeige Taupunkt
	/**
	 * Row background colour, set by berechnefarben and applied right after each call.
	 */
	protected int istfarbe;
	protected int sollfarbe;
	protected int solltextfarbe;
	private OnClickListener onClickListener;
	private datenZugriff myGateway;			// ermöglicht Zugriff auf alle Systemdaten
	/**
	 * Channel shown by this row; -1 turns update into the new-room placeholder. It stays 0 until
	 * setDataSource runs.
	 */
	private int kanalnummer;
	protected Button neuerRaum;

	/**
	 * Binds the row and repaints at once; the button text is black when the gateway grants write
	 * access and blue otherwise, the same rule update and setKanalDaten repeat.
	 */
	public void setDataSource(datenZugriff gateway, int kanal){
		myGateway=gateway;
		this.kanalnummer=kanal;
		int color;
		if (this.myGateway.hatSchreibfreigabe()){
			color=Color.BLACK;
		} else {
			color=Color.BLUE;
		 }
		Raumknopf.setTextColor(color);
		this.update();				// == müßte heißen insert von Daten
	}

	public LeistenKanalQuickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public LeistenKanalQuickView(Context context) {
		super(context);
		init();
	}

	/**
	 * Runs from both constructors, so every child exists before data arrives. Children are added
	 * button first, then actual value, setpoint, mode, heat/cool and warning, and this order fixes
	 * the column order in the table.
	 */
	private void init() {
		TableLayout.LayoutParams params=new TableLayout.LayoutParams();
		params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.gravity=Gravity.CENTER;
		params.leftMargin=5;
		params.rightMargin=5;
		this.setLayoutParams(params);
		// The other child views share this params object, so changing its weight or gravity later
		// also changes every one of them already added. The room button gets its own copy.
		TableRow.LayoutParams p=new TableRow.LayoutParams
		(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		p.weight=1;
		p.gravity=Gravity.CENTER_VERTICAL;
		this.setOnClickListener(this);

		// --------------------------------------------------
		//       erzeugt den Raumknopf mit Inhalt
		Raumknopf = new Button(this.getContext());
		Raumknopf.setText("init");
		Raumknopf.setBackgroundResource(android.R.drawable.btn_default);
		Raumknopf.setOnClickListener(this);
		// The button gets its own weight of 1, against 0.16 on each of the five children that
		// share p.
		TableRow.LayoutParams knopfParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		knopfParams.gravity = Gravity.CENTER_VERTICAL;
		Raumknopf.setLayoutParams(knopfParams);
		// Size in dip scales with screen density but not with the user's font-size setting.
		Raumknopf.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		this.addView(Raumknopf);

		// --------------------------------------------------
		//      Anzeige Istwert
		p.weight=(float)0.33;
		Isttemp = new TextView(this.getContext());
		Isttemp.setText("initIst");
		Isttemp.setGravity(Gravity.CENTER);
		// All five status children end up with weight 0.16, because they share p and this is the
		// last value written to it.
		p.weight=(float)0.16;
		Isttemp.setLayoutParams(p);
		this.addView(Isttemp);
		
		// --------------------------------------------------
		//      Anzeige Sollwert
		Sollshow=new ImageView(this.getContext());
		Sollshow.setAdjustViewBounds(true);
		// The 50 px caps only take effect because adjustViewBounds is enabled on the line above.
		Sollshow.setMaxWidth(50);
		Sollshow.setMaxHeight(50);
		Sollshow.setLayoutParams(p);
		this.addView(Sollshow);

		// --------------------------------------------------
		//      Anzeige Betriebsart
		BetriebsartShow=new ImageView(this.getContext());
		BetriebsartShow.setAdjustViewBounds(true);
		BetriebsartShow.setMaxWidth(50);
		BetriebsartShow.setMaxHeight(50);
		BetriebsartShow.setLayoutParams(p);
		this.addView(BetriebsartShow);

		// --------------------------------------------------
		//      Anzeige Heizen/Kühlen
		hkShow=new ImageView(this.getContext());
		hkShow.setAdjustViewBounds(true);
		hkShow.setMaxWidth(50);
		hkShow.setMaxHeight(50);
		hkShow.setLayoutParams(p);
		this.addView(hkShow);

		// --------------------------------------------------
		//      Anzeige Taupunkt/Fensterstatus
		taupunktShow=new ImageView(this.getContext());
		taupunktShow.setAdjustViewBounds(true);
		taupunktShow.setMaxWidth(50);
		taupunktShow.setMaxHeight(50);
		taupunktShow.setLayoutParams(p);
		this.addView(taupunktShow);
		
		// Centres children shorter than the row vertically, such as the 50 px icons beside a
		// taller button.
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
		params.setMargins(0, 0, 0, 0);
		this.setLayoutParams(layoutParams);
	}


	/**
	 * Repaints from live gateway queries for kanalnummer, with three outcomes: placeholder (-1);
	 * channel not ready (sensor background, "---", locked icon); or a full status row. A missing
	 * reading of -5000 then strips the full row back to name and warning icon.
	 */
	public void update(){

		// =========================================================
		//   Spezialfall: neuer Raum => Platzhalterleiste
		if (kanalnummer == -1){		// Platzhalter
			Isttemp.setVisibility(GONE);
			// When the gateway reports exactly 33 user channels the placeholder hides its button
			// as well, leaving an empty row; otherwise the button shows the new-room text.
			if (33 == myGateway.anzahlBenutzerKanaele()){
				Raumknopf.setVisibility(GONE);
			} else {
				Raumknopf.setVisibility(VISIBLE);
			}
			Raumknopf.setText(Startbildschirm.appContext.getResources().getString(R.string.neuerRaum));		// steht statt NAMEN
			Raumknopf.setTextColor(myGateway.hatSchreibfreigabe() ? Color.BLACK : Color.BLUE);
			Sollshow.setVisibility(GONE);               // Anzeige Soll
			BetriebsartShow.setVisibility(GONE);        // Anzeige Betriebsart
			hkShow.setVisibility(GONE);                 // Anzeige Heizen/Kühlen
			taupunktShow.setVisibility(GONE);           // Anzeige Taupunkt
			return;
		}

		// =========================================================
		//   Raumknopf individuell (auch Spezialfälle)
		Raumknopf.setTextColor(myGateway.hatSchreibfreigabe() ? Color.BLACK : Color.BLUE);

		// =========================================================
		//   grundlegende Informationen für ALLE Räume
		if (!myGateway.istKanalBetriebsbereit(kanalnummer)){
			this.setBackgroundColor(AlreStyling.alreSensorik);
			Isttemp.setText("---");
			Raumknopf.setText(myGateway.nameVonKanal(kanalnummer));
			Sollshow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.gesperrt,50));
			BetriebsartShow.setImageBitmap(null);
			hkShow.setImageBitmap(null);
			taupunktShow.setImageBitmap(null);
			// Alpha is 0, so the icon background becomes fully transparent.
			hkShow.setBackgroundColor(0x00FFFFFF);
		} else {

			// Both values are hundredths of a degree, as the division by 100 with °C further down
			// shows; 2150 means 21.5 °C.
			int istwert=myGateway.istwertVonKanal(kanalnummer);
			int sollwert=myGateway.sollwertVonKanal(kanalnummer);

			berechnefarben(istwert,sollwert);
			this.setBackgroundColor(istfarbe);

			Raumknopf.setText(myGateway.nameVonKanal(kanalnummer));

			//   Sollshow (Abweichung Ist/Soll anzeigen)

			if ( (istwert-sollwert)<=-50){
				Sollshow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.upright,50));
			}
			if ( ((istwert-sollwert)>-50) && ((istwert-sollwert)<50) ){
				Sollshow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.right,50));
			}
			if ((istwert-sollwert)>=50){
				Sollshow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.downright,50));
			}

			// Outside regular control the arrow is cleared afterwards, overriding whichever one
			// was chosen.
			if (!myGateway.istRaumImRegelbetrieb(kanalnummer)){
				Sollshow.setImageBitmap(null);
			}

			//  BetriebsartShow (hier Betriebsart anzeigen)
			if (myGateway.istZentralAus()){
				BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.aus,50));
			} else if (myGateway.istAusModusKanal(kanalnummer)) {
				BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.aus,50));
			} else if (myGateway.istPartyKanal(kanalnummer)) {
				BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.party,50));
			} else if (myGateway.istUrlaubKanal(kanalnummer)) {
				BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.urlaub,50));
			} else if (myGateway.istZentralECO()){
				BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.eco,50));
			} else if (myGateway.istECOModusKanal(kanalnummer)) {
				BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.eco,50));
			} else if (myGateway.istAutoModusKanal(kanalnummer)) {		// assert (dies ist der Standardfall)
				BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.auto,50));
			} else {
				BetriebsartShow.setImageBitmap(null);							// sollte nicht auftreten
			}

			// Same override as for the arrow: no mode icon outside regular control.
			if (!myGateway.istRaumImRegelbetrieb(kanalnummer)){
				BetriebsartShow.setImageBitmap(null);
			}


			//    Anzeige Heizen/Kühlen
			if (myGateway.heizenOderKuehlenKanal(kanalnummer)){
				if (myGateway.relaisZustandAnKanal(kanalnummer)){
					hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.kuehlan,50));
				} else {
					hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.kuehl,50));
				}
				if (!myGateway.istRaumImRegelbetrieb(kanalnummer)){
					hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.nokuehl,50));
				}
			} else {
				if (myGateway.relaisZustandAnKanal(kanalnummer)){
					hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.heizan,50));
				} else {
					hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.heiz,50));
				}
				if (!myGateway.istRaumImRegelbetrieb(kanalnummer)){
					hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.noheiz,50));
				}
			}

			//      Anzeige Taupunkt/Fenster/Verbindungsverlust/Batterie/internerFehler
			if (myGateway.istTaupunktErreichtKanal(kanalnummer)){
				taupunktShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.tau,50));
			}else if (myGateway.isWindowOpened(kanalnummer)) { // Fenster offen/ZU
				taupunktShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.fenster_auf,50));
			} else if (myGateway.istVerbindungsverlustKanal(kanalnummer)) {
				taupunktShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.nofunk,50));
			} else if (myGateway.istBatterieLeerKanal(kanalnummer)) {
				taupunktShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.zuersetzen1,50));
			} else if (myGateway.istInternerFehlerAnKanal(kanalnummer)) {
				taupunktShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.ftrcuderror,50));
			} else {
				taupunktShow.setImageBitmap(null);
			}

			// Anzeige Temeratur Ist
			if (istwert != -5000) {
				Isttemp.setText(String.format("%02.1f°C",(double)istwert/100));
			} else {
				Isttemp.setText("---");
				this.setBackgroundColor(AlreStyling.alreSensorik);
				Raumknopf.setText(myGateway.nameVonKanal(kanalnummer));
				// taupunktShow is left alone here, so a warning such as lost connection stays
				// visible beside "---".
				Sollshow.setImageBitmap(null);
				BetriebsartShow.setImageBitmap(null);
				hkShow.setImageBitmap(null);
			}
		}
	}

	/**
	 * Paints from a snapshot: per-channel values come from daten, while central off/eco and
	 * regular-control checks still query the gateway, keyed by daten.kanalnummer. There is no
	 * placeholder or not-ready branch and no open-window check, so the warning order is dew point,
	 * lost connection, battery, internal error.
	 */
	public void setKanalDaten(LeistenKanalDaten daten){

		int color;
		if (this.myGateway.hatSchreibfreigabe()){
			color=Color.BLACK;
		} else {
			color=Color.BLUE;
 		}
		Raumknopf.setTextColor(color);

		viewDaten=daten;
		berechnefarben(daten.istwert(),daten.sollwert());
		this.setBackgroundColor(istfarbe);
		Raumknopf.setText(daten.name());

		//   Sollshow (Abweichung Ist/Soll anzeigen)

		if ((daten.istwert()-daten.sollwert())<=-50)
		{
			Sollshow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.upright,50));
		}
		if (((daten.istwert()-daten.sollwert())>-50)&&((daten.istwert()-daten.sollwert())<50))
		{
			Sollshow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.right,50));
		}
		if ((daten.istwert()-daten.sollwert())>=50)
		{
			Sollshow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.downright,50));
		}
		if (!myGateway.istRaumImRegelbetrieb(daten.kanalnummer)){
			Sollshow.setImageBitmap(null);
		}


		//  BetriebsartShow (hier Betriebsart anzeigen)
		if (myGateway.istZentralAus()){
			BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.aus,50));
		} else if (daten.istAusModus()) {
			BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.aus,50));
		} else if (daten.istParty()) {
			BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.party,50));
		} else if (daten.istUrlaub()) {
			BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.urlaub,50));
		} else if (myGateway.istZentralECO()){
			BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.eco,50));
		} else if (daten.istECOModus()) {
			BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.eco,50));
		} else if (daten.istAutoModus()) {		// assert (dies ist der Standardfall)
			BetriebsartShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.auto,50));
		} else {
			BetriebsartShow.setImageBitmap(null);                            // sollte nicht auftreten
		}

		if (!myGateway.istRaumImRegelbetrieb(daten.kanalnummer)){
			BetriebsartShow.setImageBitmap(null);
		}

		//    Anzeige Heizen/Kühlen
		if (daten.heizenOderKuehlen()){
			if (daten.relaisZustand()){
				hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.kuehlan,50));
			} else {
				hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.kuehl,50));
			}
			if (!myGateway.istRaumImRegelbetrieb(daten.kanalnummer)){
				hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.nokuehl,50));
			}
		} else {
			if (daten.relaisZustand()){
				hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.heizan,50));
			} else {
				hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.heiz,50));
			}
			if (!myGateway.istRaumImRegelbetrieb(daten.kanalnummer)){
				hkShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.noheiz,50));
			}			
		}

		//      Anzeige Taupunkt/Verbindungsverlust/Batterie/internerFehler
		if (daten.istTaupunktErreicht()) {
			taupunktShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.tau,50));
		} else if ((daten.kanalModus&LeistenKanalDaten.ERRORCONNECT_MODUS)!=0) {		// Verbindungsverlust
			taupunktShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.nofunk,50));
		} else if (daten.battLow) {
			taupunktShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.zuersetzen1,50));
		} else if (daten.internerFehler) {
			taupunktShow.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.ftrcuderror,50));
		} else {
			taupunktShow.setImageBitmap(null);
		}

		// Anzeige Temeratur Ist
		if (daten.istwert()!=-5000) {
			Isttemp.setText(String.format("%02.1f°C",(double)daten.istwert()/100));
		} else {
			Isttemp.setText("---");
			this.setBackgroundColor(AlreStyling.alreSensorik);
			// The name is read again from the gateway for the row's own kanalnummer, the channel
			// bound in setDataSource, rather than daten.kanalnummer.
			Raumknopf.setText(myGateway.nameVonKanal(kanalnummer));
			Sollshow.setImageBitmap(null);
			BetriebsartShow.setImageBitmap(null);
			hkShow.setImageBitmap(null);
		}

	}

	/**
	 * Only istfarbe is derived, from the actual value through AlreStyling.isttemp2Color; the
	 * setpoint argument plays no part.
	 */
	private void berechnefarben(int istwert,int sollwert){
		istfarbe=AlreStyling.isttemp2Color(istwert);
	}

	/**
	 * Receives the tapped view together with the row's channel and gateway, so one listener can
	 * serve many rows.
	 */
	interface OnClickListener{
		void onClick(View view, int kanal,datenZugriff gateway);
	}

	/**
	 * Takes the nested interface; passing a View.OnClickListener resolves to View's own
	 * setOnClickListener instead, which is how init wires the row to itself.
	 */
	public void setOnClickListener(OnClickListener onClick) {
		onClickListener= onClick;
	}

	@Override
	public void onClick(View v) {
		// Returns early whenever AlreProtokoll.noDoubleClick() reports true; otherwise the tap
		// goes to the listener, which has to be registered before the first tap.
		if (AlreProtokoll.noDoubleClick()) return;
		onClickListener.onClick(v,kanalnummer,myGateway);


	}

}
