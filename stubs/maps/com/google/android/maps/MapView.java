// Stand-in for the Google Maps add-on library (com.google.android.maps), written for this
// project's host (Robolectric), where the add-on can't be had. It draws no map tiles: a plain
// background with the overlays on it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map view with a centre and a zoom level. It draws its overlays in list order and gives each
 * touch to the overlays top first; if none takes it, a drag pans the map and a tap goes to the
 * overlays' onTap, top first. The overlay list may be changed from any thread.
 */
public class MapView extends View
{
	/**
	 * Fixed at 19 here; the library's getMaxZoomLevel depends on the map data at the centre.
	 */
	private static final int MAX_ZOOM = 19;

	volatile GeoPoint mapCenter = new GeoPoint(0, 0);
	volatile int zoomLevel = 1;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final int touchSlop;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private boolean builtInZoomControls = false;
	private boolean zoomControlsShown = false;

	private float downX;
	private float downY;
	private double downWorldX;
	private double downWorldY;
	private boolean dragging = false;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController()
	{
		return controller;
	}

	public void setBuiltInZoomControls(boolean on)
	{
		builtInZoomControls = on;
		invalidate();
	}

	/**
	 * Shows the built-in zoom controls, if they are on.
	 */
	public void displayZoomControls(boolean takeFocus)
	{
		zoomControlsShown = builtInZoomControls;
		if (takeFocus)
			requestFocus();
		invalidate();
	}

	public int getMaxZoomLevel()
	{
		return MAX_ZOOM;
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	public Projection getProjection()
	{
		return projection;
	}

	public GeoPoint getMapCenter()
	{
		return mapCenter;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.rgb(230, 230, 220));
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);

		if (builtInZoomControls && zoomControlsShown)
		{
			paint.setTextSize(zoomButton(0).height() * 0.8f);
			paint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < 2; i++)
			{
				RectF button = zoomButton(i);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				canvas.drawRect(button, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.DKGRAY);
				canvas.drawRect(button, paint);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText(i == 0 ? "-" : "+", button.centerX(), button.bottom - button.height() * 0.25f, paint);
			}
		}
	}

	/**
	 * The zoom-out (0) or zoom-in (1) button, at the bottom right.
	 */
	private RectF zoomButton(int i)
	{
		float size = 40 * getResources().getDisplayMetrics().density;
		float right = getWidth() - size * (1 - i) - size / 4;
		float bottom = getHeight() - size / 4;
		return new RectF(right - size, bottom - size, right, bottom);
	}

	/**
	 * Touches only pan and tap here; the library's pinch and double-tap zoom are absent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Overlay[] topFirst = overlays.toArray(new Overlay[0]);
		for (int i = topFirst.length - 1; i >= 0; i--)
			if (topFirst[i].onTouchEvent(event, this))
				return true;

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				downWorldX = projection.worldX(mapCenter);
				downWorldY = projection.worldY(mapCenter);
				dragging = false;
				break;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				dragging |= Math.hypot(x - downX, y - downY) > touchSlop;
				if (dragging)
				{
					mapCenter = projection.fromWorld(downWorldX + downX - x, downWorldY + downY - y);
					invalidate();
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					tap(topFirst, x, y);
				}
				break;
		}
		return true;
	}

	private void tap(Overlay[] topFirst, float x, float y)
	{
		if (builtInZoomControls && zoomControlsShown)
		{
			for (int i = 0; i < 2; i++)
			{
				if (zoomButton(i).contains(x, y))
				{
					controller.setZoom(zoomLevel + (i == 0 ? -1 : 1));
					return;
				}
			}
		}
		GeoPoint point = projection.fromPixels((int) x, (int) y);
		for (int i = topFirst.length - 1; i >= 0; i--)
			if (topFirst[i].onTap(point, this))
				return;
	}
}
