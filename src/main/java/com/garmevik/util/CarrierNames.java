/*
 * Produces a display name for the current mobile network operator. currentCarrierName prefers the
 * name TelephonyManager reports and, only when that is empty, looks up the numeric operator code
 * through carrierNameForCode, which recognizes one fixed set of codes.
 */
package com.garmevik.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierNames {

    public static String carrierNameForCode(String code) {

        String presentationName = "";
        
        // A null, empty or non-numeric code makes parseInt throw NumberFormatException, which is
        // caught so the result is the empty string.
        try {
            Integer codeInt = Integer.parseInt(code);
            switch (codeInt) {
            
                // Verizon Wireless
                case 310004: 
                case 310005: 
                case 310012: 
                case 311480:
                case 311481:
                case 311482:
                case 311483:
                case 311484:
                case 311485:
                case 311486:
                case 311487:
                case 311488:
                case 311489:
                    presentationName = "Verizon Wireless";
                    break;
                // Any code outside the listed set also yields an empty string, so callers get an
                // empty string rather than null for unknown operators.
                default:
                    presentationName = "";
            }
        } catch (NumberFormatException nfe) {
            presentationName = "";
        }
        
        return presentationName;
    }
    
    
    public static String currentCarrierName(Context context) {

        String carrierName = "";

        // Retrieve the phone "manager" object, used to read the network operator.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        carrierName = telephonyManager.getNetworkOperatorName();
        
        // A non-empty operator name is returned as is, without consulting the code table.
        if (carrierName.length() == 0) {
            String carrierCode = telephonyManager.getNetworkOperator();

            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // No special handling for CDMA phones.
            }
            
            carrierName = carrierNameForCode(carrierCode);
        }

        return carrierName;
    }
}
