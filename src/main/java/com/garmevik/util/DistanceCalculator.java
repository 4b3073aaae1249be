/*
 * Estimates travel between stored locations: a minimum distance in feet that discounts each fix's
 * accuracy, an order-independent time gap, and a rounded speed in miles per hour.
 */
package com.garmevik.util;

import com.garmevik.datatypes.LocationAndTime;
import com.garmevik.datatypes.PreciseLocation;

public class DistanceCalculator {

    public static long minDistanceTravelled(PreciseLocation from, PreciseLocation to) {
        long distanceFeet = 0;
        final String prefix = Thread.currentThread().getName();
        if (from != null && to != null
                && from.isKnown() && to.isKnown()) {
            // Adding 0.5 before the long cast rounds to the nearest foot; each known accuracy is
            // then subtracted and the result clamped at zero, so 100.4 ft with accuracies 30 and
            // 20 gives 50, and 40 ft gives 0.
            distanceFeet = (long)(GeoDistance.distanceFeetBetween(from,to) + 0.5);
            if (from.hasAccuracy()) {
                distanceFeet -= from.getAccuracy();
            }
            if (to.hasAccuracy()) {
                distanceFeet -= to.getAccuracy();
            }
            if (distanceFeet < 0) {
                distanceFeet = 0;
            }
            Logger.info(prefix, "        Min. Distance Travelled from ", from.toString(), " to ", to.toString(), ": ", Long.toString(distanceFeet), " ft.");
        }
        return distanceFeet;
    }

    public static long elapsedTime(LocationAndTime latestStoredLocation, LocationAndTime newStoredLocation) {
        // Absolute value, so the argument order does not matter.
        return Math.abs(latestStoredLocation.getTimestamp() - newStoredLocation.getTimestamp());
    }

    public static double feetToMiles(double feet) {
        return feet / 5280.0;
    }

    public static double millisToHours(long millis) {
        return millis / 3600000.0;
    }

    public static int roundedMilesPerHour(long distanceInFeet, long timeInMillis) {
        // 5280 ft over 3600000 ms is 1 mile per 1 hour, and 1.0 plus 0.5 truncates to 1.
        return (int)(feetToMiles(distanceInFeet) / millisToHours(timeInMillis) + .5);
    }

}
