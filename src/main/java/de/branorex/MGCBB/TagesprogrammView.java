/*
 * Draws a day program as 24 hourly coloured bars with a black marker at the current time. On every
 * onDraw the view pulls the program string, heat/cool flag and time from its data source. Without
 * a data source it draws a fixed sample string and flips between heating and cooling colours every
 * second. waitingForUpdate and isUpdated toggle the valid flag, which switches the background to
 * silver until the next update.
 */
package de.branorex.MGCBB;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

public class TagesprogrammView extends View {

	private final float SCALE = 0.9f; 	// fraction of view to use for display
	Paint paint;
	protected boolean valid;	// current display flag 
	
	/**
	 * Queried once per onDraw, so the view always shows the source's current values.
	 */
	interface TagesprogrammViewData {
		String getTagesprogramm(TagesprogrammView tpv);
		boolean getHeizenKuehlen(TagesprogrammView tpv); // true = kuehlen, false = heizen
		Time getZeit(TagesprogrammView tpv);
		
	}

	public TagesprogrammView(Context context) {
		super(context);
		valid = true;
		paint = new Paint();
		init();
	}

	public TagesprogrammView(Context context, AttributeSet attrs) {
		super(context, attrs);
		valid = true;
		paint = new Paint();
		init();
	}


	public TagesprogrammView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		valid = true;
		paint = new Paint();
		init();
	}

	protected TagesprogrammViewData dataSource;
	public void setDataSource(TagesprogrammViewData tpvd) {
		dataSource = tpvd;
	}
	
	protected boolean heizkuehl; // true -> kuehlen, false-> heizen
	protected Time aktuelleZeit;
	
	public void init() {
		paint.setColor(Color.BLACK);
		setBackgroundColor(AlreStyling.alreSonstiges);

		aktuelleZeit = new Time();		
	}

	public void waitingForUpdate() {
		valid = false;
	}
	
	public void isUpdated() {
		valid = true;
	}
	
	public String tagesprogramm() {
		return dataSource.getTagesprogramm(this);	
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		// A silver background marks data that is still waiting for an update.
		if (valid)
			setBackgroundColor(AlreStyling.alreSonstiges);
		else
			setBackgroundColor(AlreStyling.alreSilber);
		
		String dieProgrammzeichenkette;
		if (dataSource != null) {
			dieProgrammzeichenkette = dataSource.getTagesprogramm(this);
			aktuelleZeit = dataSource.getZeit(this);
			heizkuehl = dataSource.getHeizenKuehlen(this);
		}
		else {
			dieProgrammzeichenkette = "0123456789ABCDEF01234567";
			aktuelleZeit.setToNow();

			// Even seconds select cooling colours and odd seconds heating colours. For example, at
			// second 7, (7/2)*2 = 6 ≠ 7, which gives heating.
			heizkuehl = ((aktuelleZeit.second / 2) * 2 == aktuelleZeit.second);
			
		}
		
		// A string containing "Fehler" suppresses the bars, but the time marker is still drawn.
		if ( (dieProgrammzeichenkette != null) && (dieProgrammzeichenkette.indexOf("Fehler") == -1) )
			drawProgramm(canvas, dieProgrammzeichenkette);
		
		if (aktuelleZeit != null)
			drawZeitMarker(canvas, aktuelleZeit);
	}
	
	protected void drawZeitMarker(Canvas canvas, Time zeit) {
		// With a width of 480, the bars span 432 px, so deltaX = 18 px per hour and offsetX = 24
		// px. At 14:30 the marker starts at 24 + 252 + 9 = 285 and is 4.5 px wide.
		float deltaX = (getWidth() * SCALE ) / 24f;
		float offsetX = (getWidth() * (1f - SCALE)) / 2f;
		
		
		canvas.save();
		paint.setColor(Color.BLACK);

		float zeitMarkerX = offsetX + (zeit.hour * deltaX) + ((zeit.minute * deltaX) / 60f);
		
		// The marker spans the full view height, unlike the bars, which keep the vertical margin.
		canvas.drawRect(zeitMarkerX, 0 * 0, zeitMarkerX + (deltaX / 4f), 1*getHeight()+0, paint);
		
		canvas.restore();
	}

	/**
	 * The program string needs at least 24 characters, because indices up to 23 are read.
	 */
	protected void drawProgramm(Canvas canvas,final String programm) {
		float offsetX = (getWidth() * (1f - SCALE)) / 2f;
		float offsetY = (getHeight() * (1f - SCALE)) / 2f;
		float deltaX = (getWidth() * SCALE ) / 24f;
		float deltaY = (getHeight() * SCALE);
		int c;
		
		canvas.save();
		for (int i=0; i<24; i++)  {
			// Zeichen innerhalb jedes Paares vertauscht auslesen
			int index;
			// Bar 0 reads character 1, bar 1 reads character 0, and bar 23 reads character 22.
			if ( (i / 2) * 2 == i)
				index = i + 1;
			else
				index = i - 1;

			c = colorForChar(programm.charAt(index), heizkuehl);

			paint.setColor(c);

			canvas.drawRect(offsetX + i * deltaX, offsetY, offsetX + (i+1) * deltaX, offsetY + deltaY, paint);
		}
		canvas.restore();
	}

	/**
	 * '0' gives the pure eco colour and 'F'/'f' the pure komfort colour. Each other hex digit
	 * mixes komfort and eco with weights that sum to 4. The komfort weight equals the number of
	 * set bits in the digit, for example '6' (0110) gives 2:2 and 'E' (1110) gives 3:1. Any other
	 * character gets the background colour, so its bar blends in.
	 */
	public static int colorForChar(char symbol, boolean kuehlen) 
	{
		int color;
		
		int komfortColor,ecoColor;
		if (kuehlen) {
			komfortColor = AlreStyling.komfortKuehlenColor;
			ecoColor = AlreStyling.ecoKuehlenColor;
		}
		else {
			komfortColor = AlreStyling.komfortHeizenColor;
			ecoColor = AlreStyling.ecoHeizenColor;
		}
		
		switch (symbol) {
		case '0':   color = (kuehlen ? AlreStyling.ecoKuehlenColor : AlreStyling.ecoHeizenColor);
		break;
		case '1':  	color = AlreStyling.colormix(komfortColor, 1, ecoColor, 3);
		break;
		case '2':  	color = AlreStyling.colormix(komfortColor, 1, ecoColor, 3);
		break;
		case '3':  	color = AlreStyling.colormix(komfortColor, 2, ecoColor, 2);
		break;
		case '4':  	color = AlreStyling.colormix(komfortColor, 1, ecoColor, 3);
		break;
		case '5':  	color = AlreStyling.colormix(komfortColor, 2, ecoColor, 2);
		break;
		case '6':  	color = AlreStyling.colormix(komfortColor, 2, ecoColor, 2);
		break;
		case '7':  	color = AlreStyling.colormix(komfortColor, 3, ecoColor, 1);
		break;
		case '8':  	color = AlreStyling.colormix(komfortColor, 1, ecoColor, 3);
		break;
		case '9':  	color = AlreStyling.colormix(komfortColor, 2, ecoColor, 2);
		break;
		case 'a':
		case 'A':  	color = AlreStyling.colormix(komfortColor, 2, ecoColor, 2);
		break;
		case 'b':   	
		case 'B':   	color = AlreStyling.colormix(komfortColor, 3, ecoColor, 1);
		break;
		case 'c':
		case 'C':   	color = AlreStyling.colormix(komfortColor, 2, ecoColor, 2);
		break;
		case 'd':
		case 'D':  	color = AlreStyling.colormix(komfortColor, 3, ecoColor, 1);
		break;
		case 'e':
		case 'E':   	color = AlreStyling.colormix(komfortColor, 3, ecoColor, 1);
		break;
		case 'f':
		case 'F':   	color = (kuehlen ? AlreStyling.komfortKuehlenColor : AlreStyling.komfortHeizenColor);
		break;
		default: color = AlreStyling.alreSonstiges;
		}
		
		return color;
	}
}
