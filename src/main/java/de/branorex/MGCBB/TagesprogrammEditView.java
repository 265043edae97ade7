package de.branorex.MGCBB;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This view edits a day program of 96 quarter hours. Field k starts k*15 minutes after midnight
 * and is drawn in column k/24, row k%24, so each column spans six hours.
 */
public class TagesprogrammEditView extends View implements View.OnTouchListener{

	//diese View enthaelt 96 Felder zum Umschalten,
	//4 Spalten zu je 24 Viertelstunden
	protected boolean[] bin_programm;
	protected boolean[] changed;
	protected String programm;
	protected TagesprogrammEditData dataSource;

    //finger selbst
    //bin nur am setzen oder resetten?
	protected boolean started;
	/**
	 * resetSet is the value one gesture paints: the inverse of the field under the finger at
	 * ACTION_DOWN.
	 */
	protected boolean resetSet;

    //Farbe ermitteln
    Paint paint = new Paint();
    //wenn wir die Daten benoetigen, ist es praktisch zu wissen in welchem Context wir sind
    protected Context mycontext;
    //heizen oder kuehlen? steuert die Farben
    protected boolean heizenKuehlen;

    //Dimensionsinfos
    protected float boxWidth;
    /**
     * These are cached by drawGrid for getNumberForCoordinates, so they only hold real sizes after
     * the first draw.
     */
    protected float boxHeight;
    protected int screenWidth;
    protected int screenHeight;


    //Konstruktoren und Init...

    public TagesprogrammEditView(Context context) {
        super(context);
        mycontext = context;
        //mache sich jeder seine eigene init
        init();
    }

    public TagesprogrammEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mycontext = context;
        //mache sich jeder seine eigene init
        init();
    }
    public TagesprogrammEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mycontext = context;
        //mache sich jeder seine eigene init
        init();
    }

    /**
     * bin_programm, and with it all touch editing, stays null until a program is parsed here.
     */
    public void setDataSource(TagesprogrammEditData data){
    	//Bindung sicherstellen
    	dataSource = data;
    	//Zeug der DS anfordern
    	programm=dataSource.getTagesprogramm(this);
    	//Heiz/Kuehlflag setzen - das steuert darzustellende Farben mit
    	heizenKuehlen = dataSource.heizenKuehlen(this);
    	//Programm auswerten
    	create_bin_programm();
    	//alles ist da - neu zeichnen!
    	invalidate();
    }

    /**
     * Each pair of hex characters holds 8 fields, second character first. Example: "A3" at the
     * start gives '3' = 0011, so fields 0 and 1 are on and 2 and 3 off, and 'A' = 1010, so fields
     * 5 and 7 are on and 4 and 6 off. At least 24 hex characters are needed; shorter or non-hex
     * input throws. A null program, or one containing "Fehler", leaves bin_programm as it was.
     */
    private void create_bin_programm() {
    	//je zwei Hex-Zeichen ergeben 8 Felder, jedes Bit ein Feld
    	//erst mal nichts, falls nix definiert...
    	if(programm==null)return;
    	//fehlerhafte Programme nicht versuchen zu verarbeiten
    	if(programm.indexOf("Fehler")!=-1)return;
		//daten rausinterpretieren.
		int shiftbuffer;

		//Daten ab in den Puffer
		bin_programm = new boolean [96];
		// There are 12 passes of 8 fields each. Pass i reads characters i/4 and i/4+1, so i=88
		// reads characters 22 and 23.
		for(int i=0;i<(2*48);i+=8){
			shiftbuffer = Integer.parseInt(programm.substring(i/4+1,i/4+2),16);
			if((shiftbuffer&0x1)==0)bin_programm[i]=false;
			else bin_programm[i]=true;
			if((shiftbuffer&0x2)==0)bin_programm[i+1]=false;
			else bin_programm[i+1]=true;
			if((shiftbuffer&0x4)==0)bin_programm[i+2]=false;
			else bin_programm[i+2]=true;
			if((shiftbuffer&0x8)==0)bin_programm[i+3]=false;
			else bin_programm[i+3]=true;
			shiftbuffer = Integer.parseInt(programm.substring(i/4,i/4+1),16);
			if((shiftbuffer&0x1)==0)bin_programm[i+4]=false;
			else bin_programm[i+4]=true;
			if((shiftbuffer&0x2)==0)bin_programm[i+5]=false;
			else bin_programm[i+5]=true;
			if((shiftbuffer&0x4)==0)bin_programm[i+6]=false;
			else bin_programm[i+6]=true;
			if((shiftbuffer&0x8)==0)bin_programm[i+7]=false;
			else bin_programm[i+7]=true;
		}
    }

    private void init(){
        paint.setColor(Color.BLACK);
        //hinter unseren Elementen ein nettes Silber
        this.setBackgroundColor(AlreStyling.alreSilber);
        this.setOnTouchListener(this);
    }

	public String getTagesprogramm() {
		return programm;
	}

    /**
     * Order matters: fields are filled first, then the grid and the hour labels are drawn over
     * them.
     */
    public void onDraw(Canvas canvas) {
        //zeichnen der Felder
        if(bin_programm!=null){
        	drawProgramm(canvas, programm);
        }
        drawGrid(canvas);
        drawTimes(canvas);
    }

    public void drawProgramm(Canvas canvas, String programm){
    	//Reaktion auf On-Draw Event
        int width = getWidth();
        int height = getHeight();

        //Vier Spalten zu je 24 Viertelstunden
        float boxWidth = (float)width/4;
        float boxHeight = (float)height/24;

        canvas.save();
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The index s*24+z runs down a column first, matching getNumberForCoordinates. With
        // heizenKuehlen false the heating colours are used, with true the cooling colours.
        for(int s=0;s<4;s++)
        	for(int z=0;z<24;z++){
        		//es muessen zwei verschiedene Farben dargestellt werden. Solche
        		//fuer Heizen und solche fuer Kuehlen...
        		if(heizenKuehlen == false){
        			if(bin_programm[s*24+z] == true){
        				paint.setColor(AlreStyling.komfortHeizenColor);
        			}
        			else{
        				paint.setColor(AlreStyling.ecoHeizenColor);
        			}
        		}
        		else{
        			if(bin_programm[s*24+z] == true){
        				paint.setColor(AlreStyling.komfortKuehlenColor);
        			}
        			else{
        				paint.setColor(AlreStyling.ecoKuehlenColor);
        			}
        		}
                canvas.drawRect(s*boxWidth, z*boxHeight, (s+1)*boxWidth, (z+1)*boxHeight, paint);
        	}
        canvas.restore();
    }

    public void drawGrid(Canvas canvas){
        //Reaktion auf On-Draw Event
        int width = getWidth();
        int height = getHeight();

        //Vier Spalten zu je 24 Viertelstunden
        float boxWidth = (float)width/4;
        float boxHeight = (float)height/24;

        screenWidth = width;
        screenHeight = height;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;

        //Canvas abspeichern
        canvas.save();
        //schwarzer Rand
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        for(int s=0;s<4;s++)
        	for(int z=0;z<24;z++){
                canvas.drawRect(s*boxWidth, z*boxHeight, (s+1)*boxWidth, (z+1)*boxHeight, paint);
        	}
        canvas.restore();

    }

    public void drawTimes(Canvas canvas){
        //Reaktion auf On-Draw Event
        int width = getWidth();
        int height = getHeight();

        //Vier Spalten zu je 24 Viertelstunden
        float boxWidth = (float)width/4;
        float boxHeight = (float)height/24;

        //darstellen der Zeit
        canvas.save();
        //weisse Schrift
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size equals one row height and the baseline is the bottom edge of row z, so each
        // label sits in its row.
        paint.setTextSize(boxHeight);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // There is one label per full hour, in every fourth row: s=1, z=8 gives 08:00. Since z is
        // a multiple of 4, the minutes are always 00.
        for(int s=0;s<4;s++)
        	for(int z=0;z<24;z+=4){
        		//jede volle Stunde beschriften
                canvas.drawText(String.format("%02d:%02d",s*6+z/4,((z)%4)*15),(s+0.5f)*boxWidth,(z+1)*boxHeight,paint);
        	}
        canvas.restore();
    }
    public boolean onTouch(View v, MotionEvent event){
    	v.performClick();
    	if(v!=TagesprogrammEditView.this)return false;
    	//ohne Programm nichts zu tun
    	if(bin_programm==null)return false;
    	// Returning true on ACTION_DOWN is what makes Android deliver the following MOVE and UP
    	// events to this listener.
    	if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
    		started=true;
    		//ermittle Zustand des Feldes. Das "resetSet" wird genutzt, um mit
    		//dem Finger gleiten zu koennen, um Bereiche mit demselben Zustand
    		//wie zum Zeitpunkt des Fingerdrucks zu setzen oder auf Reset zu
    		//setzen
    		resetSet = !getStateOfPosition(event.getX(),event.getY());
    		bin_programm[getNumberForCoordinates(event.getX(),event.getY())]=resetSet;
    		invalidate();
    		return true;
    	}
    	else if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
    		bin_programm[getNumberForCoordinates(event.getX(),event.getY())]=resetSet;
    		invalidate();
    		return true;
    	}
    	else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
    		// The string is rebuilt and published only once per gesture, when the finger lifts or
    		// a parent takes the gesture over.
    		started=false;
    		//Programmstring neu berechnen und schreiben
    		recalculateProgrammString();
    		return true;
    	}
    	return false;
    }

    //Programmstring neu berechnen
    protected void recalculateProgrammString() {
    	// This is the inverse of create_bin_programm. For every 8 fields the character for fields
    	// i+4..i+7 is written first, then the one for i..i+3, giving 24 uppercase hex characters.
    	// setDataSource sets dataSource before it builds bin_programm, so dataSource is set here.
    	programm="";
    	int shiftbuffer;
    	for(int i=0;i<(2*48);i+=8){
    		shiftbuffer = (((bin_programm[i+4]==true)?0x1:0x0)|(((bin_programm[i+5]==true)?0x2:0x0)|(((bin_programm[i+6]==true)?0x4:0x0)|(((bin_programm[i+7]==true)?0x8:0x0)))));
    		programm+=String.format("%1X",shiftbuffer);
    		shiftbuffer = (((bin_programm[i]==true)?0x1:0x0)|(((bin_programm[i+1]==true)?0x2:0x0)|(((bin_programm[i+2]==true)?0x4:0x0)|(((bin_programm[i+3]==true)?0x8:0x0)))));
    		programm+=String.format("%1X",shiftbuffer);
    	}
    	//und publishen
    	dataSource.setProgramm(this, programm);
	}

	//Feld-Status ermitteln
    protected boolean getStateOfPosition(float x, float y) {
    	if(bin_programm==null)return false;
    	return bin_programm[getNumberForCoordinates(x, y)];
	}

    /**
     * Column comes from x and row from y, both truncated: x=1.5*boxWidth and y=3.2*boxHeight give
     * 1*24+3 = 27. The row is clamped to 0..23, so a finger dragged above or below the grid stays
     * in its column, and clamping to 0..95 keeps a finger dragged past the sides inside the array.
     */
    protected int getNumberForCoordinates(float x, float y){
    	//Spalte: gerundet x-Koordinate durch Breite einer Spalte
    	//Zeile: gerundet y-Koordinate durch Hoehe einer Zeile
    	int retval = (int)(x/boxWidth)*24+Math.max(0, Math.min(23, (int)(y/boxHeight)));
    	if(retval>95)retval=95;
    	if(retval<0)retval=0;
    	return retval;
    }

	//Datenquelle fuer das Tagesprogramm
    interface TagesprogrammEditData{
    	String getTagesprogramm(TagesprogrammEditView dc);
    	/**
    	 * This receives the complete 24-character string after every finished gesture.
    	 */
    	void setProgramm(TagesprogrammEditView dc, String programm);
    	boolean heizenKuehlen(TagesprogrammEditView dc);
    }
}
