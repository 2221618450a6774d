/*
 * Reads the active network from ConnectivityManager. Every question goes through activeNetwork, so
 * a known but disconnected network counts as none.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.klevin.KlevinSdk;

/**
 * The active network. Its type, as the {NETWORK} tracking macro gives it: 0 none, 1 Wi-Fi,
 * 2 mobile, 3 other.
 */
public class NetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager or an unconnected network both give null, which the
        // callers treat as offline.
        return info != null && info.isConnected() ? info : null;
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            // Any other connected type, such as ethernet, is reported as 3.
            default:
                return 3;
        }
    }

    public static boolean isConnected(Context context) {
        return activeNetwork(context) != null;
    }

    public static boolean isWifi(Context context) {
        return getNetworkType(context) == 1;
    }

    /**
     * Uses the library's own context, so KlevinSdk must already hold one when this is called.
     */
    public static boolean isMobileNetwork() {
        return getNetworkType(KlevinSdk.getInstance().getContext()) == 2;
    }
}
