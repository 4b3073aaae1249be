/*
 * Tracks the latest cellular signal strength reported by Android's TelephonyManager and converts
 * it to dBm on request. startListening registers this object for signal-strength callbacks and
 * stopListening unregisters it. Each non-null update is cached and passed on to a listener when
 * one is present. getSignalDbm reads that cached value and picks a conversion from the phone type
 * and network type.
 */
package com.garmevik.uAccess.signal;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.garmevik.exceptions.UnknownNetworkTypeException;
import com.garmevik.exceptions.UnknownPhoneTypeException;
import com.garmevik.uAccess.ipc.SignalStrengthListener;

public class SignalStrengthMonitor extends PhoneStateListener {
    /**
     * Latest reading from the callback; it stays null until the first update arrives, and
     * getSignalDbm returns null until then.
     */
    SignalStrength signalStrength;
    TelephonyManager telephonyManager;
    private SignalStrengthListener listener = null;

    public SignalStrengthMonitor(Context context) {
        signalStrength = null;
        listener = null;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * getSignalDbm has nothing to report until this has been called and at least one callback has
     * arrived.
     */
    public void startListening() {
        telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void stopListening(){
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // A null update is ignored, so the previous cached reading and the listener are left
        // untouched.
        if (signalStrength != null) {
            this.signalStrength = signalStrength;
            if (this.listener != null) {
                this.listener.onSignalStrengthChanged(signalStrength);
            }
        }
        super.onSignalStrengthsChanged(signalStrength);
    }

    public Integer getSignalDbm() throws UnknownPhoneTypeException, UnknownNetworkTypeException {
        Integer result = null;
        if (signalStrength != null) {
            // Every GSM network type accepted here reads the same GSM ASU value through asuToDbm,
            // and any other network type throws.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                // GSM
                if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
                    //GPRS or EDGE
                    result = asuToDbm(signalStrength.getGsmSignalStrength());
                } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA) {
                    //UMTS
                    result = asuToDbm(signalStrength.getGsmSignalStrength());
                } else {
                    throw new UnknownNetworkTypeException(telephonyManager.getNetworkType());
                }
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // CDMA
                if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_1xRTT
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
                    // The CDMA reading is already in dBm, so it needs no ASU conversion.
                    result = signalStrength.getCdmaDbm();
                } else {
                    throw new UnknownNetworkTypeException(telephonyManager.getNetworkType());
                }
            } else {
                // Any phone type other than GSM or CDMA throws, even when a reading is cached.
                throw new UnknownPhoneTypeException(telephonyManager.getPhoneType());
            }
        }
        return result;
    }

    private Integer asuToDbm (int asu) {
        Integer dbm = null;
        // Converts linearly, so ASU 10 gives 2*10-113 = -93 dBm, 0 gives -113 and 31 gives -51.
        if (asu>=0 && asu <=31)
        {
            // dBm extraction from ASU
            dbm = 2 * asu - 113;
        }
        else if (asu < 99){
            // Other values below 99 map to -51, while 99 or more leave the result null.
            dbm = -51;
        }
        return dbm;
    }
}
