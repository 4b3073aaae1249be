/*
 * Shadows the app's contexts so that binds and unbinds aimed at the service go to Host.running
 * while a Host exists, and anything else goes to Robolectric's ShadowContextImpl.
 */
package com.garmevik.uAccess;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's hook on the app's contexts (robolectric.properties names it): while a Host runs, the
 * app's binds to uAccessService go to the Host, which connects them while the service runs and
 * once it starts, as Android does for a bind without BIND_AUTO_CREATE. Robolectric alone would
 * count each bind as a start and hand a bind made before the start no binder.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		Host host = Host.running;
		// filterEquals compares action, package, component, data, type and categories but not
		// extras. Only an intent built like Host.BIND matches: the service's class name as action,
		// this package, and no component.
		if (host == null || !Host.BIND.filterEquals(intent))
			return super.bindService(intent, connection, flags);
		host.bind(connection);
		// The bind reports success even before the service runs, matching a bind that waits for a
		// later start.
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		Host host = Host.running;
		// unbind is tried on the Host first; a connection the Host never held falls through.
		if (host == null || !host.unbind(connection))
			super.unbindService(connection);
	}
}
