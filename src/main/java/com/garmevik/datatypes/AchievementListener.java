/*
 * Binder interface with a single call, notifyAchievement, which takes no arguments and may throw
 * RemoteException.
 */
package com.garmevik.datatypes;

import android.os.IInterface;
import android.os.RemoteException;

public interface AchievementListener extends IInterface {
	
	public abstract void notifyAchievement() throws RemoteException;
}
