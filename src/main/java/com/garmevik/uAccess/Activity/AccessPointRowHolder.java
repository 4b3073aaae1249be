package com.garmevik.uAccess.Activity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder for one access point row: the top and bottom text plus two icons.
 */
class AccessPointRowHolder {
	TextView topText;
	TextView bottomText;
	ImageView icon;
	ImageView extraIcon;
}
