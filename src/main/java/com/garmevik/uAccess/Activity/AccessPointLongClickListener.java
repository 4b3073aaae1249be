package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.garmevik.uAccess.AccessPointInfo;

class AccessPointLongClickListener implements AdapterView.OnItemLongClickListener {
	final NetworkConnectionManager manager;
	final Context context;

	AccessPointLongClickListener(NetworkConnectionManager manager, Context context) {
		this.manager = manager;
		this.context = context;
	}

	/**
	 * Returning true consumes the long press, so no item click follows. The item is fetched twice
	 * by position.
	 */
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		manager.showContextMenu(context, (AccessPointInfo)manager.apAdapter.getItem(position), 
				manager.isConnectedTo(((AccessPointInfo)manager.apAdapter.getItem(position)).getMacAddress()));
		return true;
	}		
}
