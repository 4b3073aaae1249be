// Stand-in for the Google Maps add-on library (com.google.android.maps), written for this
// project's host (Robolectric), where the add-on can't be had.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items that share one marker. The subclass holds the items and hands them over
 * through size() and createItem() when it calls populate(); the marker's bounds are relative to
 * each item's point.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	private final Drawable defaultMarker;
	/** Replaced whole by populate(), so a draw on another thread sees the old or the new list. */
	private volatile List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker)
	{
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds so its bottom centre sits on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker)
	{
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected final void setLastFocusedIndex(int index)
	{
		lastFocusedIndex = index;
	}

	/**
	 * Takes the items from the subclass.
	 */
	protected final void populate()
	{
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			list.add(createItem(i));
		items = list;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Called with the index of a tapped item; returns whether the tap is handled.
	 */
	protected boolean onTap(int index)
	{
		lastFocusedIndex = index;
		return true;
	}

	/**
	 * The shadow flag is ignored, so a call with shadow true draws the full markers again; the
	 * library's overlay draws only their flattened shadows in that pass.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		Projection projection = mapView.getProjection();
		Point point = new Point();
		for (Item item : items)
		{
			projection.toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Finds the top item whose marker covers the tapped point and calls onTap(index).
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView)
	{
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		Point itemPoint = new Point();
		Rect bounds = defaultMarker.getBounds();
		List<Item> list = items;
		for (int i = list.size() - 1; i >= 0; i--)
		{
			projection.toPixels(list.get(i).getPoint(), itemPoint);
			if (bounds.contains(tap.x - itemPoint.x, tap.y - itemPoint.y))
				return onTap(i);
		}
		return false;
	}
}
