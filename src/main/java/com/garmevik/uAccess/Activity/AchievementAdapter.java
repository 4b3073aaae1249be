package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevik.uAccess.Achievement;
import com.garmevik.uAccess.R;

import java.util.ArrayList;

/**
 * An adapter class to bridge the Achievement class and the array adapter controlling the displayed list.
 */
class AchievementAdapter extends ArrayAdapter {

	final Achievements achievements;
	private ArrayList items;

	public AchievementAdapter(Achievements achievements, Context context, int textViewResourceId, ArrayList items) {
		super(context, textViewResourceId, items);
		this.achievements = achievements;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView and its tagged holder when one is given. Otherwise it inflates
		// achieve_row and stores the looked-up views in the tag.
		View v = convertView;
		AccessPointViewHolder accessPointViewHolder;
		if (v == null) {
			LayoutInflater li = (LayoutInflater)achievements.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.achieve_row, null);

			accessPointViewHolder = new AccessPointViewHolder();
			accessPointViewHolder.title = (TextView)v.findViewById(R.id.toptext);
			accessPointViewHolder.subtitle = (TextView)v.findViewById(R.id.bottomtext);

			accessPointViewHolder.icon = (ImageView)v.findViewById(R.id.imageView1);

			v.setTag(accessPointViewHolder);
		} else {
			accessPointViewHolder = (AccessPointViewHolder)v.getTag();
		}

		Achievement u = (Achievement)items.get(position);
		// A null item leaves a recycled row showing its previous content.
		if (u != null) {
			accessPointViewHolder.title.setText(u.getTitle());

			// The literal string "null", not a null reference, selects the plain white style.
			// Otherwise the cached icon is shown, and that icon is null if its download failed.
			if (!u.getEarned().equals("null")) {
				// Display achievement icon
				accessPointViewHolder.icon.setImageBitmap((Bitmap)achievements.cache.get(u.getIconName()));
				accessPointViewHolder.title.setTextColor(achievements.getResources().getColor(R.color.blue));
				accessPointViewHolder.subtitle.setText("You " + u.getDescription());
			} else {
				// Cleared explicitly because the row may be recycled from an entry that had an
				// icon.
				accessPointViewHolder.icon.setImageBitmap(null);
				accessPointViewHolder.title.setTextColor(achievements.getResources().getColor(R.color.white));
				accessPointViewHolder.subtitle.setText("("+u.getDescription()+")");
			}
		}		
		return v;
	}

}
