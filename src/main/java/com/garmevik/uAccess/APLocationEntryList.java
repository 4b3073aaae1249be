/*
 * Parcelable list of APLocationEntry objects kept in ascending accuracy order by insertSorted,
 * which addEntry also uses. The whole list is written with writeList and read back with
 * readArrayList, so order survives the round trip.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevik.datatypes.AccessStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class APLocationEntryList implements Parcelable {
	private List entries;

	public APLocationEntryList() {
		this.entries = new ArrayList();
	}
	
	APLocationEntryList(Parcel source) {
		this.entries = source.readArrayList(APLocationEntry.class.getClassLoader());
	}
	
	public void addEntry(Double latitude, Double longitude, String name,
			String address, AccessStatus status, double accuracy) {
		APLocationEntry entry = new APLocationEntry(latitude, longitude, name, address, status, accuracy);
		insertSorted(entry); 
	}

	public void insertSorted(APLocationEntry newEntry) {
		//Keep entries sorted by ascending accuracy value.
		ListIterator iter = entries.listIterator();
		boolean inserted = false;
		while (iter.hasNext()) {
			APLocationEntry current = (APLocationEntry) iter.next();
			// Strict greater-than places a new entry after any entry of equal accuracy. For
			// example, inserting 5 into [3, 5, 8] stops at 8 and gives [3, 5, 5, 8], with the new
			// entry third.
			if (current.getAccuracy() > newEntry.getAccuracy()) {
				// Steps back over the larger entry so that add puts the new one just before it.
				iter.previous();
				iter.add(newEntry);
				inserted = true;
				break;
			}
		}
		// Reached on an empty list, or when no entry is larger, so the new entry goes last.
		if (!inserted) {
			entries.add(newEntry);
		}
	}

	/**
	 * Returns the backing list itself, so anything added through it skips the sorted insert.
	 */
	public List getEntries() {
		return this.entries;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.entries);
	}
	
	public static final Parcelable.Creator CREATOR = new APLocationEntryListCreator();
}
