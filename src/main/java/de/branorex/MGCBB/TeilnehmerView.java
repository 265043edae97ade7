/*
 * Shows up to 32 participants as a grid of boxes whose on/off state comes from the bits of an int,
 * and lets the user toggle them by touch. setSize picks the grid shape and a bit mask,
 * setTeilnehmer unpacks the int into a boolean array, and onDraw paints fills, borders and names
 * from that array. A touch-down flips the touched box, dragging copies that new state to each box
 * passed over, and lifting or cancelling packs the array back into an int and reports it through
 * the data source. setTeilnehmer and a first draw must come before touches, since they create the
 * array and set the box sizes used to map coordinates.
 */
package de.branorex.MGCBB;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Grid of participants that can be switched on and off by touch.
 */
public class TeilnehmerView extends View implements View.OnTouchListener {

    Paint paint = new Paint();
    protected Context mycontext;

    /**
     * One entry per bit of teilnehmer, index i matching bit i; it is 32 long even when fewer boxes
     * are shown.
     */
    protected boolean[] bin_teilnehmer;
    protected int teilnehmer;

    /**
     * Has the low wievieleInsgesamt bits set; getTeilnehmer uses it to hide bits for boxes that
     * are not shown.
     */
    private int validMask;
    /**
     * State chosen on touch-down, the opposite of the touched box, then applied to each box the
     * drag reaches.
     */
    protected boolean resetSet;

    private int spaltenAnzahl;
    private int zeilenAnzahl;
    private int wievieleInsgesamt;

    interface TeilnehmerViewData {
        String nameVonTeilnehmer(int iNr);
        void teilnehmerUpdate(int teilnehmer);
    }

    protected TeilnehmerViewData dataSource;
    protected boolean started;

    /**
     * Box size from the last drawGrid call; getNumberForCoordinates divides touch positions by
     * these.
     */
    protected float boxWidth;
    protected float boxHeight;
    protected boolean[] changed;
    protected int screenWidth;
    protected int screenHeight;

    public void setDataSource(TeilnehmerViewData ds) {
        dataSource = ds;
    }

    public void setSize(int wievieleTeilnehmer){
        this.wievieleInsgesamt = wievieleTeilnehmer;
        // Counts up to 8 get 2 columns by 4 rows, up to 16 get 4x4, up to 24 get 4x6 and above 24
        // get 4x8; zero or negative counts fall into the 2x4 case.
        if (wievieleTeilnehmer <= 8) {
            spaltenAnzahl = 2;
            zeilenAnzahl = 4;
        }
        if ( (wievieleTeilnehmer > 8) && (wievieleTeilnehmer <=16)) {
            spaltenAnzahl = 4;
            zeilenAnzahl = 4;
        }
        if ((wievieleTeilnehmer > 16) && (wievieleTeilnehmer <=24)) {
            spaltenAnzahl = 4;
            zeilenAnzahl = 6;
        }
        if (wievieleTeilnehmer > 24) {
            spaltenAnzahl = 4;
            zeilenAnzahl = 8;
        }
        // For 5 participants this gives (1<<5)-1 = 31, binary 11111.
        validMask = (1<<wievieleInsgesamt)-1;
        // Java takes the shift distance mod 32, so 1<<32 is 1 and the formula would give 0; the
        // all-ones mask is set explicitly instead.
        if (wievieleInsgesamt >= 32) {
            validMask = 0xffffffff;
        }
        invalidate();
    }


    public void setTeilnehmer(int teilnehmer){
        this.teilnehmer = teilnehmer;
        create_bin_teilnehmer();
        invalidate();
    }

    private void create_bin_teilnehmer(){
        // Bit i of teilnehmer becomes entry i, so 5 (binary 101) sets entries 0 and 2 and clears
        // the rest.
        bin_teilnehmer = new boolean[32];
        int mask=1;
        for (int i = 0; i < 32; i++) {
            if ( (teilnehmer&mask)==0){
                bin_teilnehmer[i] = false;
            } else {
                bin_teilnehmer[i] = true;
            }
            mask = mask << 1;
        }
    }




    public TeilnehmerView(Context context) {
        super(context);
        mycontext = context;
        init();
    }


    public TeilnehmerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mycontext = context;
        init();
    }

    public TeilnehmerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mycontext = context;
        init();
    }

    private void init() {
        paint.setColor(Color.BLACK);
        setBackgroundColor(isInEditMode() ? Color.GRAY : AlreStyling.alreSilber);
        this.setOnTouchListener(this);

    }

    public int getTeilnehmer(){
        // Bits above the shown count are dropped, so with 5 boxes a stored 0x25 returns 0x05.
        return teilnehmer & validMask;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // alles neu zeichen
        drawTeilnehmer(canvas);
        // drawGrid also stores the box size used by touch handling, so touches map to boxes only
        // after a draw.
        drawGrid(canvas);
        drawNames(canvas);
    }

    public void drawTeilnehmer(Canvas canvas){
        int width = getWidth();
        int height = getHeight();
        float boxWidth = 1.0f*width / spaltenAnzahl;
        float boxHeight = 1.0f*height / zeilenAnzahl;

        canvas.save();
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int counter = 0;
        // The outer loop walks columns and the inner loop rows, so boxes are numbered down each
        // column; counter ends both loops once each participant has a box, leaving trailing cells
        // blank.
        for (int i = 0;  (i < spaltenAnzahl) && (counter < wievieleInsgesamt); i++){
            for(int j=0;  (j < zeilenAnzahl) && (counter < wievieleInsgesamt); j++){
                if (bin_teilnehmer[counter]){
                    // Active boxes get one color when the view is enabled and another when
                    // disabled; inactive boxes match the background.
                    if (isEnabled())
                        paint.setColor(AlreStyling.alreKlimatechnik);
                    else
                        paint.setColor(AlreStyling.alreSonstiges);
                } else {
                    paint.setColor(AlreStyling.alreSilber);
                }
                canvas.drawRect(i*boxWidth,j*boxHeight , (i+1)*boxWidth ,(j+1)*boxHeight , paint);
                counter++;
            }
        }
        canvas.restore();

    }

    public void drawGrid(Canvas canvas){
        int width = getWidth();
        int height = getHeight();
        float boxWidth = 1.0f*width / spaltenAnzahl;
        float boxHeight = 1.0f*height / zeilenAnzahl;

        // Stored for touch mapping, which has no canvas of its own to measure.
        screenWidth = width;
        screenHeight = height;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        canvas.save();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.STROKE);
        int counter = 0;
        for (int i = 0;  (i < spaltenAnzahl) && (counter < wievieleInsgesamt); i++){
            for(int j=0;  (j < zeilenAnzahl) && (counter < wievieleInsgesamt); j++){
                canvas.drawRect(i*boxWidth , j*boxHeight , (i+1)*boxWidth , (j+1)*boxHeight , paint);
                counter++;
            }
        }
        canvas.restore();




    }

    public void drawNames(Canvas canvas){
        int width = getWidth();
        int height = getHeight();
        float boxWidth = 1.0f*width / spaltenAnzahl;
        float boxHeight = 1.0f*height / zeilenAnzahl;

        canvas.save();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.LEFT);
        // Text height is 60% of the box height and the baseline sits at 75%, so a name fits inside
        // one row.
        paint.setTextSize(boxHeight*0.6f);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int counter = 0;
        for (int i = 0;  (i < spaltenAnzahl) && (counter < wievieleInsgesamt); i++){
            for(int j=0;  (j < zeilenAnzahl) && (counter < wievieleInsgesamt); j++){

                String name = dataSource.nameVonTeilnehmer(counter);
                if (bin_teilnehmer[counter]){
                    paint.setColor(Color.WHITE);
                } else {
                    // Inactive names are drawn in mid gray, active ones in white.
                    paint.setColor(0xFF7F7F7F);
                }

                float txtLeft = i*boxWidth + 0.05f*boxWidth;
                float txtTop = j*boxHeight + 0.05f*boxHeight;
                float txtRight = i*boxWidth + 0.95f*boxWidth;
                float txtBottom = j*boxHeight + 0.95f*boxHeight;

                // Each name is clipped to its box minus a 5% margin on every side, replacing the
                // previous box's clip, so long names are cut off rather than running into
                // neighbours; the final restore resets the clip.
                canvas.clipRect(txtLeft, txtTop, txtRight, txtBottom, Region.Op.REPLACE);

                paint.setSubpixelText(true);
                paint.setAntiAlias(true);
                canvas.drawText(name, txtLeft, j*boxHeight + 0.75f*boxHeight, paint);
                counter++;
            }
        }
        canvas.restore();

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.performClick();
        if (view != this)
            return false;

        // touch an Position senken.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            started = true;
            // The new state is the inverse of the touched box, so touching an active box starts a
            // drag that clears boxes.
            resetSet = ! getStateOfPosition(motionEvent.getX(), motionEvent.getY());
            bin_teilnehmer[getNumberForCoordinates(motionEvent.getX(), motionEvent.getY())] = resetSet;
            invalidate();
            return true;
        }

        // moving applies the state chosen on the initial touch to the moved to areas
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE ) {
            bin_teilnehmer[getNumberForCoordinates(motionEvent.getX(), motionEvent.getY())] = resetSet;
            invalidate();
            return true;
        }

        // touch losgelassen, Teilnehmer updaten
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP ) {
            started = false;
            // Only the release writes back into teilnehmer and notifies the data source; during a
            // drag only the array and the drawing change.
            recalculateTeilnehmer();
            return true;
        }

        // bewegt sich nich mehr im Bereich.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL ) {
            // A cancelled gesture keeps the boxes changed so far and reports them like a release.
            started = false;
            recalculateTeilnehmer();
            return true;
        }

        return false;
    }

    /**
     * Entries past the shown count keep the bits from the last setTeilnehmer call and reach
     * teilnehmerUpdate unchanged; only getTeilnehmer masks them off.
     */
    protected void recalculateTeilnehmer(){
        this.teilnehmer = 0;
        int mask = 1;
        for (int i = 0; i < 32; i++) {
            if (bin_teilnehmer[i]) {
                teilnehmer |= mask;
            }
            mask = mask << 1;
        }
        dataSource.teilnehmerUpdate(teilnehmer);
    }

    protected boolean getStateOfPosition(float screenX, float screenY) {
        return bin_teilnehmer[getNumberForCoordinates(screenX, screenY)];
    }

    protected int getNumberForCoordinates(float screenX, float screenY){
        // Columns are not limited here; the index clamp below catches positions left or right of
        // the grid.
        int colnum = (int) (screenX/boxWidth);
        // A finger above or below the grid stays in its column's first or last row.
        int rownum = Math.max(0, Math.min(zeilenAnzahl - 1, (int) (screenY/boxHeight)));
        // boxes are numbered column by column
        int dValue = zeilenAnzahl*colnum+rownum;
        // Clamping keeps the index inside the shown boxes: with 4 rows and 10 participants, a
        // touch in column 2 row 3 gives 4*2+3 = 11, which becomes 9.
        if (dValue > wievieleInsgesamt - 1)
            dValue = wievieleInsgesamt - 1;
        if (dValue < 0)
            dValue = 0;
        return dValue;
    }
}
