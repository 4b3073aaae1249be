package com.garmevik.uAccess.Activity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder for one access point row: its top and bottom text, signal icon and lock icon.
 */
class AccessPointRowHolder {
	TextView topText;
	TextView bottomText;
	ImageView signalIcon;
	ImageView lockIcon;
}
