/*
 * Holds one achievement's name, description, earned text and id as strings fixed at construction.
 * getName, getTitle and getIconName all return the same name, so a renamed achievement also gets a
 * different icon key.
 */
package com.garmevik.uAccess;

/**
 * One achievement as the web service lists it. earned is the server's "Earned" text, which is
 * "null" when the user has not earned it.
 */
public class Achievement {
	private String name;
	private String description;
	private String earned;
	private String id;

	public Achievement(String name, String description, String earned, String id) {
		this.name = name;
		this.description = description;
		this.earned = earned;
		this.id = id;
	}

	public String getName() { return this.name; }
	public String getTitle() { return this.name; }
	/** The key of the icon in the achievements' icon cache. */
	public String getIconName() { return this.name; }
	public String getDescription() { return this.description; }
	public String getEarned() { return this.earned; }
}
