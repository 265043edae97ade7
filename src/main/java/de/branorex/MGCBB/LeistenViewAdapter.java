/*
 * Pages a ViewPager through the user channels of a datenZugriff source, building one
 * LeistenKanalView per page and passing that view's callbacks up to a LeistenViewAdapterClick
 * delegate. setDataSource and setDelegate must both be called before pages are instantiated.
 * instantiateItem reads gateway, and the new view's setDelegate calls back into isShown and
 * dutyCycleBlock, which forward to delegate.
 */
package de.branorex.MGCBB;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class LeistenViewAdapter extends PagerAdapter implements LeistenKanalView.KanalViewClick  {

	interface LeistenViewAdapterClick{
		public void kanalDetailAnzeige(int kanalNummer);
		public void senderStatusAnzeige(int kanalNummer);
		public void backPressed();
		public boolean isShown(int anzeigeIndex);
		public void connectionLost();
		public void dutyCycleBlock(boolean block);
	};
	
	private LeistenViewAdapterClick delegate;
	
	public void setDelegate(LeistenViewAdapterClick dele){
		delegate = dele;
	}
	
	private Context adaptercontext;
	private int numofPages;
	private datenZugriff gateway;
	private boolean dutyCycleBlock;
	
	public LeistenViewAdapter(){
		super();
		adaptercontext = null; 
		numofPages = 0;
		
	}
	
	public LeistenViewAdapter(Context context){
		super();
		adaptercontext = context;
		numofPages = 0;
		
	}
	
	public void setDataSource(datenZugriff zugriff){
		gateway = zugriff;
	}
	
	@Override
	public int getCount() {
		// Without a data source the count is numofPages, which both constructors set to 0, so the
		// pager shows no pages.
		if(gateway == null)
			return numofPages;
		else
			return gateway.anzahlBenutzerKanaele();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		return view == object;
	}
	
	
	@Override
	public Object instantiateItem(View container, int position) {
		
		//Neuen Kanal anlegen
		
		
		LeistenKanalView kanalCon;

		//Druch diesen Umrechnungsschritt kann Raum 10 auch bei virtuellen Raum 9 liegen.
		int kanalNummer = gateway.anzeigeIndexZuKanalnummer(position);
		
		
		// A missing daily program, or one containing "Fehler", triggers a refresh, so a request is
		// already under way when the page is built.
		String Tagprogramm = gateway.getTagesprogrammAktuell(kanalNummer);
		if(Tagprogramm==null ){
			//Somit wird zumindest mal nach dem Tagesprogramm gefragt.
			gateway.refreshTagesprogramm(kanalNummer);
		}else if(Tagprogramm.indexOf("Fehler")!= -1){
			//Enthält das Tagesprogramm einen Fehler, wird es neu angefragt
			
			gateway.refreshTagesprogramm(kanalNummer);
		}
		
		kanalCon = new LeistenKanalView(adaptercontext);
		
		// The tag is the page position; LeistenView finds pages by this tag in onPageSelected and
		// refreshCurrent.
		kanalCon.setTag(position);
		
		//Die Indexe müssen nun allerdings passen
		//Das Tag muss in Bezug zur Anzeige und den Kanals gesetzt werden.
		kanalCon.setKanalDaten(gateway,kanalNummer);
		// This must follow setKanalDaten, because setDelegate uses the data source and channel
		// number to ask isShown and to report the duty cycle state.
		kanalCon.setDelegate(this);
		((ViewPager)container).addView(kanalCon);
		
		return kanalCon;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		
	}

	@Override
	public void detailAnzeige(int kanalNummer) {
		delegate.kanalDetailAnzeige(kanalNummer);
	}

	@Override
	public void statusAnzeige(int kanalNummer) {
		delegate.senderStatusAnzeige(kanalNummer);
	}

	@Override
	public void backPressed() {
		delegate.backPressed();
	}

	@Override
	public boolean isShown(int anzeigeIndex) {
		return delegate.isShown(anzeigeIndex);
	}

	@Override
	public void connectionLost() {
		delegate.connectionLost();
	}

	@Override
	public void dutyCycleBlock(boolean block) {
		// Only changes are forwarded. Starting from false, reports of false, false, true give one
		// delegate call, with true.
		if(dutyCycleBlock == block)
			return;
		else{
			dutyCycleBlock = block;
			//Nutze den Delegate um Ganze Seite updatebar zu machen
			delegate.dutyCycleBlock(dutyCycleBlock);
		}
		
	}


}
