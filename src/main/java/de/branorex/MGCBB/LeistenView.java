package de.branorex.MGCBB;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class LeistenView extends ViewPager implements LeistenViewAdapter.LeistenViewAdapterClick {

	//Rückgabe der View an den Besitzer
	interface LeistenViewActions {
		public void kanalDetailsPressed(int Kanalnummer);
		public void senderStatusPressed(int kanalNummer);
		public void backPressed();
		public void connectionLost();
		public void dutyCycleBlock(boolean block);
	}
	 
	protected LeistenViewAdapter viewAdapter;
	private LeistenViewActions delegate;
	
	/**
	 * This is the page index of the selected page. Pages are found through their tag, which the
	 * adapter sets to the page position.
	 */
	private int currentView = 0;
	
	public void refreshCurrent(){
		//Als View des ViewPagers wird das Kanalcontrol jedes mal neu erzeugt.
		//Gefundene View muss nun aktualisiert werden.
		LeistenKanalView cView = (LeistenKanalView)findViewWithTag(currentView);
		// The page may not be instantiated yet. In that case nothing is refreshed.
		if(cView != null){
			cView.gotSelected();
		}
	}
	
	public LeistenView(Context context) {
		super(context);
			
		init();
	}

	public LeistenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setDelegate(LeistenViewActions dele){
		delegate = dele;
	}
	
	
	@Override
	public void kanalDetailAnzeige(int kanalnummer) {
		delegate.kanalDetailsPressed(kanalnummer);
	}

	@Override
	public void senderStatusAnzeige(int kanalNummer) {
		delegate.senderStatusPressed(kanalNummer);
	}

	@Override
	public void backPressed() {
		delegate.backPressed();
	}
	
	private ViewPager.SimpleOnPageChangeListener mylistener = new ViewPager.SimpleOnPageChangeListener(){
		
		@Override
		public void onPageSelected(int arg0) {
			
			//Je nach Seite wird der entsprechende View neu ausgewählt
			
			LeistenKanalView view = (LeistenKanalView)findViewWithTag(arg0);
			
			//Das Kanalcontrol erhält die Meldung dass es nun in der ViewDisplay hirarchie angezeigt wird 
			currentView = arg0;
			
			if(view  != null)
				view.gotSelected();
		}
		
	};

	//Hierüber kommen, die Daten von dem Ganzen
	public void setDataSource(datenZugriff zugriff){	
		viewAdapter.setDataSource(zugriff);
		// The adapter's delegate must be set before pages are instantiated, since each new page
		// asks isShown through it.
		viewAdapter.setDelegate(this);
		//Update der Base Dependencies
		
		zugriff.senderStatusHolen();
		zugriff.getKanalInfo();
		
		viewAdapter.notifyDataSetChanged();
	}
	
	private void init(){
		viewAdapter = new LeistenViewAdapter(this.getContext()); 
		this.setAdapter(viewAdapter);
		addOnPageChangeListener(mylistener);
		this.setCurrentItem(1);
	}

	@Override
	public boolean isShown(int anzeigeIndex) {
		// This compares display indices, not channel numbers.
		return anzeigeIndex==currentView;
	}

	@Override
	public void connectionLost() {
		delegate.connectionLost();
	}

	@Override
	public void dutyCycleBlock(boolean block) {
		delegate.dutyCycleBlock(block);
	}

}
