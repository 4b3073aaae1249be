// Stand-in for the Google Maps add-on library (com.google.android.maps), written for this
// project's host (Robolectric), where the add-on can't be had.
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a MapView.
 */
public abstract class MapActivity extends Activity
{
	/**
	 * Tells whether the activity shows a route.
	 */
	protected abstract boolean isRouteDisplayed();
}
