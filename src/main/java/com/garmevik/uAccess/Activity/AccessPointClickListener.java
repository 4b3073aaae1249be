/*
 * List item click handler that fetches the tapped row's access point from the manager's adapter by
 * position and asks the manager to show its details dialog in the stored context.
 */
package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.garmevik.uAccess.AccessPointInfo;

class AccessPointClickListener implements AdapterView.OnItemClickListener {
	final NetworkConnectionManager manager;
	final Context context;
	
	AccessPointClickListener(NetworkConnectionManager manager, Context context) {
		this.manager = manager;
		this.context = context;
	}
	
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		manager.showDetailsDialog(context, (AccessPointInfo)manager.apAdapter.getItem(position));
	}		
}
