/*
 * Holds one preference value of six possible kinds: each constructor fills a single boxed field
 * and records its ValueType, leaving the other fields null. Callers must use the getter that
 * matches the stored kind, because the other primitive getters unbox null and throw
 * NullPointerException, while getStringValue just returns null. toString and the Parcel methods
 * use valueType and the null fields to round-trip the value.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevik.util.ParcelUtils;

public class PreferenceValue implements Parcelable {
	private ValueType valueType;

	private Boolean booleanValue=null;
	private Integer intValue=null;
	private Long longValue=null;
	private Double doubleValue=null;
	private Float floatValue=null;
	private String stringValue=null;
	
	public PreferenceValue(boolean value){
		booleanValue=value;
		valueType=ValueType.Boolean;
	}
	
	public PreferenceValue(int value){
		intValue=value;
		valueType=ValueType.Integer;
	}
	
	public PreferenceValue(long value){
		longValue=value;
		valueType=ValueType.Long;
	}
	
	public PreferenceValue(float value){
		floatValue=value;
		valueType=ValueType.Float;
	}
	
	public PreferenceValue(double value){
		doubleValue=value;
		valueType=ValueType.Double;
	}
	
	public PreferenceValue(String value){
		stringValue=value;
		valueType=ValueType.String;
	}
	
	public boolean getBooleanValue(){
		return booleanValue;
	}
	
	public int getIntValue(){
		return intValue;
	}
	
	public long getLongValue(){
		return longValue;
	}
	
	public float getFloatValue(){
		return floatValue;
	}
	
	public double getDoubleValue(){
		return doubleValue;
	}
	
	public String getStringValue(){
		return stringValue;
	}
	
	@Override
	public String toString(){
		StringBuilder str=new StringBuilder();
		str.append(valueType.toString());
		str.append(":");
		switch(valueType){
		case Boolean: str.append(booleanValue); break;
		case Integer: str.append(intValue); break;
		case Long: str.append(longValue); break;
		case Float: str.append(floatValue); break;
		case Double: str.append(doubleValue); break;
		case String: str.append(stringValue); break;
		// Constructors here never set Unknown; a value read from a Parcel takes whatever
		// ValueType.fromOrdinal returns.
		case Unknown:str.append("Unknown"); break;
		default: str.append("Unknown Type:"+valueType.toString()); break;	
		}
		return str.toString();
	}
	
	// Parcelable overrides
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// All six fields are written, each with its own null flag, even though only one is set.
		// The order, with double before float, must match the Parcel constructor exactly, because
		// Parcel reads are positional.
		parcel.writeInt(valueType.ordinal());
		ParcelUtils.writeBoolean(parcel, booleanValue);
		ParcelUtils.writeInteger(parcel, intValue);
		ParcelUtils.writeLong(parcel, longValue);
		ParcelUtils.writeDouble(parcel, doubleValue);
		ParcelUtils.writeFloat(parcel, floatValue);
		ParcelUtils.writeString(parcel, stringValue);
	}

	public static final Parcelable.Creator CREATOR = new PreferenceValueCreator();

	public PreferenceValue(Parcel parcel) {
		valueType=ValueType.fromOrdinal(parcel.readInt());
		booleanValue=ParcelUtils.readBoolean(parcel);
		intValue=ParcelUtils.readInteger(parcel);
		longValue=ParcelUtils.readLong(parcel);
		doubleValue=ParcelUtils.readDouble(parcel);
		floatValue=ParcelUtils.readFloat(parcel);
		stringValue=ParcelUtils.readString(parcel);
	}
}
