package de.branorex.MGCBB;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class LeistenKanalView extends RelativeLayout
										implements 
												SeekBar.OnSeekBarChangeListener, 
												View.OnClickListener, 
												View.OnTouchListener, 
												TagesprogrammView.TagesprogrammViewData,
												GatewayService.GatewayServiceUpdate {
	
	protected TextView sollwertAnzeige;
	protected TextView istwertAnzeige;
	protected TextView kanalInfo;
	protected TextView kanalZustand;
	protected SollwertSeekBar sollwertSteller;
	protected TextView kanalName;
	protected TagesprogrammView tagesprogrammAnzeige;
	protected ImageView attentionImage;
	protected Context mycontext;
	
	protected Button zurueckButton;
	protected Button KanalModusWechel;
	protected Button senderStatus;
	protected Button KanalDetails;
	
	protected int kanalNummer;
	protected KanalViewClick delegate;
	protected datenZugriff datenquelle;
	/**
	 * Setpoints are in hundredths of a degree: 3000 shows as 30.0 °C and 500 as 5.0 °C. The
	 * SeekBar runs from 0 to sollMax-sollMin, and progress is always the setpoint minus sollMin.
	 */
	protected int sollMax = 3000;
	protected int sollMin = 500;
	
	//Zur Planung ob eine Anfrage für das Tagesprogramm neu durchgeführt werden soll 
	//die Anfrage geht los, wenn dieser Bool auf true gesetzt wird  
	protected boolean requestTagesProgramm;
	
	//Um Daten zu updaten, nicht die Callbacks verwenden sondern einen Handler benutzen
	protected Handler myHandler = new Handler();
	
	//Damit Daten nicht überschrieben werden, durch den Zyklischen request, während der
	//Benutzer Daten einstellt muss ein liberaler Gatekeeper vor dem aktualisieren stehen
	protected boolean updateBlock = false;
	//Daten werden nun aktualisiert nach 10 sek. egal ob mit oder ohne erfolg
	protected CountDownTimer updateUnblock = new CountDownTimer(10000,5000){
		@Override
		public void onFinish() {
			// After 10 s updates are allowed again, whether or not the gateway confirmed the
			// change. The view is redrawn at once.
			updateBlock = false;
			//Nach dem Blockaufheben soll auch gleich aktualisiert werden
			myHandler.post(updateRunnable);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	};	
	
	//Damit nicht zu häufig Daten vom Gateway angefordert werden sollen Daten 
	//nur alle 5 Sekunden neu angfordert werden.
	protected CountDownTimer tagesprogrammHolen = new CountDownTimer(5000,1000){
		@Override
		public void onFinish() {
			if(requestTagesProgramm){
				datenquelle.refreshTagesprogramm(kanalNummer);
				
				requestTagesProgramm = false;
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Ticks keep the flag set while the timer runs. getTagesprogramm therefore does not
			// restart the timer, and at most one refresh is sent per 5 s window.
			requestTagesProgramm = true;
		}
	
	};
	
	//Rückgabe der View an Besitzer(in diesem Fall LeistenViewAdapter)
	interface KanalViewClick { 
		public void detailAnzeige(int Kanalnummer);
		public void statusAnzeige(int kanalNummer);
		public void backPressed();
		public boolean isShown(int anzeigeIndex);
		public void connectionLost();
		public void dutyCycleBlock(boolean block);
	}

	public LeistenKanalView(Context context){
		super(context);
		
		mycontext = context;
		
		init();
	}
	
	public LeistenKanalView(Context context,AttributeSet  attrs) {
		super(context,attrs);
		mycontext = context;
		
		init();
	}
	
	/**
	 * Needs setKanalDaten first, because datenquelle is read here. The channel number is mapped
	 * back to its display index to compare with the visible page.
	 */
	public void setDelegate(KanalViewClick dele){
		delegate = dele;
		//Test ob diese view angezeigt wird
		
		if(delegate.isShown(datenquelle.kanalNummerZuAnzeigeIndex(kanalNummer))){
			  gotSelected();
		 }
		
		delegate.dutyCycleBlock(datenquelle.isDutyCycleBlock());
	}
	
	private void init(){
		//Das Layout für den jeweiligen Kanal wird geladen
		//Siehe  activity_kanal_control.xml im layout
		LayoutInflater layInf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layInf.inflate(R.layout.activity_kanal_control, this, true);
		
		//zentrale Elemente finden
		KanalModusWechel = (Button)findViewById(R.id.kanalModusButton);
		KanalDetails  = (Button)findViewById(R.id.RaumDetailsButton);
		senderStatus = (Button)findViewById(R.id.senderAnzeigenButton);
		zurueckButton = (Button)findViewById(R.id.zurueckButton);
		sollwertSteller = (SollwertSeekBar)findViewById(R.id.sollwertSeekBar);
		tagesprogrammAnzeige = (TagesprogrammView)findViewById(R.id.tagesprogrammView1);
		tagesprogrammAnzeige.setDataSource(this);
		sollwertAnzeige = (TextView)findViewById(R.id.Sollwert);
		istwertAnzeige = (TextView)findViewById(R.id.istwert);
		kanalName = (TextView)findViewById(R.id.Raumname);
		kanalInfo = (TextView)findViewById(R.id.Zentralfunktionen);
		kanalZustand = (TextView)findViewById(R.id.Ausgang);
		attentionImage = (ImageView)findViewById(R.id.imageView1);
		
		
		KanalModusWechel.setOnClickListener(this);
		KanalDetails.setOnClickListener(this);
		senderStatus.setOnClickListener(this);
		zurueckButton.setOnClickListener(this);
		//Seekbar muss iterieren von 0 - (Max-Min)
		sollwertSteller.setOnSeekBarChangeListener(this);
		sollwertSteller.setOnTouchListener(this);
		sollwertSteller.setMax(0);
		sollwertSteller.setMax(sollMax-sollMin);
	}
	
	//Takes the Object and the "Kanal Index", Das Kanalobjekt enthält alle Daten
	public void setKanalDaten(datenZugriff zugriff,int Kanalnummer){
		datenquelle = zugriff;
		kanalNummer = Kanalnummer;
		
		updateView();
	}
	
	//Wird aufgerufen sobald diese View angezeigt wird
	//Hier soll entschieden werden welche Daten ausgelesen und gesendet werden wollen.
	public void gotSelected(){	
		datenquelle.updateMe(this);   	 
		datenquelle.checkNeedsRefresh();
		
		//Wenn es sich um einen Party- oder Urlaubskanal handelt
		//werden bestimmte Daten abgefragt
		if(datenquelle.istPartyKanal(kanalNummer)){
			datenquelle.partyUrlaubDatenHolen();
		}
		else if(datenquelle.istUrlaubKanal(kanalNummer)){
			datenquelle.partyUrlaubDatenHolen();
		}
		
		updateView();
	}
	
	//Fügt "alle" daten dieser View eine Aktualiserung hinzu
	private void updateView(){
		//Variablen Objekte werden deklariert
		String Okanalname;
		int Isttemp;
		int Solltemp;
		
		//Konstante werden initialisiert
		Okanalname = datenquelle.nameVonKanal(kanalNummer);
	    Solltemp = datenquelle.sollwertVonKanal(kanalNummer);
		Isttemp = datenquelle.istwertVonKanal(kanalNummer);
		
		
		//Temperatur bereich wird angepasst
		if(datenquelle.heizenOderKuehlenKanal(kanalNummer)){
			sollMax = 4000;
			sollMin = 1800;
		}
		else{
			sollMax = 3000;
			sollMin = 500;
		}
		
		//reset
		sollwertSteller.setMax(0);
		sollwertSteller.setMax(sollMax-sollMin);
		
		//Wenn der Kanal auf Regelbetrieb gesetzt ist, werden diese Anzeigen eingeblendet
		//wenn nicht so werden diese Anzeigen wieder ausgeblendet
		if(datenquelle.istRaumImRegelbetrieb(kanalNummer)){
			
			KanalModusWechel.setVisibility(Button.VISIBLE);
			sollwertSteller.setVisibility(SeekBar.VISIBLE);
			sollwertAnzeige.setVisibility(TextView.VISIBLE);
			tagesprogrammAnzeige.setVisibility(TagesprogrammView.VISIBLE);
		}
		else {
			KanalModusWechel.setVisibility(Button.INVISIBLE);
			sollwertSteller.setVisibility(SeekBar.INVISIBLE);
			sollwertAnzeige.setVisibility(TextView.INVISIBLE);
			tagesprogrammAnzeige.setVisibility(TagesprogrammView.INVISIBLE);

		}
		
		// The mode can only be changed with write permission and on a channel that allows it.
		if(!datenquelle.hatSchreibfreigabe() || !datenquelle.istModusEinstellbarAnKanal(kanalNummer)){
			KanalModusWechel.setEnabled(false);
			KanalModusWechel.setTextColor(AlreStyling.alreSilber);
		}
		else{
			KanalModusWechel.setEnabled(true);
		}
		
		//Modus Button 
		KanalModusWechel.setText(LeistenKanalDaten.modusZuString(datenquelle.kanalModus(kanalNummer)));
		
		if(datenquelle.relaisZustandAnKanal(kanalNummer)){
			kanalZustand.setText(getContext().getString(R.string.AusgangAn));
			kanalZustand.setVisibility(View.VISIBLE);
		}
		else{
			kanalZustand.setText(getContext().getString(R.string.AusgangAus));
			kanalZustand.setVisibility(View.GONE);
		}
		
		kanalInfo.setText(datenquelle.zentralInfo(kanalNummer));
		//Name wird ersetzt
		kanalName.setText(Okanalname);	
		
		// The sender status button is hidden while the portal is used.
		senderStatus.setVisibility(GatewayInterface.portalWirdBenutzt ? View.INVISIBLE : View.VISIBLE);
				
		///////////////SOLLWERT UND ISTWERT////////////////////////
		
		String tempString;
		//Istwert wird ersetzt
		if(datenquelle.istKanalBetriebsbereit(kanalNummer)){
			tempString = getContext().getString(R.string.raum);
			// -5000 is shown as "---" with the sensor colour instead of a temperature.
			if(Isttemp != -5000){
				// 2150 is shown as "21.5 °C".
				tempString = tempString + String.format(": %02.1f\u00B0C",(float)(Isttemp)/100.0f);
				istwertAnzeige.setBackgroundColor(AlreStyling.isttemp2Color(Isttemp));
			}
			else{
				tempString = tempString + ": ---\u00B0C";
				istwertAnzeige.setBackgroundColor(AlreStyling.alreSensorik);
			}
		}
		else{
			tempString = getContext().getString(R.string.raum) + ": --- \u00B0C";
			istwertAnzeige.setBackgroundColor(AlreStyling.alreSensorik);
		}
		istwertAnzeige.setText(tempString);
		
		//Sollwert wird ersetzt
		sollwertSteller.setProgress(Solltemp-sollMin);
		
		tempString = getContext().getString(R.string.soll) + String.format(": %02.1f\u00B0C",(float)(Solltemp)/100.0f);
		sollwertAnzeige.setText(tempString);
		
		int color = AlreStyling.isttemp2Color(Solltemp);
		sollwertAnzeige.setBackgroundColor(color);
		
		if(datenquelle.istSollwertEinstellbarAnKanal(kanalNummer) && 
		  (datenquelle.hatSchreibfreigabe())){
			sollwertSteller.setEnabled(true);
		}
		else{
			sollwertSteller.setEnabled(false);
		}
		
		if(!datenquelle.hatSchreibfreigabe()){
			sollwertSteller.setEnabled(false);
		}
		
		tagesprogrammAnzeige.invalidate();
		
		////////////Attention Symbol Algorithmus Wenn es mehrere Probleme gibt, wird das jeweils als wichtigste angezeigt//////////////////
		//Taupunkt, Fenster offen, Verbindungsverlust, Batterie leer, nicht betriebsbereit, interner Fehler
		if(datenquelle.istTaupunktErreichtKanal(kanalNummer)){
			attentionImage.setImageBitmap(AlreStyling.decodeImage(getResources(), R.drawable.tau,100));
		}
		else if(datenquelle.isWindowOpened(kanalNummer)){
			attentionImage.setImageBitmap(AlreStyling.decodeImage(getResources(), R.drawable.fenster_auf,100));
		}
		else if(datenquelle.istVerbindungsverlustKanal(kanalNummer)){
			attentionImage.setImageBitmap(AlreStyling.decodeImage(getResources(), R.drawable.nofunk,100));
		}
		else if(datenquelle.istBatterieLeerKanal(kanalNummer)){
			attentionImage.setImageBitmap(AlreStyling.decodeImage(getResources(), R.drawable.zuersetzen1,100));
		}
		else if(!datenquelle.istKanalBetriebsbereit(kanalNummer)){
			attentionImage.setImageBitmap(AlreStyling.decodeImage(getResources(), R.drawable.gesperrt,100));
		}
		else if(datenquelle.istInternerFehlerAnKanal(kanalNummer)){
			attentionImage.setImageBitmap(AlreStyling.decodeImage(getResources(), R.drawable.ftrcuderror,100));
		}
		else{
			attentionImage.setImageBitmap(null);
		}
		attentionImage.postInvalidate();
	}
	
	//Es gibt nichts zu tun aber das Interface muss Implementiert werden 
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}
	//Sobald der Benutzer den Wert verändert soll die Darstellung angepasst werden
	
	@Override
	public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
		// Same 50-step rounding as the value sent on release, so the label matches what will be
		// written.
		int target = (progress/50)*50;
		sollwertAnzeige.setBackgroundColor(AlreStyling.isttemp2Color(target+sollMin));
		String tempString = getContext().getString(R.string.soll) + String.format(": %02.1f\u00B0C",(float)(sollMin+target)/100.0f);
		sollwertAnzeige.setText(tempString);
		
		int color = AlreStyling.isttemp2Color(target+sollMin);
		sollwertAnzeige.setBackgroundColor(color);
		ColorDrawable cd = new ColorDrawable(color);
		sollwertSteller.setProgressDrawable(cd);	

	}
	
	@Override
	public void onClick(View button) {
		// Clicks that noDoubleClick rejects are ignored.
		if(AlreProtokoll.noDoubleClick()){
			return;
		}
		
		if(button == KanalDetails){
			delegate.detailAnzeige(kanalNummer);
		}
		else if(button == senderStatus){
			delegate.statusAnzeige(kanalNummer);
		}
		else if(button == zurueckButton){
			delegate.backPressed();
		}
		else if(button == KanalModusWechel){
			KanalModusWechel.setText(datenquelle.modusSchrittAnKanal(kanalNummer));
			KanalModusWechel.setTextColor(AlreStyling.alreSilber);
			
			// While updateBlock is set, datenUpdate drops incoming data, so the cyclic refresh
			// cannot overwrite what the user just entered.
			updateBlock = true;
			
			// cancel() before start() restarts the full 10 s window on every new user input.
			updateUnblock.cancel();
			updateUnblock.start();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action;
		int target;
				
		action= event.getActionMasked();
		
		view.performClick();
						
		// Only the release is consumed and sent to the gateway. Other actions return false, so the
		// SeekBar still handles dragging itself.
		if(action == MotionEvent.ACTION_UP){
	    	int temp = sollwertSteller.getProgress();
			// Damit Sollwerte immer in half °C grenzen liegen. 
			target = (temp/50)*50; 
			sollwertSteller.setProgress(target);
			target = target+sollMin;
						
			setSollwertbackground(true);
						
			datenquelle.setTempSollAnKanal(kanalNummer, target);						
			updateBlock = true;
			
			updateUnblock.cancel();
			updateUnblock.start();
						
			return true;
		}
		else{
			return false;
		}
		
		
	}
	
	final Runnable receivedSoUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			if(datenquelle.hatSchreibfreigabe()){
				// The mode button stays silver after a click until a fresh update arrives, and
				// then only with write permission.
				KanalModusWechel.setTextColor(Color.WHITE);
			}
			setSollwertbackground(false);
			updateView();
			
			// This fires onProgressChanged, which recolours the bar. For a setpoint on a
			// half-degree step, the rounding there absorbs the extra unit.
			sollwertSteller.incrementProgressBy(1);
		}
	};
	
	private void setSollwertbackground(boolean action){
	}

	@Override
	public String getTagesprogramm(TagesprogrammView sender) {
		String tagesprogramm;
		
		tagesprogramm = datenquelle.getTagesprogrammAktuell(kanalNummer);
		// With no daily program yet, "Fehler" is shown and a delayed refresh is scheduled. A text
		// containing "Fehler" also schedules one.
		if(tagesprogramm == null){
			
			if(!requestTagesProgramm)
				tagesprogrammHolen.start();;
			
			tagesprogramm="Fehler";
		}else if(tagesprogramm.indexOf("Fehler")!= -1){
			
			//Nur ein request muss getätigt werden
			if(!requestTagesProgramm)
				tagesprogrammHolen.start();
		}
		
		
		return tagesprogramm;
	}
	@Override
	public Time getZeit(TagesprogrammView sender) {
		Time now = datenquelle.getZeit();
		if(now == null){
			if(datenquelle != null){
				datenquelle.fetchTime();
			}
		}
		return now;
	}
	
	@Override
	public boolean getHeizenKuehlen(TagesprogrammView sender) {
		return datenquelle.heizenOderKuehlenKanal(kanalNummer);
	}
	
	@Override
	public void datenUpdate() {
		if(updateBlock)
			return;
			
		myHandler.post(receivedSoUpdateRunnable);
		
	}
	
	
	final Runnable updateRunnable = new Runnable() {
		
		@Override
		public void run() {
			updateView();
		}
	};
	
	@Override
	public void noAnswerError() {
		delegate.connectionLost();
	}
	@Override
	public void zeitUpdate() {
		tagesprogrammAnzeige.postInvalidate();
		
		delegate.dutyCycleBlock(datenquelle.isDutyCycleBlock());
	}
	
	@Override
	public void tagesProgrammUpdate() {
		tagesprogrammAnzeige.postInvalidate();
	}

	@Override
	public void senderUpdate() {
	}

	@Override
	public void partyDatenUpdate() {
	}

	@Override
	public void urlaubsDatenUpdate() {
	}
	
}
