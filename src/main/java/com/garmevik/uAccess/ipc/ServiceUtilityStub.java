/*
 * The service side of the binder: a subclass implements the IServiceUtility methods, and this
 * class routes incoming transactions to them. onTransact checks the interface token and unpacks
 * arguments for codes 1 to 20 in the order ServiceUtilityProxy writes them. It then calls the
 * matching method and writes a no-exception header followed by any result. asInterface is the
 * client entry point: it returns this object directly when it lives in the same process and a
 * proxy otherwise.
 */
package com.garmevik.uAccess.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.AchievementListenerStub;
import com.garmevik.datatypes.AchievementUploadResult;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.util.ParcelUtils;

public abstract class ServiceUtilityStub extends Binder implements IServiceUtility {

	/**
	 * The interface token that the proxy writes and enforceInterface checks; both sides must use
	 * the same string, or every call is rejected.
	 */
	static final String DESCRIPTOR = "com.garmevik.uAccess.ipc.IServiceUtility";

	public ServiceUtilityStub() {
		// Registers this object under the descriptor so that queryLocalInterface finds it.
		// In-process callers then get this object, not a proxy.
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	* Cast an IBinder object into an IServiceUtility interface,
	* generating a proxy if needed.
	*/
	public static IServiceUtility asInterface(IBinder obj) {
		// A null binder yields null rather than a proxy.
		if (obj == null) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		// A local object is used without marshalling, so same-process calls run directly on the
		// stub.
		if (iin != null && iin instanceof IServiceUtility) {
			return (IServiceUtility)iin;
		}
		return new ServiceUtilityProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	/**
	 * Nullable Parcelables travel as a null flag, then the object when present, as
	 * ParcelUtils writes them.
	 */
	static void writeParcelable(Parcel out, Parcelable value) {
		ParcelUtils.writeNullFlag(out, value);
		if (value != null) { value.writeToParcel(out, 0); }
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		// Answers the framework's descriptor query with DESCRIPTOR, ahead of the token check.
		if (code == INTERFACE_TRANSACTION) {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		// Codes outside 1 to 20 go to Binder's default handling, which is why the switch can treat
		// its default branch as code 20 alone.
		if (code < 1 || code > 20) {
			return super.onTransact(code, data, reply, flags);
		}
		// Rejects parcels whose interface token differs from this descriptor.
		data.enforceInterface(DESCRIPTOR);
		// Each code must match the code the proxy sends.
		switch (code) {
			case 1: { // suspendWifiControl
				this.suspendWifiControl();
				// writeNoException must come before any result, because the proxy calls
				// readException before it reads values; an exception thrown by the method
				// propagates from onTransact instead.
				reply.writeNoException();
				return true;
			}
			case 2: { // resumeWifiControl
				this.resumeWifiControl();
				reply.writeNoException();
				return true;
			}
			case 3: { // userChangedSetting
				boolean result = this.userChangedSetting(data.readInt());
				reply.writeNoException();
				// Booleans go out as 1 or 0, matching the proxy's readInt() != 0.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 4: { // connect
				// Reads the null flag that the proxy wrote with writeParcelable before building
				// the object.
				AccessPointInfo apInfo = ParcelUtils.readIsNull(data) ? null
						: (AccessPointInfo)AccessPointInfo.CREATOR.createFromParcel(data);
				boolean result = this.connect(apInfo);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 5: { // getApTable
				APTable result = this.getApTable();
				reply.writeNoException();
				// A null result is written as the flag alone, so the proxy returns null.
				writeParcelable(reply, result);
				return true;
			}
			case 6: { // getCurrentNetworkId
				int result = this.getCurrentNetworkId();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case 7: { // startCacheUpdate
				this.startCacheUpdate();
				reply.writeNoException();
				return true;
			}
			case 8: { // isNotConnectingToAp
				boolean result = this.isNotConnectingToAp();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 9: { // getConnectedAccessPoint
				AccessPointInfo result = this.getConnectedAccessPoint();
				reply.writeNoException();
				writeParcelable(reply, result);
				return true;
			}
			case 10: { // requestAuthenticatedAccess
				this.requestAuthenticatedAccess();
				reply.writeNoException();
				return true;
			}
			case 11: { // onDeviceUnblocked
				this.onDeviceUnblocked();
				reply.writeNoException();
				return true;
			}
			case 12: { // clearApCache
				this.clearApCache();
				reply.writeNoException();
				return true;
			}
			case 13: { // setPreference
				String key = data.readString();
				PreferenceValue value = ParcelUtils.readIsNull(data) ? null
						: (PreferenceValue)PreferenceValue.CREATOR.createFromParcel(data);
				this.setPreference(key, value);
				reply.writeNoException();
				return true;
			}
			case 14: { // getLocationQuality
				LocationQuality result = this.getLocationQuality(data.readInt());
				reply.writeNoException();
				writeParcelable(reply, result);
				return true;
			}
			case 15: { // getCurrentLocationQuality
				LocationQuality result = this.getCurrentLocationQuality();
				reply.writeNoException();
				writeParcelable(reply, result);
				return true;
			}
			case 16: { // uploadCollectedAps
				this.uploadCollectedAps();
				reply.writeNoException();
				return true;
			}
			case 17: { // registerCallback
				// The listener arrives as a binder and is turned back into a listener by
				// AchievementListenerStub.asInterface.
				this.registerCallback(AchievementListenerStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case 18: { // getUploadResult
				AchievementUploadResult result = this.getUploadResult();
				reply.writeNoException();
				writeParcelable(reply, result);
				return true;
			}
			case 19: { // unregisterCallback
				this.unregisterCallback(AchievementListenerStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			// Reached only for code 20, since the range check above has already sent every other
			// code away. Adding a method needs a new case and a wider range check.
			default: { // 20: updateCachedAccessPoint
				String apId = data.readString();
				PreciseLocation newLocation = PreciseLocation.readLocation(data);
				MacAddress bssid = ParcelUtils.readIsNull(data) ? null
						: (MacAddress)MacAddress.CREATOR.createFromParcel(data);
				// The passphrase is read last, as the final argument, which keeps the proxy's
				// write order of apId, location, bssid, passphrase.
				boolean result = this.updateCachedAccessPoint(apId, newLocation, bssid, data.readString());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
		}
	}
}
