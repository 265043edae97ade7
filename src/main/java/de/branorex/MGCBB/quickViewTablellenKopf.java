/*
 * Builds a table-row header holding a logo image and a central button side by side. Both
 * constructors run init, so the logo is always added first and the button second. The row listens
 * for the button's clicks itself and hands them to a listener of the nested OnClickListener
 * interface.
 */
package de.branorex.MGCBB;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;

public class quickViewTablellenKopf extends TableRow implements View.OnClickListener
{

    protected ImageView Logo;
    protected Button Zentralknopf;
    protected Button BackButton;

    public quickViewTablellenKopf(Context context) {
		super(context);
		init();
	}

    public quickViewTablellenKopf(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
		// Aufbau der Quickview
		// +----------+--------------+
		// |  Logo    | Zentralknopf |
		// +----------+--------------+
		
		this.setGravity(Gravity.CENTER);
        this.setBackgroundColor(AlreStyling.alreSilber);
    	
    	// The logo takes the full cell, while the button only wraps its own text.
    	TableRow.LayoutParams logoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        TableRow.LayoutParams zentralparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        Logo = new ImageView(this.getContext());
        Logo.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.alrelogo,48));
        Logo.setAdjustViewBounds(true);

        // Konvertiere 48dip in pixel für Angabe setMaxHeight
        Resources rs = getResources();
        // Converts 48 dip to pixels using the screen density, e.g. a density of 2.0 gives 96 px,
        // so the logo's height cap looks the same on every screen.
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, rs.getDisplayMetrics());
        Logo.setMaxHeight((int) pixel);
        logoParams.span = 1;
        Logo.setLayoutParams(logoParams);
        this.addView(Logo);

        Zentralknopf = new Button(this.getContext());
        Zentralknopf.setText(this.getContext().getString(R.string.Zentral));
        Zentralknopf.setOnClickListener(this);
        Zentralknopf.setBackgroundResource(android.R.drawable.btn_default);
        zentralparams.span=1;
        zentralparams.gravity= Gravity.CENTER;
        Zentralknopf.setLayoutParams(zentralparams);
        this.addView(Zentralknopf);
	}
	
	interface OnClickListener {
        void zentralClicked(View view);

    }
	
	/**
	 * onClick calls the stored listener directly, so it must be set before the first click on the
	 * button.
	 */
	public void setOnClickListener(quickViewTablellenKopf.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
	
	private quickViewTablellenKopf.OnClickListener onClickListener;

    @Override
    public void onClick(View v) {
        // The click is dropped when AlreProtokoll.noDoubleClick() returns true.
        if (AlreProtokoll.noDoubleClick()) return;
        
        if (v == Zentralknopf)
    		onClickListener.zentralClicked(v);
    }
}
