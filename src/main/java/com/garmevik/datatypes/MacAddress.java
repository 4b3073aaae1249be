/*
 * Holds a six-byte MAC address and converts it to and from colon-separated hex text, a 48-bit long
 * and a Parcel byte array. Equality and hashing go through the upper-case two-digit hex string,
 * and ordering goes through the long value, so both agree whenever the six bytes match.
 * Constructors given an array of the wrong length fall back to all zeros.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class MacAddress implements Parcelable, Comparable {

	private byte[] bytes = new byte[6];

	public MacAddress() { this.clear(); }
	
	/**
	 * An array of any length other than 6 yields all zeros rather than an error; the bytes are
	 * copied, so later changes to b do not reach this object.
	 */
	public MacAddress(byte[] b) {
		if (b.length == 6) {
			for (int i = 0; i < 6; i++) {
				bytes[i] = b[i];  
			}
		} else {
			this.clear();
		}
	}

	public MacAddress(MacAddress mac) {
		byte[] b = mac.toBytes();
		for (int i = 0; i < b.length; i++) {
			bytes[i] = b[i];
		}
	}

	public static MacAddress parse(String addr) {
		return parseWithSeparator(addr, ':');
	}

	/**
	 * Malformed text, such as five groups or a three-digit group, gives the zero address instead
	 * of a NumberFormatException.
	 */
	public static MacAddress parseOrEmpty(String addr) {
		MacAddress mac = null;
		try {
			mac = parseWithSeparator(addr, ':');
		} catch (NumberFormatException e) {
			mac = new MacAddress();
		}
		return mac;
	}

	public static MacAddress fromLong(long addr) {
		byte[] bytes = new byte[6];
		// Only the low 48 bits count, e.g. (1L << 48) | 0xFF gives 00:00:00:00:00:FF.
		addr = (addr & 0x0000FFFFFFFFFFFFL);
		bytes[5] = (byte)(addr & 0xFF); addr = addr >> 8;
		bytes[4] = (byte)(addr & 0xFF); addr = addr >> 8;
		bytes[3] = (byte)(addr & 0xFF); addr = addr >> 8;
		bytes[2] = (byte)(addr & 0xFF); addr = addr >> 8;
		bytes[1] = (byte)(addr & 0xFF); addr = addr >> 8;
		bytes[0] = (byte)(addr & 0xFF);
		return new MacAddress(bytes);
	}

	public static MacAddress zero() {
		return new MacAddress();
	}

	public static MacAddress parseWithSeparator(String addr, char separator) {
		java.lang.String[] tokens;
		addr = addr.trim();
		tokens = addr.split(Character.toString(separator));
		if (tokens.length != 6) throw new NumberFormatException("MAC Address can only contain 6 bytes");
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			tokens[i] = tokens[i].trim();
			// One or two hex digits pass this check; parseInt still rejects non-hex or empty
			// groups, and 'FF' parses to 255, which the byte cast stores as -1.
			if (tokens[i].length() > 2) { throw new NumberFormatException("MAC Bytes must be in the range of 0-255"); }
			bytes[i] = (byte) Integer.parseInt(tokens[i], 16);
		}
		return new MacAddress(bytes);
	}
	
	public void clear() {
		for (int i = 0; i < this.bytes.length; i++) { this.bytes[i] = 0; }
	}
	
	public byte[] toBytes() {
		byte[] returnBytes = new byte[6];
		for (int i = 0; i < 6; i++) { returnBytes[i] = this.bytes[i]; }
		return returnBytes;
	}
	
	public long toLong() {
		long value = 0;
		for (int i = 0; true; i++) {
			if (i >= 6) break ;
			// Byte 0 lands in the highest position; masking with 0xFF keeps a stored -1 counting
			// as 255 instead of subtracting.
			value *= 256;
			value += (this.bytes[i] & 0xFF);
		}
		return value;
	}

	@Override
	public String toString() {
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < this.bytes.length; i++) {
			if (i > 0) { value.append(':'); }
			value.append(String.format("%1$02X", this.bytes[i]));
		}
		return value.toString();
	}

	@Override
	public int compareTo(Object o) { return this.compareAddress((MacAddress) o); }
	
	public int compareAddress(MacAddress mac) {
		long thisLong = this.toLong();
		long thatLong = mac.toLong();
		if (thisLong < thatLong) return -1;
		if (thisLong > thatLong) return 1;
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MacAddress)) return false;
		MacAddress mac = (MacAddress)o;
		return this.toString().equals(mac.toString());
	}
	
	@Override
	public int hashCode() { return this.toString().hashCode(); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) { out.writeByteArray(this.bytes); }

	public static final Parcelable.Creator CREATOR = new MacAddressCreator();

	public MacAddress(Parcel in) { in.readByteArray(this.bytes); }
}
