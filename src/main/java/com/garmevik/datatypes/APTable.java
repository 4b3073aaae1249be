package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevik.uAccess.AccessPointInfo;

import java.util.Collection;
import java.util.Hashtable;

public class APTable extends Hashtable<MacAddress, AccessPointInfo> implements Parcelable {

	/*
	 * APTable is a Hashtable subclass that ensures the implementation of 
	 * the Parcelable interface, along with an associated Parcelable.Creator.
	 */
	
	public APTable() {
		super();
	}

	public APTable(int initialCapacity) {
		super(initialCapacity);
	}

	public APTable(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}
	
	public APTable(APTable table) {
		if (table != null) {
			// Each AP is stored as a copy, so the two tables share no AP
			Collection<AccessPointInfo> aps = table.values();
			for (AccessPointInfo ap : aps) {
				AccessPointInfo apClone = new AccessPointInfo(ap);
				this.put(apClone.getMacAddress(), apClone);
			}
		}
	}

	/**
	 * The key is always the AP's own MAC. An entry with the same MAC is replaced and returned;
	 * otherwise null is returned.
	 */
	public synchronized AccessPointInfo putAccessPoint(AccessPointInfo ap) {
		return this.put(ap.getMacAddress(), ap);
	}	

	@Override
	public synchronized int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// Only the count and each AP are written. Keys are not, because the reader rebuilds them
		// from each AP's MAC.
		int size = this.size();
		out.writeInt(size);
		for (MacAddress key : this.keySet()) {
			AccessPointInfo ap = this.get(key);
			ap.writeToParcel(out, flags);
		}
	}
	
	public static final Parcelable.Creator CREATOR = new APTableCreator();

	/**
	 * Must read exactly what writeToParcel wrote: a count, then that many APs.
	 */
	APTable(Parcel in) {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			AccessPointInfo ap = (AccessPointInfo)AccessPointInfo.CREATOR.createFromParcel(in);
			this.put(ap.getMacAddress(), ap);
		}
	}	
}
