// Stand-in for the Google Maps add-on library (com.google.android.maps), written for this
// project's host (Robolectric), where the add-on can't be had.
package com.google.android.maps;

/**
 * Moves and zooms one MapView.
 */
public class MapController
{
	private final MapView mapView;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}

	/**
	 * Sets the zoom level, kept between 1 and the view's maximum, and returns the level set.
	 */
	public int setZoom(int zoomLevel)
	{
		mapView.zoomLevel = Math.max(1, Math.min(zoomLevel, mapView.getMaxZoomLevel()));
		mapView.postInvalidate();
		return mapView.zoomLevel;
	}

	/**
	 * Centres the map on the point.
	 */
	public void animateTo(GeoPoint point)
	{
		// Jumps to the point at once; the library animates the move.
		mapView.mapCenter = point;
		mapView.postInvalidate();
	}
}
