/*
 * Receiving side of the AchievementListener binder call, where a subclass supplies
 * notifyAchievement. onTransact answers the descriptor query and runs code 1 after checking the
 * caller's interface token, then writes an empty success reply. asInterface hands back the local
 * object when the binder lives in this process, and otherwise wraps the binder in
 * AchievementListenerProxy, so both paths offer the same interface.
 */
package com.garmevik.datatypes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AchievementListenerStub extends Binder implements AchievementListener {
	
	public AchievementListenerStub() {
		// Registering under the descriptor lets queryLocalInterface in asInterface find this
		// object without a proxy.
		this.attachInterface(this, "com.garmevik.datatypes.AchievementListener");
	}
	
	/**
	* Cast an IBinder object into an AchievementListener interface,
	* generating a proxy if needed.
	*/
	public static AchievementListener asInterface(IBinder obj) {
		if (obj == null) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface("com.garmevik.datatypes.AchievementListener");
		// A match means the caller shares this process, so calls go straight to the object instead
		// of through transact.
		if (iin != null && iin instanceof AchievementListener) {
			return (AchievementListener)iin;
		}
		return new AchievementListenerProxy(obj);
	}
	
	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
			// The framework's descriptor query; the reply carries the same string the proxy writes
			// as its token.
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.garmevik.datatypes.AchievementListener");
				return true;
			}
			case 1: { // notifyAchievement
				// Throws SecurityException when the token in data differs, so a Parcel meant for
				// another interface never reaches notifyAchievement.
				data.enforceInterface("com.garmevik.datatypes.AchievementListener");
				this.notifyAchievement();
				reply.writeNoException();
				return true;
			}
			default: {
				// Unknown codes go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
