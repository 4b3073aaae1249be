/*
 * Dialog button handler that starts navigation to a map overlay item's address. On any click,
 * whichever button was pressed, it builds a google.navigation URI from the item's routable address
 * and starts an ACTION_VIEW activity from the overlay's context.
 */
package com.garmevik.uAccess;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.maps.OverlayItem;

class NavigationClickListener implements DialogInterface.OnClickListener {
    final APMapOverlay overlay;
    final OverlayItem item;

    NavigationClickListener(APMapOverlay apMapOverlay, OverlayItem overlayItem) {
        overlay = apMapOverlay;
        item = overlayItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String routableAddress = item.routableAddress();
        String coordinates = "google.navigation:q=" + routableAddress;
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coordinates));
        overlay.context.startActivity(myIntent);
    }
}
