/*
 * Dialog preference that edits one int through a SeekBar and shows a formatted label above it. The
 * constructor reads message, units, default, max and key from the XML attributes.
 * onCreateDialogView builds the views and loads the stored value, onBindDialogView resets the bar,
 * onProgressChanged updates the label and a pending value as the user drags, and onDialogClosed
 * stores that pending value only when OK was pressed. The stored number is always the raw SeekBar
 * progress; the offsets added for particular keys or units change only the text shown.
 */
package com.garmevik.uAccess;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekbarPreference extends
		DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	
	private Context context;
	private SeekBar seekBar;
	private TextView messageView;
	private TextView valueView;
	private String message;
	private String units = null;
	private int defaultValue;
	private int maxValue;
	private int value = 0;
	private int pendingValue = 0;
	private String key = null;

	
	public SeekbarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
		// Attributes are read from the Android namespace; "text" serves as the units suffix, and
		// "key" picks the display offsets below.
		this.message = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","dialogMessage");
		this.units = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		// A missing defaultValue becomes 0 and a missing max becomes 100.
		this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
		this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		this.key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
	}

	
	@Override
	protected View onCreateDialogView()
	{
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		messageView = new TextView(context);
		if(message!=null) {messageView.setText(message);}
		layout.addView(messageView);

		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Reloads value from storage each time the view is built, because onDialogClosed writes
		// pendingValue to storage but never updates value.
		if (shouldPersist())
		{
			value = getPersistedInt(defaultValue);
		}
		// setMax comes before setProgress so that a value above the bar's previous maximum is not
		// clamped.
		seekBar.setMax(maxValue);
		seekBar.setProgress(value);

		// Each branch recomputes the text from the raw value, so when several match, the last one
		// wins. For example, with units "dBm" a value of 30 shows "-80dBm", and key
		// "monitorIntervalPref" with value 10 shows "15". This logic is repeated in
		// onProgressChanged, and the two must change together.
		String t = String.valueOf(value);	
        if (units != null && units.equals("dBm"))
        {
            t = String.valueOf(value - 110);
        }
        
        if (key != null && key.equals("monitorIntervalPref"))
        {
            t = String.valueOf(value + 5);
        }
        
        if (key != null && key.equals("motionCheckTimeoutPref"))
        {
            t = String.valueOf((value + 1));
        }
        
        if (key !=null && key.equals("autoUploadThreshold"))
        {
        	t = String.valueOf((value + 2));	
        }
                
        // units is appended directly with no space.
        valueView.setText((units != null) ? t.concat(units) : t);

		return layout;
	}

	
	@Override
	protected void onBindDialogView(View v)
	{
		super.onBindDialogView (v);
		// Reapplied on each bind so the SeekBar shows value, and OK keeps it, when the dialog
		// reopens.
		seekBar.setMax(maxValue);
		seekBar.setProgress(value);
		pendingValue = value;
	}

	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		super.onSetInitialValue (restore, defaultValue);
		
		if (restore)
		{
			// When restoring without persistence, value falls back to 0 rather than to the XML
			// default.
			value = shouldPersist()? getPersistedInt(this.defaultValue) : 0;
		}
		else
		{
			// The passed default must be an Integer: null fails on unboxing, and any other type
			// fails on the cast.
			value = (Integer) defaultValue;
		}
	}

	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// Cancel or dismiss discards pendingValue, and storage keeps its old value.
		if (positiveResult)
		{
			if (shouldPersist())
			{
				persistInt(pendingValue);
			}

			// The listener is told after the value has already been stored, and its return value
			// is ignored, so it cannot reject the change.
			callChangeListener(new Integer(pendingValue));
		}
	}

	
	/**
	 * Called while the user drags and also when setProgress runs in onBindDialogView, so
	 * pendingValue tracks the bar either way.
	 */
	public void onProgressChanged (SeekBar seek, int value, boolean fromTouch)
	{
		//Set up the value shown in the dialog. This should be set to have a lower bound of -110 dBm.
		String t = String.valueOf(value);
		// Progress 0 maps to -110, so with max 100 the label runs from -110 to -10 dBm.
		if (units != null && units.equals("dBm"))
		{
		    t = String.valueOf(value - 110);
		}		
		
		if (key != null && key.equals("monitorIntervalPref"))
		{
		    t = String.valueOf(value + 5);
		}
		
		if (key != null && key.equals("motionCheckTimeoutPref"))
		{
		    t = String.valueOf((value + 1));
		}
		
		if (key !=null && key.equals("autoUploadThreshold"))
		{
        	t = String.valueOf((value + 2));	
		}
		
		// The label is formatted the same way as in onCreateDialogView, for example progress 5
		// with key "autoUploadThreshold" shows "7".
		valueView.setText((units != null) ? t.concat(units) : t);
		
		//Remember the value to persist when the dialog is closed.
		pendingValue = value;		
	}

	
	/**
	 * Required by the listener interface; touch start and stop need no handling because
	 * onProgressChanged already tracks every change.
	 */
	public void onStartTrackingTouch(SeekBar seek)
	{
	}

	
	public void onStopTrackingTouch(SeekBar seek)
	{
	}
}
