/*
 * Fills each row of a list of access points. getView reuses a recycled row when one is given and
 * finds its four child views through a holder kept in the row's tag. It then colours the SSID by
 * blocked state or scan mode, picks a lock or open icon, sets a signal icon from the RSSI and
 * writes a detail line. Items are read from the same list that is handed to the ArrayAdapter
 * superclass.
 */
package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevik.datatypes.ScanMode;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.IpAddressFormatter;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.WifiAccessPointManager;
import com.garmevik.uAccess.WifiChannels;

import java.util.ArrayList;

 /**
  * getView casts every item to AccessPointInfo, so the list may hold only those or nulls.
  */
 class AccessPointAdapter extends ArrayAdapter 
    {
    	LayoutInflater inflater;
    	final NetworkConnectionManager manager ;
		private ArrayList items;
	    /**
	     * The manager is the source of both the inflater and the colour resources, so it must be
	     * usable as a Context.
	     */
	    public AccessPointAdapter(NetworkConnectionManager manager ,Context context, int textViewResourceId, ArrayList objects) {
	            super(context, textViewResourceId, objects);
	            this.manager = manager ;
	            inflater = (LayoutInflater) manager.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            this.items = objects;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	AccessPointRowHolder holder = null;

	    	// Only a fresh row is inflated and searched with findViewById; a recycled row reuses
	    	// the holder stored in its tag.
	    	if (convertView == null)
	    	{
	    		convertView = inflater.inflate(R.layout.uap,null);
	    		holder = new AccessPointRowHolder();
	    		holder.topText = (TextView) convertView.findViewById(R.id.toptext);
	    		holder.bottomText = (TextView) convertView.findViewById(R.id.bottomtext);
	    		holder.signalIcon = (ImageView) convertView.findViewById(R.id.icon);
	    		holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock);
	    		convertView.setTag(holder);
	    	}
	    	else
	    	{
	    		holder = (AccessPointRowHolder) convertView.getTag();
	    	}
	
	    	AccessPointInfo info = (AccessPointInfo)this.items.get(position);
	
	        // A null item returns the row unchanged, so a recycled row keeps whatever it showed
	        // before.
	        if (info != null) 
	        {
	        	// A blocked access point is always red, whatever its access mode. The mode colour
	        	// is only applied to unblocked ones.
	        	if (info.isBlocked())
	        		holder.topText.setTextColor(Color.RED);
	        	else
	        	{
	        		ScanMode mode =info.getAccessMode();
	        		
	        		// Modes other than these three leave the colour the recycled row last had, and
	        		// a null mode makes the switch throw NullPointerException.
	        		switch (mode)
	        		{
	        		case UAccess:
	        			holder.topText.setTextColor(manager.getResources().getColor(R.color.blue));
	        			break;
	        		case Cached:
	        			holder.topText.setTextColor(manager.getResources().getColor(R.color.light_blue));
	        			break;
	        		case Scan:
	        			holder.topText.setTextColor(Color.WHITE);
	        			break;
	        		}
	        	}
	        	
	        	// Any capabilities string other than WifiAccessPointManager.openSecurity shows the
	        	// lock, and a null string throws here.
	        	if (!info.getCapabilities().equals(WifiAccessPointManager.openSecurity ))
	    				holder.lockIcon.setImageResource(R.drawable.dialpad_lock);
	        	else
	        				holder.lockIcon.setImageResource(R.drawable.stat_happy);
	        
	        	holder.signalIcon.setImageResource(IpAddressFormatter.signalIcon(info.getRssi()));
	        
	        	holder.topText.setText(info.getSsid());
	        	// For an RSSI of -67 on channel 6 this reads "-67dBm   Ch: 6   " followed by the
	        	// capabilities string.
	        	holder.bottomText.setText( info.getRssi() + "dBm"+"   Ch: " + WifiChannels.frequencyToChannel(info.getFrequency()) + "   " + info.getCapabilities());

	        }
	        
	        return convertView;
	    }
    }
