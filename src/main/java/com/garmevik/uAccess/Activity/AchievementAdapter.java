/*
 * Builds each achievement list row. A recycled row view is reused through a holder stored as its
 * tag, so the child views are looked up only once for each inflated row. Earned achievements get
 * their icon from the owning screen's bitmap cache and a blue title. Others get no icon, a white
 * title and a bracketed description.
 */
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
	/**
	 * Same list as the one passed to the superclass; getView reads rows from it by position.
	 */
	private ArrayList items;

	public AchievementAdapter(Achievements achievements, Context context, int textViewResourceId, ArrayList items) {
		super(context, textViewResourceId, items);
		this.achievements = achievements;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		AchievementViewHolder holder;
		if (v == null) {
			LayoutInflater li = (LayoutInflater)achievements.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.achieve_row, null);

			holder = new AchievementViewHolder();
			holder.title = (TextView)v.findViewById(R.id.toptext);
			holder.subtitle = (TextView)v.findViewById(R.id.bottomtext);

			holder.icon = (ImageView)v.findViewById(R.id.imageView1);

			v.setTag(holder);
		} else {
			holder = (AchievementViewHolder)v.getTag();
		}

		// A null entry leaves the recycled view showing whatever it held before.
		Achievement u = (Achievement)items.get(position);
		if (u != null) {
			holder.title.setText(u.getTitle());

			// Earned unless getEarned() returns the literal text "null". For example, a
			// description "found 10 APs" reads "You found 10 APs" when earned and "(found 10 APs)"
			// otherwise.
			if (!u.getEarned().equals("null")) {
				// Display achievement icon
				holder.icon.setImageBitmap((Bitmap)achievements.cache.get(u.getIconName()));
				holder.title.setTextColor(achievements.getResources().getColor(R.color.blue));
				holder.subtitle.setText("You " + u.getDescription());
			} else {
				holder.icon.setImageBitmap(null);
				holder.title.setTextColor(achievements.getResources().getColor(R.color.white));
				holder.subtitle.setText("("+u.getDescription()+")");
			}
		}		
		return v;
	}

}
