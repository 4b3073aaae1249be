/*
 * Dialog button handler that closes the dialog whose button was pressed, whatever the button
 * index.
 */
package com.garmevik.uAccess;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final WifiConnectionChecker owner;

    DismissClickListener(WifiConnectionChecker owner) {

        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
    }
}
