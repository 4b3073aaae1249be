// Stand-in for the Google Maps add-on library (com.google.android.maps), written for this
// project's host (Robolectric), where the add-on can't be had.
package com.google.android.maps;

import java.util.Locale;

/**
 * A marked point with a title. The snippet of text is not kept: nothing here reads it.
 */
public class OverlayItem
{
	private final GeoPoint point;
	private final String title;

	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint()
	{
		return point;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * The point as "latitude,longitude" in degrees, such as "28.747243,-81.365107".
	 */
	public String routableAddress()
	{
		return String.format(Locale.US, "%.6f,%.6f", point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}
}
