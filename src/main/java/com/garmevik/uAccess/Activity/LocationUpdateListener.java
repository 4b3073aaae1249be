/*
 * Receives location fixes and copies them into the shared location object of
 * NetworkConnectionManager. Each fix is tagged Fine or Coarse against the required accuracy from
 * settings, and the reported accuracy is stored in feet. Only onLocationChanged does any work; the
 * status and provider callbacks are empty.
 */
package com.garmevik.uAccess.Activity;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.garmevik.datatypes.Precision;
import com.garmevik.util.Logger;

class LocationUpdateListener implements LocationListener {

   final NetworkConnectionManager activity;

   LocationUpdateListener(NetworkConnectionManager activity) {
      this.activity = activity;
   }

   public void onLocationChanged(Location gpsLoc) {
      float requiredAccuracy = activity.settings.getRequiredAccuracy();

      // Coarse is the default and stays when the fix reports no accuracy or does not beat the
      // threshold.
      Precision precision = Precision.Coarse;
      activity.location.setLatitude(gpsLoc.getLatitude());
      activity.location.setLongitude(gpsLoc.getLongitude());

      Integer accuracyInFeet = null;

      if(gpsLoc.hasAccuracy()) {

         // Convert meters to feet, rounded
         accuracyInFeet = new Integer((int)(3.28084f * gpsLoc.getAccuracy() + 0.5));

         // Compared in the provider's raw meters, not the converted feet, and strictly less, so an
         // accuracy equal to the threshold stays Coarse. Example: 10 m converts as 3.28084*10+0.5
         // = 33.31, cast to 33 ft.
         if(gpsLoc.getAccuracy() < requiredAccuracy)
            precision = Precision.Fine;  
      }

      activity.location.setFixType(precision);
      // Without reported accuracy the location's accuracy is not touched by this fix.
      if(accuracyInFeet != null)
         activity.location.setAccuracy(accuracyInFeet.intValue());

      Logger.info(NetworkConnectionManager.TAG, 
         "Location: ",
         activity.location.toString(),
         " Accuracy: ",
         accuracyInFeet == null ? null : accuracyInFeet.toString(),
         " ft");
   }

   public void onStatusChanged(String provider, int status, Bundle extras) {
   }

   public void onProviderEnabled(String provider) {
   }

   public void onProviderDisabled(String provider) {
   }
}
