// Stand-in for the Google Maps add-on library (com.google.android.maps), written for this
// project's host (Robolectric), where the add-on can't be had.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns points into screen pixels and back for one MapView: Web Mercator with 256 pixel tiles at
 * the view's zoom level, the map centre at the middle of the view. It reads the view's centre,
 * zoom and size at each call.
 */
public class Projection
{
	private static final double EQUATOR_METERS = 40075016.686;

	private final MapView mapView;

	Projection(MapView mapView)
	{
		this.mapView = mapView;
	}

	/**
	 * Sets out (or a new Point when out is null) to the point's pixel in the view and returns it.
	 */
	public Point toPixels(GeoPoint in, Point out)
	{
		if (out == null)
			out = new Point();
		GeoPoint center = mapView.getMapCenter();
		out.x = (int) Math.round(worldX(in) - worldX(center) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in) - worldY(center) + mapView.getHeight() / 2.0);
		return out;
	}

	/**
	 * The point shown at the pixel (x, y) of the view.
	 */
	GeoPoint fromPixels(int x, int y)
	{
		GeoPoint center = mapView.getMapCenter();
		return fromWorld(worldX(center) + x - mapView.getWidth() / 2.0, worldY(center) + y - mapView.getHeight() / 2.0);
	}

	/**
	 * How many pixels a distance along the equator takes at the current zoom.
	 */
	public float metersToEquatorPixels(float meters)
	{
		return (float) (meters * worldSize() / EQUATOR_METERS);
	}

	private double worldSize()
	{
		return 256.0 * Math.pow(2, mapView.zoomLevel);
	}

	double worldX(GeoPoint point)
	{
		return (point.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize();
	}

	double worldY(GeoPoint point)
	{
		double lat = Math.toRadians(point.getLatitudeE6() / 1E6);
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize();
	}

	GeoPoint fromWorld(double x, double y)
	{
		double size = worldSize();
		double lon = x / size * 360.0 - 180.0;
		lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}
}
