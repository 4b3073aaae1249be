/*
 * Writes and reads nullable values to an Android Parcel, each one preceded by an int flag: 0 for
 * null, 1 for present, with the value following only when present. Each read must be called in the
 * same order as its matching write, since Parcel reads are positional. MAC addresses travel as
 * colon-separated text and dates as epoch milliseconds.
 */
package com.garmevik.util;

import android.os.Parcel;

import com.garmevik.datatypes.MacAddress;

import java.util.Date;

public class ParcelUtils {

	public static void writeNullFlag(Parcel parcel, Object obj){
		parcel.writeInt(obj == null ? 0 : 1);
	}

	public static boolean readIsNull(Parcel parcel){
		// Any nonzero flag counts as present; each call consumes one int, so it must run exactly
		// once per written flag.
		return parcel.readInt()==0;
	}

	public static void writeBoolean(Parcel parcel, Boolean b){
		writeNullFlag(parcel, b);
		if (b != null) { parcel.writeInt(b ? 1 : 0); }
	}
	public static Boolean readBoolean(Parcel parcel){
		// Booleans travel as int 1 or 0; any nonzero int reads back as true.
		return readIsNull(parcel) ? null : parcel.readInt() != 0;
	}

	public static void writeInteger(Parcel parcel, Integer val){
		writeNullFlag(parcel, val);
		if (val != null) { parcel.writeInt(val); }
	}
	public static Integer readInteger(Parcel parcel){
		return readIsNull(parcel) ? null : parcel.readInt();
	}

	public static void writeLong(Parcel parcel, Long val){
		writeNullFlag(parcel, val);
		if (val != null) { parcel.writeLong(val); }
	}
	public static Long readLong(Parcel parcel){
		return readIsNull(parcel) ? null : parcel.readLong();
	}

	public static void writeFloat(Parcel parcel, Float val){
		writeNullFlag(parcel, val);
		if (val !=null){ parcel.writeFloat(val); }
	}
	public static Float readFloat(Parcel parcel){
		return readIsNull(parcel) ? null : parcel.readFloat();
	}

	public static void writeDouble(Parcel parcel, Double val){
		writeNullFlag(parcel, val);
		if (val !=null){ parcel.writeDouble(val); }
	}
	public static Double readDouble(Parcel parcel){
		return readIsNull(parcel) ? null : parcel.readDouble();
	}

	public static void writeString(Parcel parcel, String str){
		writeNullFlag(parcel, str);
		if (str != null) { parcel.writeString(str); }
	}
	public static String readString(Parcel parcel){
		return readIsNull(parcel) ? null : parcel.readString();
	}

	public static MacAddress readMacAddress(Parcel parcel){
		// The text comes from MacAddress.toString, so parse receives six two-digit hex groups.
		return readIsNull(parcel) ? null : MacAddress.parse(parcel.readString()); 
	}
	public static void writeMacAddress(Parcel parcel, MacAddress mac){
		writeNullFlag(parcel, mac);
		if(mac != null) { parcel.writeString(mac.toString()); }
	}

	public static void writeDate(Parcel parcel, Date date) {
		writeNullFlag(parcel, date);
		if (date != null) { parcel.writeLong(date.getTime()); }
	}
	public static Date readDate(Parcel parcel){
		Date date = null;
		if (!readIsNull(parcel)) {
			long value = parcel.readLong();
			date = new Date(value);
		}
		return date;		
	}
	
}
