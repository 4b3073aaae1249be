// Stand-in for the Google Maps add-on library (com.google.android.maps), written for this
// project's host (Robolectric), where the add-on can't be had.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer drawn over the map. MapView draws its overlays in list order and gives touches and taps
 * to the top one first; an overlay that returns true keeps the event from those below.
 */
public abstract class Overlay
{
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}

	public boolean onTap(GeoPoint point, MapView mapView)
	{
		return false;
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		return false;
	}
}
