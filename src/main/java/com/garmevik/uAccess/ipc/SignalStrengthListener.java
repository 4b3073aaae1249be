/*
 * A single-method listener that takes Android telephony SignalStrength updates as they change.
 */
package com.garmevik.uAccess.ipc;

import android.telephony.SignalStrength;

public interface SignalStrengthListener
{
	void onSignalStrengthChanged(SignalStrength signalStrength);
}
