/*
 * Puts a StatusWidget31 instance on a shadow widget host and reads its rendered views, meaning
 * texts and the resource ids of images, after each service start, broadcast or stop. The service's
 * states are driven by calling the workflow thread's broadcast methods directly. System network
 * events are sent as broadcasts and settled.
 */
package com.garmevik.uAccess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevik.uAccess.Widget.StatusWidget31;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget follows the service's broadcasts and the system's network events. */
@RunWith(RobolectricTestRunner.class)
public class StatusWidgetTest {
	Host host;
	ShadowAppWidgetManager widgets;
	int widget;

	@Before
	public void start() throws Exception {
		host = new Host();
		widgets = shadowOf(AppWidgetManager.getInstance(host.app));
		// The widget is created from the provider class with this layout; getViewFor returns its
		// view as the latest updates left it.
		widget = widgets.createWidget(StatusWidget31.class, R.layout.statuswidget31a);
	}

	@After
	public void stop() {
		host.close();
	}

	String text(int id) {
		return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	int image(int id) {
		View view = widgets.getViewFor(widget).findViewById(id);
		// Returns the resource id the image's drawable was created from, so asserts compare
		// drawables by id.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	void send(Intent intent) {
		host.app.sendBroadcast(intent);
		// settle runs the main looper so the widget's receiver handles the broadcast before any
		// assert.
		host.settle();
	}

	@Test
	public void widgetShowsTheServiceStateLive() {
		assertEquals("Service Stopped", text(R.id.widget_service_status));
		assertEquals(R.drawable.uaccess_globe_logo_red, image(R.id.widget_logo));

		host.app.startService(new Intent(uAccessService.class.getName()).setPackage(Host.PACKAGE));
		// The widget changes only after the workflow thread broadcasts, so the test waits for both
		// the logo and the status text.
		host.await(() -> image(R.id.widget_logo) == R.drawable.uaccess_globe_logo_black
				&& !text(R.id.widget_service_status).equals("Service Stopped"));
		host.service().workflowThread.broadcastConnectState(true);
		host.settle();
		assertEquals(R.drawable.uaccess_globe_logo, image(R.id.widget_logo));
		host.service().workflowThread.broadcastTosBlockState(true, false, null);
		host.settle();
		assertEquals(R.drawable.uaccess_globe_logo_yellow, image(R.id.widget_logo));

		// An RSSI of -65 must map to the ss7t signal drawable.
		send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -65));
		assertEquals(R.drawable.ss7t, image(R.id.widget_signal_level));
		// No connectivity shows "No Service" in the SSID field.
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertEquals("No Service", text(R.id.widget_ssid));

		host.app.stopService(new Intent().setComponent(Host.SERVICE));
		host.settle();
		assertEquals("Service Stopped", text(R.id.widget_service_status));
		assertEquals(R.drawable.uaccess_globe_logo_red, image(R.id.widget_logo));
	}
}
