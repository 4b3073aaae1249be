/*
 * Counts the access points in an APTable into a three-level breakdown and writes it as debug log
 * lines. Each AP is classed open or secure by its capabilities, then blocked or unblocked by
 * whether its MAC address is a key in the blocked table, then above or below the connect threshold
 * by RSSI. indent supplies the leading spaces placed at the start of every line.
 */
package com.garmevik.util;

import com.garmevik.datatypes.APTable;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.WifiAccessPointManager;

public class ApStatisticsReporter {

    /**
     * Returns indentationLevel spaces; zero or a negative level gives an empty string, so the
     * lines start unindented.
     */
    private static String indent(int indentationLevel) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indentationLevel; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static void reportApStatistics(final APTable aps, final APTable blockedAps, final int connectThreshold, final String prefix, final int indentationLevel) {

        // A null table logs nothing at all, not even the total line.
        if (aps != null) {
            final String indentation = indent(indentationLevel);

            int open = 0;
            int openBlocked = 0;
            int openBlockedAbove = 0;
            int openBlockedBelow = 0;
            int openUnblocked = 0;
            int openUnblockedAbove = 0;
            int openUnblockedBelow = 0;

            int secure = 0;
            int secureBlocked = 0;
            int secureBlockedAbove = 0;
            int secureBlockedBelow = 0;
            int secureUnblocked = 0;
            int secureUnblockedAbove = 0;
            int secureUnblockedBelow = 0;

            // Each AP increments exactly one leaf counter plus its parents, so open equals
            // openBlocked plus openUnblocked, each of those equals its Above plus Below, and open
            // plus secure equals the aps.size() logged below.
            for (final AccessPointInfo ap: aps.values()) {
                // Only a case-insensitive match with openSecurity counts as open; any other
                // capabilities string, including an empty one, is counted as secure.
                if (ap.getCapabilities().equalsIgnoreCase(WifiAccessPointManager.openSecurity)) {
                    open ++;
                    // A null blockedAps table makes every AP count as unblocked rather than
                    // failing.
                    if (blockedAps != null && blockedAps.containsKey(ap.getMacAddress())) {
                        openBlocked ++;
                        // A null RSSI counts as below the threshold; a value equal to
                        // connectThreshold counts as above.
                        if (ap.getRssi() != null && ap.getRssi().intValue() >= connectThreshold) {
                            openBlockedAbove ++;
                        } else {
                            openBlockedBelow ++;
                        }
                    } else {
                        openUnblocked ++;
                        // With a threshold of -80, an RSSI of -75 lands in Above and one of -85 in
                        // Below.
                        if (ap.getRssi() != null && ap.getRssi().intValue() >= connectThreshold) {
                            openUnblockedAbove ++;
                        } else {
                            openUnblockedBelow ++;
                        }
                    }
                } else {
                    secure ++;
                    if (blockedAps != null && blockedAps.containsKey(ap.getMacAddress())) {
                        secureBlocked ++;
                        if (ap.getRssi() != null && ap.getRssi().intValue() >= connectThreshold) {
                            secureBlockedAbove ++;
                        } else {
                            secureBlockedBelow ++;
                        }
                    } else {
                        secureUnblocked ++;
                        if (ap.getRssi() != null && ap.getRssi().intValue() >= connectThreshold) {
                            secureUnblockedAbove ++;
                        } else {
                            secureUnblockedBelow ++;
                        }
                    }
                }
            }

            // Logger.debug uses prefix as the log tag and concatenates the remaining strings, so
            // the indentation starts the message text of every line.
            Logger.debug(prefix, indentation, "There are ", Integer.toString(aps.size()), " APs total.");
            Logger.debug(prefix, indentation, "   The connect threshold is ", Integer.toString(connectThreshold), " dBm.");

            // The secure breakdown is logged before the open one, with labels padded by dots so
            // the counts line up in a column.
            Logger.debug(prefix, indentation, "   Secure ........................: ", Integer.toString(secure));
            Logger.debug(prefix, indentation, "     Blocked .....................: ", Integer.toString(secureBlocked));
            Logger.debug(prefix, indentation, "       Above Connect Threshold ...: ", Integer.toString(secureBlockedAbove));
            Logger.debug(prefix, indentation, "       Below Connect Threshold ...: ", Integer.toString(secureBlockedBelow));
            Logger.debug(prefix, indentation, "     Unblocked ...................: ", Integer.toString(secureUnblocked));
            Logger.debug(prefix, indentation, "       Above Connect Threshold ...: ", Integer.toString(secureUnblockedAbove));
            Logger.debug(prefix, indentation, "       Below Connect Threshold ...: ", Integer.toString(secureUnblockedBelow));

            // The open breakdown uses the same layout, reading the open counters in the same
            // order.
            Logger.debug(prefix, indentation, "   Open ..........................: ", Integer.toString(open));
            Logger.debug(prefix, indentation, "     Blocked .....................: ", Integer.toString(openBlocked));
            Logger.debug(prefix, indentation, "       Above Connect Threshold ...: ", Integer.toString(openBlockedAbove));
            Logger.debug(prefix, indentation, "       Below Connect Threshold ...: ", Integer.toString(openBlockedBelow));
            Logger.debug(prefix, indentation, "     Unblocked ...................: ", Integer.toString(openUnblocked));
            Logger.debug(prefix, indentation, "       Above Connect Threshold ...: ", Integer.toString(openUnblockedAbove));
            Logger.debug(prefix, indentation, "       Below Connect Threshold ...: ", Integer.toString(openUnblockedBelow));
        }
    }
}
