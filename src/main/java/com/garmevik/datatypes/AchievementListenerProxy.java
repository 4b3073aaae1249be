/*
 * Client side of the AchievementListener binder call. notifyAchievement writes the interface token
 * into a pooled Parcel, sends transaction 1 through the wrapped IBinder, and rethrows any
 * exception the receiving side wrote into the reply.
 */
package com.garmevik.datatypes;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class AchievementListenerProxy implements AchievementListener {
	private IBinder mRemote;
	
	AchievementListenerProxy(IBinder remote) {
		mRemote = remote;
	}
	
	public IBinder asBinder() {
		return mRemote;
	}
	
	public void notifyAchievement()
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.garmevik.datatypes.AchievementListener");
			// Transaction code 1 is notifyAchievement
			mRemote.transact(1, _data, _reply, 0);
			_reply.readException();
		}
		finally {
			// Both Parcels go back to the pool in finally, even when transact or readException
			// throws.
			_reply.recycle();
			_data.recycle();
		}
	}   
}
