/*
 * Draws a map overlay for a position fix: a translucent circle whose ground radius is the reported
 * accuracy, plus a small ground-sized marker at its centre. A tap inside the circle opens a dialog
 * stating the accuracy. When a touch ends, the map centre is compared with the static lastCenter,
 * where access points were last fetched; if it has drifted further than the fetcher's search
 * radius, AccessPointsDisplay refreshes the shared APTable around the new centre and lastCenter
 * moves there.
 */
package com.garmevik.uAccess.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.garmevik.datatypes.APTable;
import com.garmevik.util.GeoDistance;
import com.garmevik.util.Logger;

public class AccuracyOverlay extends Overlay
{	
    /**
     * Static, so every instance shares one value; each constructor resets it to its own centre,
     * and onTouchEvent advances it only after a refresh.
     */
    private static GeoPoint lastCenter = null;

    private Context context = null;

    protected final Paint basePaint = new Paint();
    protected final Paint circlePaint = new Paint();

    private APTable accessPoints = null;

    private AccessPointsDisplay apFetcher = null;

    private GeoPoint center;
    private float radius;

    public AccuracyOverlay(final GeoPoint center, Context context, final float radius, final APTable accessPoints, MapView mapView)
    {
        super();

        this.center = center;
        this.radius = radius;
        this.context = context;

        // The alpha of 0 set here never shows, because draw sets alpha 15 or 150 before each
        // circle it paints.
        circlePaint.setARGB(0,100,100,255);
        circlePaint.setAntiAlias(true);

        this.accessPoints = accessPoints;
        AccuracyOverlay.lastCenter = center;
        this.apFetcher = new AccessPointsDisplay(context, mapView, null);
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        Projection projection = mapView.getProjection();

        Point pt = new Point();
        projection.toPixels(center, pt);

        // E6 coordinates are integer microdegrees, so dividing by 1000000.0 gives degrees, e.g.
        // 47123456 becomes 47.123456.
        double latitude = center.getLatitudeE6() / 1000000.0;
        // metersToEquatorPixels gives the pixel length at the equator; dividing by cos(latitude)
        // corrects for Mercator stretching, so at 60 degrees, where the cosine is 0.5, a radius
        // worth 20 px at the equator is drawn as 40 px.
        int radiusPx = (int) (projection.metersToEquatorPixels(radius) * (1.0 / Math.cos(Math.toRadians(latitude))));

        // One paint serves both passes, a faint fill and then a stronger outline, so alpha and
        // style are reset before each drawCircle.
        circlePaint.setAlpha(15);
        circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pt.x, pt.y, radiusPx, circlePaint);

        circlePaint.setAlpha(150);
        circlePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(pt.x, pt.y, radiusPx, circlePaint);

        /* Draw the marker */
        final Paint innerPaint = new Paint();

        innerPaint.setColor(Color.WHITE);
        innerPaint.setAntiAlias(true);
        innerPaint.setStyle(Paint.Style.FILL);

        innerPaint.setAlpha(200);

        final Paint outerPaint = new Paint();

        outerPaint.setColor(Color.GRAY);
        outerPaint.setAntiAlias(true);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(2);

        outerPaint.setAlpha(200);

        // The marker is 8 metres of ground scaled the same way, so its pixel size changes with
        // zoom and latitude.
        int radiusCircle = (int) (projection.metersToEquatorPixels(8) * (1.0 / Math.cos(Math.toRadians(latitude))));

        canvas.drawCircle(pt.x, pt.y, radiusCircle, innerPaint);
        canvas.drawCircle(pt.x, pt.y, radiusCircle, outerPaint);
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView)
    {
        double distance = GeoDistance.distanceMeters(point.getLatitudeE6() / 1000000.0, point.getLongitudeE6() / 1000000.0, center.getLatitudeE6() / 1000000.0, center.getLongitudeE6() / 1000000.0);

        // The comparison is strict, so a tap exactly on the edge, or any tap when the radius is 0,
        // opens no dialog.
        if (distance < radius)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            dialog.setTitle("My Location");
            dialog.setMessage("Accuracy is " + radius + " meters");
            dialog.setNegativeButton("Ok", null);
            dialog.show();
        }

        return super.onTap(point, mapView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) 
    {
        GeoPoint newCenter = null;
        double distanceFeet = 0.0;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                Logger.info("AccuracyOverlay","OnTouch Event Pressed Loc:",mapView.getMapCenter().toString());

                break;

            case MotionEvent.ACTION_CANCEL:
                Logger.info("AccuracyOverlay","OnTouch Event Cancel");
                break;

            case MotionEvent.ACTION_UP:

                Logger.info("AccuracyOverlay","OnTouch Event Up",mapView.getMapCenter().toString());

                newCenter = mapView.getMapCenter();

                distanceFeet = GeoDistance.distanceFeet(AccuracyOverlay.lastCenter.getLatitudeE6() / 1000000.0, AccuracyOverlay.lastCenter.getLongitudeE6() / 1000000.0, newCenter.getLatitudeE6() / 1000000.0, newCenter.getLongitudeE6() / 1000000.0);

                Logger.info("AccuracyOverlay","OnTouch Event Up:",mapView.getMapCenter().toString()," ",Double.toString(distanceFeet));

                if (distanceFeet > apFetcher.getSearchRadius())
                {
                    Logger.info("AccuracyOverlay","Fetching Access Points from the Service");
                    apFetcher.refresh(newCenter, accessPoints);

                    // lastCenter moves only when a refresh happens, so short drags add up: if
                    // getSearchRadius() returns 500, three 200-foot drags in one direction give
                    // 200, 400, then 600, and only the third triggers a fetch.
                    AccuracyOverlay.lastCenter = newCenter;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                Logger.info("AccuracyOverlay","OnTouch Event Move");
                break;
        }

        return super.onTouchEvent(event, mapView);
    }    
}
