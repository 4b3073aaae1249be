/*
 * Declares the twenty remote operations of the service: WiFi-control suspension, connecting, AP
 * cache and table access, preferences, location quality, and AP uploads with achievement
 * listeners. Clients get an implementation from ServiceUtilityStub.asInterface, which returns
 * either the local stub or a ServiceUtilityProxy that marshals each call into a Parcel. Reordering
 * or inserting methods here does not renumber anything by itself. The codes are literals in both
 * the proxy and the stub, so any change must be made in both.
 */
package com.garmevik.uAccess.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.AchievementListener;
import com.garmevik.datatypes.AchievementUploadResult;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.uAccess.AccessPointInfo;

/**
 * Binder interface of the service. The stub handles each call under the transaction code the
 * proxy sends, numbered from 1 in the order below.
 */
public interface IServiceUtility extends IInterface {

	public abstract void suspendWifiControl() throws RemoteException;

	public abstract void resumeWifiControl() throws RemoteException;

	public abstract boolean userChangedSetting(int timerType) throws RemoteException;

	public abstract boolean connect(AccessPointInfo apInfo) throws RemoteException;

	public abstract APTable getApTable() throws RemoteException;

	public abstract int getCurrentNetworkId() throws RemoteException;

	public abstract void startCacheUpdate() throws RemoteException;

	public abstract boolean isNotConnectingToAp() throws RemoteException;

	public abstract AccessPointInfo getConnectedAccessPoint() throws RemoteException;

	public abstract void requestAuthenticatedAccess() throws RemoteException;

	public abstract void onDeviceUnblocked() throws RemoteException;

	public abstract void clearApCache() throws RemoteException;

	/**
	 * The key travels as a string and the value as a null flag followed by the PreferenceValue, so
	 * a null value reaches the service as null.
	 */
	public abstract void setPreference(String key, PreferenceValue value) throws RemoteException;

	public abstract LocationQuality getLocationQuality(int source) throws RemoteException;

	public abstract LocationQuality getCurrentLocationQuality() throws RemoteException;

	public abstract void uploadCollectedAps() throws RemoteException;

	/**
	 * The listener crosses the process boundary as its binder, and the stub turns it back into a
	 * listener with AchievementListenerStub.asInterface.
	 */
	public abstract void registerCallback(AchievementListener listener) throws RemoteException;

	public abstract AchievementUploadResult getUploadResult() throws RemoteException;

	public abstract void unregisterCallback(AchievementListener listener) throws RemoteException;

	public abstract boolean updateCachedAccessPoint(String apId, PreciseLocation newLocation, MacAddress bssid, String passphrase) throws RemoteException;
}
