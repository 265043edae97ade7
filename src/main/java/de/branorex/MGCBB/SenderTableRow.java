/*
 * Shows one sensor as a table row with type, learning-mode, battery and connection images, built
 * in that column order by the constructor. setSenderDaten fills in the images and stores the
 * sender's type name as the tag and its array index as the view id. SenderStatus reads that tag
 * and id back when a delete button added to the row is clicked.
 */
package de.branorex.MGCBB;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

public class SenderTableRow extends TableRow {

	private ImageView bezeichnerImage;
	private ImageView anlernImage;
	private ImageView battImage;
	private ImageView verbindungImage;
	private Button senderLoeschen;

	public SenderTableRow(Context context) {
		super(context);
		init();	
	}
	
	public SenderTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		this.setGravity(Gravity.LEFT);
		
		// All four images share this one weighted params instance, so they split the row's width
		// equally.
		TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		params.setMargins(AlreStyling.tableRowMargin, AlreStyling.tableRowMargin, AlreStyling.tableRowMargin, AlreStyling.tableRowMargin);
		
		
		bezeichnerImage = new ImageView(this.getContext());
		// The type image set here is replaced according to the sender type by setSenderDaten.
		bezeichnerImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.ist,128));
		bezeichnerImage.setAdjustViewBounds(true);
		bezeichnerImage.setLayoutParams(params);
		addView(bezeichnerImage);
		
		anlernImage = new ImageView(this.getContext());
		anlernImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.zuerstetzen3,128));
		anlernImage.setAdjustViewBounds(true);
		anlernImage.setLayoutParams(params);
		addView(anlernImage);
		
		battImage = new ImageView(this.getContext());
		battImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.zuersetzen1,128));
		battImage.setAdjustViewBounds(true);
		battImage.setLayoutParams(params);
		addView(battImage);
		
		verbindungImage = new ImageView(this.getContext());
		verbindungImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.nofunk,128));
		verbindungImage.setAdjustViewBounds(true);
		verbindungImage.setLayoutParams(params);
		addView(verbindungImage);
		
		this.setGravity(Gravity.CENTER_VERTICAL);
		// The row starts with default table params, which SenderStatus replaces before adding the
		// row.
		this.setLayoutParams(new TableLayout.LayoutParams());
		
	}
	
	public void setSenderDaten(SenderDaten senderDaten, int position) {
		// A null sender leaves the row as the constructor built it, with no tag or id set.
		if(senderDaten == null) return;
		
		// The battery image shows when the battery is empty, the connection image when the sender
		// is unreachable, and the learning image while it is in learning mode.
		if(senderDaten.istBattierLeer()) {
			battImage.setVisibility(VISIBLE);
		} else {
			battImage.setVisibility(INVISIBLE);
		}
		
		if(senderDaten.istErreichbar()) {
			verbindungImage.setVisibility(INVISIBLE);
		} else {
			verbindungImage.setVisibility(VISIBLE);
		}
		
		if(senderDaten.istImAnlernModus()) {
			anlernImage.setVisibility(VISIBLE);
		} else {
			anlernImage.setVisibility(INVISIBLE);
		}
		
		// Resets the battery and connection images on every call because type 300 and an open
		// window contact replace them below.
		battImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.zuersetzen1,128));
		verbindungImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.nofunk,128));
		switch(senderDaten.getSenderTypNr()) {
			case 1:
				bezeichnerImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.ist,128));
				break;
			case 2:
				bezeichnerImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.sollist,128));
				break;
			case 3:
				bezeichnerImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.sollistschalter,128));
				break;
			case 4:
				bezeichnerImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.ecosender,128));
				break;
			case AlreProtokoll.DEVICE_TYPE_WINDOW_CONTACT: // Fensterkontakt
				bezeichnerImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.tuer_und_fenster_kontakt,128));
				// This cast requires any sender reporting the window-contact type number to be a
				// KontaktSensor. An open window forces the connection column visible with the
				// open-window image, whatever the sender's reachability.
				if(((KontaktSensor)senderDaten).isFensterOffen()) {
					verbindungImage.setVisibility(VISIBLE); 
					verbindungImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.fenster_auf,128));
				}
				break;
			case 300: // Bedienteil
				bezeichnerImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.bedienteil,128));
				// Type 300 swaps the battery column's image, but its visibility still follows
				// istBattierLeer().
				battImage.setImageBitmap(AlreStyling.decodeImage(getResources(),R.drawable.ftrcuderror,128));
				break;
			default:
				// Unknown type numbers leave the type column empty.
				bezeichnerImage.setImageBitmap(null);
				break;
		}
		
		// SenderStatus.onClick casts this tag to String and passes this id to deleteSender as the
		// sender's position.
		setTag(senderDaten.getSenderTyp());
		setId(position);
	}
	
	public void update() {
	}

}
