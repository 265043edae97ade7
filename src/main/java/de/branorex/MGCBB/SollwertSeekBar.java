package de.branorex.MGCBB;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The setpoint slider of a room (layout activity_kanal_control).
 */
public class SollwertSeekBar extends SeekBar {

	public SollwertSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
