package de.branorex.MGCBB;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

public class LeistenQuickView extends android.widget.TableLayout 
implements LeistenKanalQuickView.OnClickListener, quickViewTablellenKopf.OnClickListener, GatewayService.GatewayServiceUpdate {

	interface LeistenQuickViewClick {
		public void kanalClicked(int kanalNummer,datenZugriff gateway);
		public void zentralClicked();
		public void connectionLost();
	}
	
	private quickViewTablellenKopf tabkopf;
	private LeistenKanalQuickView[] kanalViews;
	private LeistenQuickViewClick clickDelegate;
	private Context myContext;
	
	private datenZugriff dataSource;
	
	public LeistenQuickView(Context context) {
		super(context);
		myContext = context;
		
		init();
	}

	public LeistenQuickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
		
		init();
	}
	
	public void setDataSource(datenZugriff gateway){
		// This only acts when the source actually changes, so setting the same gateway again does
		// not rebuild.
		if(dataSource != gateway){
			dataSource = gateway;
		
			//Datenquelle wird zunächst gesetzt
			if(kanalViews != null){
				for(int i = 0;i<kanalViews.length;i++){
					kanalViews[i].setDataSource(gateway, gateway.anzeigeIndexZuKanalnummer(i));
				}
			}
			
			this.update();
		}
	}
	
	public void init(){
		
	}
	
	/**
	 * Setzt die subviews auf ihre aktuellen Raumdaten.
	 */
	public void update(){	
		//Ein view resizing findet hier statt 
		//ist das datenModel nicht geladen kommt es zu crashes 
		if(dataSource == null)
			return;
		
		//Die Anzahl der benutzerkanäle wird von der base gelesen
		if(kanalViews == null){		
			this.recreate();
			return;
		}
		
		// There is one view per user channel plus one virtual entry at the end. A changed channel
		// count forces a full rebuild.
		if((kanalViews.length != dataSource.anzahlBenutzerKanaele()+1)){
			//Neue Views müssen erschaffen werden
			this.recreate();
			return;
			
		}else{
		
			for(int i=0;i<kanalViews.length;i++){
				if(kanalViews[i]!=null)
					kanalViews[i].update();
				
				switch(i){
					// The central channel is not made visible here.
					case 32:
						//Virtuelle Kanäle wie "Globaler Kanal" und "ausgewähltes Gerät" werden nicht angezeigt.
						break;
					default:
						if(i==kanalViews.length-1){
							if(kanalViews[i].getVisibility() != View.VISIBLE &&
									dataSource.hatSchreibfreigabe() &&
									!GatewayInterface.portalWirdBenutzt){
								kanalViews[i].setVisibility(View.VISIBLE);
							}
						}
						break;
				}
			}
		}
	}

	public void recreate(){
		if(dataSource == null)	
			return;
		
		int kanalAnz = dataSource.anzahlBenutzerKanaele();
		
		TableLayout.LayoutParams params = new TableLayout.LayoutParams();
		params.setMargins(5, 0, 5, 5);
		
		//Anzahl der Kanäel wird on demand (refresh) gezählt
		//Die Basis ermittelt die Anzahl der benutzerbaren Kanäle.
		if((dataSource.kanalAnzahl()>0)&&            //Es ist mindestens ein Kanal in der Konfiguration des Geräts vorhanden.
			dataSource.datenEmpfangen()){			//Basis ist mit dem Gateway synchronisiert.)
			
			//Es wird ein zusätzlicher virtueller Kanal angelegt
			kanalViews = new LeistenKanalQuickView[kanalAnz+1];
			
			//Layout wird gelöscht bevor neue Layouts erzeugt werden dürfen
			this.removeAllViews();
			
				//Tablellenkopf für die Quickview
				tabkopf = new quickViewTablellenKopf(myContext);
				tabkopf.setOnClickListener(this);
				this.addView(tabkopf);
				
				for(int i=0; i< kanalViews.length; i++){
					kanalViews[i] = new LeistenKanalQuickView(myContext);
					kanalViews[i].setDataSource(dataSource, dataSource.anzeigeIndexZuKanalnummer(i));
					kanalViews[i].setOnClickListener(this);
					
					switch(i){
						// Index 32 is the central channel. It is created so the indices line up,
						// but it is always hidden.
						case 32:
							//Sperre "Zentralenkanal" raus
							kanalViews[i].setVisibility(View.GONE);
							break;
						default:
							// The last, virtual entry is hidden when the portal is used or there
							// is no write permission. update() shows it again once both conditions
							// allow.
							if(GatewayInterface.portalWirdBenutzt &&
								(i==kanalAnz)){
								//Sperre Ausgewähltes Gerät raus, wenn das Portal benutzt wird.
								kanalViews[i].setVisibility(View.GONE);
							}else if(!dataSource.hatSchreibfreigabe()&&(i==kanalAnz)){
								kanalViews[i].setVisibility(View.GONE);
							}
							break;
					
					
					}
					
					this.addView(kanalViews[i],params);
				}	
		}
		
	}
	
	//Click Delegate werden explizit Clickevents weitergeleitet
	public void setClickListener(LeistenQuickViewClick ldele){
		clickDelegate = ldele;
		
	}
	
	@Override
	public void zentralClicked(View tab_view) {
		clickDelegate.zentralClicked();
	}

	@Override
	public void onClick(View kanalView,int kanalNummer,datenZugriff gateway) {
		clickDelegate.kanalClicked(kanalNummer, gateway);
	}

	@Override
	public void datenUpdate() {
		//Top view Macht nichts
		}

	@Override
	public void senderUpdate() {
	}

	@Override
	public void tagesProgrammUpdate() {
	}

	@Override
	public void zeitUpdate() {
	}

	@Override
	public void urlaubsDatenUpdate() {
		
	}

	@Override
	public void partyDatenUpdate() {
		
	}

	@Override
	public void noAnswerError() {
		clickDelegate.connectionLost();
	}
}
