/*
 * Holds one achievement row's title and subtitle text views and its icon image view.
 */
package com.garmevik.uAccess.Activity;

import android.widget.ImageView;
import android.widget.TextView;

class AchievementViewHolder {
   TextView title;
   TextView subtitle;
   ImageView icon;
}
