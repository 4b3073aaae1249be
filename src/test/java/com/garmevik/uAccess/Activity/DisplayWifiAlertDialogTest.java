/*
 * Launches DisplayWifiAlertDialog, takes the latest dialog as its alert and checks the text it
 * shows. It then presses the neutral Close button and expects the activity stack to be empty.
 */
package com.garmevik.uAccess.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.garmevik.uAccess.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dormant Wi-Fi alert screen shows its alert, and Close finishes it. */
@RunWith(RobolectricTestRunner.class)
public class DisplayWifiAlertDialogTest {
	Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void alertShowsUntilClosed() {
		assertTrue(host.launch(DisplayWifiAlertDialog.class) instanceof DisplayWifiAlertDialog);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("Wifi is in DORMANT state"));
		// Close is the alert's neutral button.
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.settle();
		// An empty stack shows that the activity itself finished, not just its dialog.
		assertEquals(0, host.stackSize());
	}
}
