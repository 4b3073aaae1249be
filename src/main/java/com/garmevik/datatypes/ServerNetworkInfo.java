/*
 * Parses one network record from a JSON object into nullable fields, one per known key, and
 * formats them for logging. The constructor delegates to populate, which reads each key through
 * optString, optInt or optDouble. Each of these turns a bad value into null instead of throwing,
 * so parsing never rejects a record, only leaves fields empty. Only the id and name can be read
 * from outside; toString prints every field.
 */
package com.garmevik.datatypes;

import com.garmevik.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerNetworkInfo {

	private String id;	
	/**
	 * Boxed types keep a key that is absent or JSON null distinct from a real 0.
	 */
	private Integer cost;
	private Integer costModel;
	private String name;
	private String passPhrase;
	private String preferredNetwork;
	private Double latitude;
	private Double longitude;
	private String macAddress;
	private String ssid;
	private Integer rank;
	private Integer type;
	private String venueDescription;
	/**
	 * Static, so all instances share one log tag. Each construction overwrites it with the current
	 * thread's name.
	 */
	private static String tag;

	public ServerNetworkInfo(JSONObject jsonObj) {
		// The tag is set before populate runs, so any conversion errors logged while parsing carry
		// this thread's name.
		tag = Thread.currentThread().getName();
		this.populate(jsonObj);
	}
	
	/**
	 * Every field is reassigned, so calling this again with another object resets any keys that
	 * object lacks to null.
	 */
	public void populate(JSONObject jsonObj){
		// Keys are matched exactly and case-sensitively, so a key spelled differently in the JSON
		// leaves its field null.
		cost = optInt(jsonObj, "Cost");
		costModel = optInt(jsonObj, "CostModel");
		id = optString(jsonObj, "Id");
		name = optString(jsonObj, "Name");
		
		passPhrase = optString(jsonObj, "PassPhrase");
		preferredNetwork = optString(jsonObj, "PreferredNetwork");
		latitude = optDouble(jsonObj, "Latitude");
		longitude = optDouble(jsonObj, "Longitude");
		macAddress = optString(jsonObj, "MACAddress");
		ssid = optString(jsonObj, "SSID");
		rank = optInt(jsonObj, "Rank");
		type = optInt(jsonObj, "Type");
		venueDescription = optString(jsonObj, "VenueDescription");
		
	}
	
	/**
	 * Returns null when the key is missing or JSON null. A value that cannot be converted is
	 * logged and also yields null. optInt and optDouble follow the same rule.
	 */
	private String optString(JSONObject jsonObj, String key){
		String value = null;
		try {
			// isNull is true for both an absent key and an explicit JSON null, so getString is
			// reached only for a present value, which org.json coerces to text if it is a number
			// or boolean.
			if (!jsonObj.isNull(key)) value = jsonObj.getString(key);
		} catch (JSONException e) {
			Logger.error(tag, e,  "JSON Error converting '", key, "': ");
		}
		return value;
	}
	
	private Integer optInt(JSONObject jsonObj, String key){
		Integer value = null;
		try {
			// getInt also accepts a numeric string and truncates fractions, so 3.7 gives 3, while
			// text such as "abc" throws and is logged.
			if (!jsonObj.isNull(key)) value = jsonObj.getInt(key);
		} catch (JSONException e) {
			Logger.error(tag, e,  "JSON Error converting '", key, "': ");
		}
		return value;
	}
	
	private Double optDouble(JSONObject jsonObj, String key){
		Double value = null;
		try {
			if (!jsonObj.isNull(key)) value = jsonObj.getDouble(key);
		} catch (JSONException e) {
			Logger.error(tag, e,  "JSON Error converting '", key, "': ");
		}
		return value;
	}
	
	@Override
	public String toString(){
		// 128 is only the starting capacity; the builder grows for longer records.
		StringBuilder str = new StringBuilder(128);
		str.append("ID:").append(formatField(id));
		str.append("  MAC:").append(formatField(macAddress));
		str.append("  Cost:").append(formatField(cost));
		str.append("  CostModel:").append(formatField(costModel));
		str.append("  Rank:").append(formatField(rank));
		str.append("  Type:").append(formatField(type));
		str.append("  Name:").append(formatField(name));
		str.append("  SSID:").append(formatField(ssid));
		str.append("  Venue:").append(formatField(venueDescription));
		str.append("  PassPhrase:").append(formatField(passPhrase));
		str.append("  PrefNetwork:").append(formatField(preferredNetwork));
		str.append("  Lat:").append(formatField(latitude));
		str.append("  Long:").append(formatField(longitude));
		
		return str.toString();
	}
	private String formatField(Object field){
		// Null prints as bare "null" and anything else is bracketed, so an empty string shows as
		// "[]".
		return field == null ? "null" : "[" + field + "]";
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

}
