/*
 * The client side of the binder. Each IServiceUtility method builds a request parcel with
 * request(), adds its arguments in the order the stub reads them, and sends it with transact()
 * under a fixed code. It then decodes the reply and recycles it. transact owns the request parcel
 * and always recycles it; the reply passes to the caller, which recycles it in a finally block or
 * through call and readBoolean. Exceptions that the stub writes into the reply are rethrown here
 * by readException before any result is read.
 */
package com.garmevik.uAccess.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.AchievementListener;
import com.garmevik.datatypes.AchievementUploadResult;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.util.ParcelUtils;

/**
 * Marshals each IServiceUtility call under the transaction code that ServiceUtilityStub handles.
 * Every method returns its reply parcel to the pool, even when the call throws.
 */
class ServiceUtilityProxy implements IServiceUtility {
	private IBinder mRemote;

	ServiceUtilityProxy(IBinder remote) {
		mRemote = remote;
	}

	public IBinder asBinder() {
		return mRemote;
	}

	/**
	 * A parcel with the interface token written; the token comes before any arguments because the
	 * stub checks it first.
	 */
	private static Parcel request() {
		Parcel _data = Parcel.obtain();
		_data.writeInterfaceToken(ServiceUtilityStub.DESCRIPTOR);
		return _data;
	}

	/**
	 * Sends _data, recycles it, and returns the reply after rethrowing any exception that the
	 * remote side wrote into it. The caller recycles the reply.
	 */
	private Parcel transact(int code, Parcel _data) throws RemoteException {
		Parcel _reply = Parcel.obtain();
		try {
			// Flags 0 makes this a blocking two-way call, so the reply is filled in before
			// readException runs.
			mRemote.transact(code, _data, _reply, 0);
			_reply.readException();
			return _reply;
		}
		catch (RemoteException | RuntimeException e) {
			// On failure the reply never reaches a caller, so it is recycled here before
			// rethrowing; the finally block still recycles the request.
			_reply.recycle();
			throw e;
		}
		finally {
			_data.recycle();
		}
	}

	/**
	 * Serves calls with no arguments and no result. The reply carries only the exception header,
	 * which transact has already checked.
	 */
	private void call(int code) throws RemoteException {
		transact(code, request()).recycle();
	}

	/**
	 * Booleans travel as an int, written by the stub as 1 or 0, and any nonzero value reads as
	 * true. This consumes and recycles the reply.
	 */
	private boolean readBoolean(Parcel _reply) {
		try {
			return _reply.readInt() != 0;
		}
		finally {
			_reply.recycle();
		}
	}

	public void suspendWifiControl() throws RemoteException {
		call(1);
	}

	public void resumeWifiControl() throws RemoteException {
		call(2);
	}

	public boolean userChangedSetting(int timerType) throws RemoteException {
		Parcel _data = request();
		_data.writeInt(timerType);
		return readBoolean(transact(3, _data));
	}

	public boolean connect(AccessPointInfo apInfo) throws RemoteException {
		Parcel _data = request();
		// A nullable Parcelable is written as a null flag and then, when present, the object,
		// matching the stub's readIsNull check.
		ServiceUtilityStub.writeParcelable(_data, apInfo);
		return readBoolean(transact(4, _data));
	}

	public APTable getApTable() throws RemoteException {
		Parcel _reply = transact(5, request());
		try {
			// A null flag leads the reply, so a null table from the service arrives here as null.
			return ParcelUtils.readIsNull(_reply) ? null : (APTable)APTable.CREATOR.createFromParcel(_reply);
		}
		finally {
			_reply.recycle();
		}
	}

	public int getCurrentNetworkId() throws RemoteException {
		Parcel _reply = transact(6, request());
		try {
			return _reply.readInt();
		}
		finally {
			_reply.recycle();
		}
	}

	public void startCacheUpdate() throws RemoteException {
		call(7);
	}

	public boolean isNotConnectingToAp() throws RemoteException {
		return readBoolean(transact(8, request()));
	}

	public AccessPointInfo getConnectedAccessPoint() throws RemoteException {
		Parcel _reply = transact(9, request());
		try {
			return ParcelUtils.readIsNull(_reply) ? null : (AccessPointInfo)AccessPointInfo.CREATOR.createFromParcel(_reply);
		}
		finally {
			_reply.recycle();
		}
	}

	public void requestAuthenticatedAccess() throws RemoteException {
		call(10);
	}

	public void onDeviceUnblocked() throws RemoteException {
		call(11);
	}

	public void clearApCache() throws RemoteException {
		call(12);
	}

	public void setPreference(String key, PreferenceValue value) throws RemoteException {
		Parcel _data = request();
		_data.writeString(key);
		ServiceUtilityStub.writeParcelable(_data, value);
		transact(13, _data).recycle();
	}

	public LocationQuality getLocationQuality(int source) throws RemoteException {
		Parcel _data = request();
		_data.writeInt(source);
		return readLocationQuality(transact(14, _data));
	}

	public LocationQuality getCurrentLocationQuality() throws RemoteException {
		return readLocationQuality(transact(15, request()));
	}

	/**
	 * A shared decoder for codes 14 and 15, which both reply with a nullable LocationQuality.
	 */
	private LocationQuality readLocationQuality(Parcel _reply) {
		try {
			return ParcelUtils.readIsNull(_reply) ? null : (LocationQuality)LocationQuality.CREATOR.createFromParcel(_reply);
		}
		finally {
			_reply.recycle();
		}
	}

	public void uploadCollectedAps() throws RemoteException {
		call(16);
	}

	public void registerCallback(AchievementListener listener) throws RemoteException {
		Parcel _data = request();
		// Sends the listener's binder rather than the object, so the service can call back across
		// processes; a null listener is sent as a null binder.
		_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
		transact(17, _data).recycle();
	}

	public AchievementUploadResult getUploadResult() throws RemoteException {
		Parcel _reply = transact(18, request());
		try {
			return ParcelUtils.readIsNull(_reply) ? null : (AchievementUploadResult)AchievementUploadResult.CREATOR.createFromParcel(_reply);
		}
		finally {
			_reply.recycle();
		}
	}

	public void unregisterCallback(AchievementListener listener) throws RemoteException {
		Parcel _data = request();
		// Uses the same encoding as registerCallback, so the stub receives the listener's binder.
		_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
		transact(19, _data).recycle();
	}

	public boolean updateCachedAccessPoint(String apId, PreciseLocation newLocation, MacAddress bssid, String passphrase) throws RemoteException {
		Parcel _data = request();
		_data.writeString(apId);
		// The location uses PreciseLocation's own writer, and the stub reads it back with
		// readLocation. The write order of apId, location, bssid and passphrase must match the
		// stub's reads.
		PreciseLocation.writeLocation(_data, newLocation);
		ServiceUtilityStub.writeParcelable(_data, bssid);
		_data.writeString(passphrase);
		return readBoolean(transact(20, _data));
	}
}
