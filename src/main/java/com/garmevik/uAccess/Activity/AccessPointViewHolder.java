package com.garmevik.uAccess.Activity;

import android.widget.ImageView;
import android.widget.TextView;

class AccessPointViewHolder {
   TextView title;
   TextView subtitle;
   ImageView icon;
}
