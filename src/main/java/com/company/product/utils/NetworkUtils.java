/*
 * Compares a vid string with fixed marker values. Each check returns false for null and is
 * case-sensitive. isSpecialTarget matches the not-connected and isolated markers, but not the skip
 * marker.
 */
package com.company.product.utils;

public class NetworkUtils {

    /**
     * Checks if vid marks a network adapter to be skipped.
     */
    public static boolean isSkipNetworkAdapter(String vid){
        return vid != null && vid.equals("SKIP_NETWORK_ADAPTER");
    }

    public static boolean isNotConnectToNetwork(String vid){
        return vid != null && vid.equals("NOT_CONNECTED");
    }


    public static boolean isIsolatedNetwork(String vid){
        return vid != null && vid.equals("ISOLATED_NETWORK");
    }

    public static boolean isSpecialTarget(String vid){
        return isNotConnectToNetwork(vid) || isIsolatedNetwork(vid);
    }
}
