/*
 * The steps queue, the target and connected access points and networkId are state shared by
 * play(), begin() and drop(), and drop() empties the queue at once.
 */
package radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the device's Wi-Fi radio and supplicant (hardware, so no library serves it), played
 * around Robolectric's ShadowWifiManager. It holds the access points in range and gives them as
 * the scan results (the shadow's startScan then broadcasts SCAN_RESULTS_AVAILABLE; with nothing in
 * range it reports nothing). Robolectric records the app's WifiManager calls without acting on
 * them, so the host calls play() while it settles: each call answers what the app asked since the
 * last one, one step at a time, as a radio takes time. A network the app selects (enableNetwork
 * with disableOthers; the others are not auto-joined) whose access point is in range and whose key
 * fits goes CONNECTING, OBTAINING_IPADDR, CONNECTED (a wrong key FAILED, then DISCONNECTED); the
 * connected network disabled or removed, or Wi-Fi turned off, goes DISCONNECTED. Each step sets the
 * connection info and the connectivity state and broadcasts NETWORK_STATE_CHANGED_ACTION, sticky,
 * with the NetworkInfo and the BSSID, as the system does.
 */
public class RadioStandIn {
	static class AccessPoint {
		String bssid, ssid, capabilities, key;
		int level, frequency;
	}

	final Context context;
	final WifiManager wifiManager;
	final ShadowWifiManager shadow;
	final Map<String, AccessPoint> air = new LinkedHashMap<String, AccessPoint>();
	final List<DetailedState> steps = new ArrayList<DetailedState>();
	Pair<Integer, Boolean> lastEnable;
	AccessPoint target, connected;
	int networkId = -1;

	public RadioStandIn(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadow = shadowOf(wifiManager);
		lastEnable = shadow.getLastEnabledNetwork();
	}

	/** Puts an access point in range; key is its passphrase, null for an open one. */
	public RadioStandIn add(String bssid, String ssid, String capabilities, int level, int frequency, String key) {
		AccessPoint ap = new AccessPoint();
		ap.bssid = bssid.toLowerCase();
		ap.ssid = ssid;
		ap.capabilities = capabilities;
		ap.level = level;
		ap.frequency = frequency;
		ap.key = key;
		air.put(ap.bssid, ap);
		publish();
		return this;
	}

	/** Takes an access point out of range; the connection to it drops. */
	public void remove(String bssid) {
		AccessPoint ap = air.remove(bssid.toLowerCase());
		if (ap != null && ap == connected)
			drop();
		publish();
	}

	public void setLevel(String bssid, int level) {
		AccessPoint ap = air.get(bssid.toLowerCase());
		ap.level = level;
		if (ap == connected)
			shadowOf(wifiManager.getConnectionInfo()).setRssi(level);
		publish();
	}

	/** Loses the connection at once, as when the link fails. */
	public void drop() {
		steps.clear();
		target = connected = null;
		networkId = -1;
		enter(DetailedState.DISCONNECTED);
	}

	/** The BSSID of the connected access point, or null. */
	public String connectedBssid() {
		return connected == null ? null : connected.bssid;
	}

	/** Plays one step of what the app asked of the radio; returns whether anything happened. */
	public boolean play() {
		Pair<Integer, Boolean> enable = shadow.getLastEnabledNetwork();
		if (enable != null && enable != lastEnable) {
			lastEnable = enable;
			if (enable.second)
				begin(enable.first);
		}
		if (connected != null && (!wifiManager.isWifiEnabled() || !shadow.isNetworkEnabled(networkId)
				|| shadow.getWifiConfiguration(networkId) == null)) {
			drop();
			return true;
		}
		if (steps.isEmpty())
			return false;
		enter(steps.remove(0));
		return true;
	}

	private void begin(int id) {
		WifiConfiguration config = shadow.getWifiConfiguration(id);
		// Only a configuration with a BSSID is matched to an access point here. A real supplicant
		// also joins by SSID, so a configuration naming only the SSID never connects here.
		AccessPoint ap = config == null || config.BSSID == null ? null : air.get(config.BSSID.toLowerCase());
		if (ap == null || !wifiManager.isWifiEnabled())
			return;
		steps.clear();
		if (connected != null)
			steps.add(DetailedState.DISCONNECTED);
		steps.add(DetailedState.CONNECTING);
		String quoted = "\"" + ap.key + "\"";
		if (ap.key == null || quoted.equals(config.preSharedKey) || quoted.equals(config.wepKeys[0])) {
			steps.add(DetailedState.OBTAINING_IPADDR);
			steps.add(DetailedState.CONNECTED);
		} else {
			steps.add(DetailedState.FAILED);
			steps.add(DetailedState.DISCONNECTED);
		}
		target = ap;
		networkId = id;
	}

	private void enter(DetailedState state) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		AccessPoint ap = state == DetailedState.DISCONNECTED || state == DetailedState.FAILED ? null : target;
		if (state == DetailedState.DISCONNECTED)
			connected = null;
		if (ap != null) {
			ShadowWifiInfo wifi = shadowOf(info);
			wifi.setSSID(ap.ssid);
			wifi.setBSSID(ap.bssid);
			wifi.setNetworkId(networkId);
			wifi.setRssi(ap.level);
			wifi.setFrequency(ap.frequency);
			// The link speed and the address set at CONNECTED are fixed values, the same on every
			// connection, where a real radio reports those of the link.
			wifi.setLinkSpeed(54);
			wifi.setSupplicantState(state == DetailedState.CONNECTING ? SupplicantState.ASSOCIATING : SupplicantState.COMPLETED);
			if (state == DetailedState.CONNECTED) {
				connected = ap;
				try {
					wifi.setInetAddress(InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, 1, 23 }));
				} catch (UnknownHostException e) {
					throw new AssertionError(e);
				}
			}
		}
		shadow.setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == DetailedState.CONNECTED);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		shadowOf(connectivity).setActiveNetworkInfo(state == DetailedState.CONNECTED ? network : null);
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
		if (ap != null)
			intent.putExtra(WifiManager.EXTRA_BSSID, ap.bssid);
		context.sendStickyBroadcast(intent);
	}

	private void publish() {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (AccessPoint ap : air.values())
			results.add(ShadowScanResult.newInstance(ap.ssid, ap.bssid, ap.capabilities, ap.level, ap.frequency));
		shadow.setScanResults(results);
	}
}
