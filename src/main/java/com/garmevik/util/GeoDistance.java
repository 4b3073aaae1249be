/*
 * Computes great-circle distances between latitude/longitude pairs in degrees, once in kilometers
 * by distanceKm, then scaled to meters or feet by the other methods.
 */
package com.garmevik.util;

import com.garmevik.datatypes.GeoLocation;

public class GeoDistance {

    // Haversine distance in kilometers, using an earth radius of 6367 km.
    public static double distanceKm(double lat1, double lon1, double lat2,
            double lon2)
    {
        // Differences and latitudes are converted from degrees to radians before the haversine
        // terms.
        double dLat = (lat2 - lat1) * (Math.PI / 180);
        double dLon = (lon2 - lon1) * (Math.PI / 180);
        double a = Math.cos(lat1 * (Math.PI / 180))
                * Math.cos(lat2 * (Math.PI / 180))
                * Math.pow(Math.sin(dLon / 2), 2)
                + Math.pow(Math.sin(dLat / 2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // For one degree of latitude, a is about 7.6e-5, c about 0.01745 radians, and the result
        // about 111.1 km.
        return 6367 * c;
    }

    public static double distanceKm(GeoLocation loc1, GeoLocation loc2)
    {
        return distanceKm(loc1.getLatitude(), loc1.getLongitude(), loc2.getLatitude(), loc2.getLongitude());
    }

    public static double distanceMeters(double lat1, double lon1, double lat2,
            double lon2)
    {
        return distanceKm(lat1, lon1, lat2, lon2) * 1000.0;
    }

    public static double distanceFeet(double lat1, double lon1, double lat2,
            double lon2)
    {
        // 3280.8399 feet per kilometer; distanceFeetBetween applies the same factor to GeoLocation
        // inputs.
        return distanceKm(lat1, lon1, lat2, lon2) * 3280.8399;
    }

    public static double distanceFeetBetween(GeoLocation loc1, GeoLocation loc2)
    {
        return distanceKm(loc1, loc2) * 3280.8399;
    }
}
