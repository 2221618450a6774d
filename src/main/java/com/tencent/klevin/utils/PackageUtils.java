/*
 * Answers whether a package name is one that AppInstallTracker is waiting to see installed.
 */
package com.tencent.klevin.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PackageUtils {

    /**
     * The package, when an ad download awaits its install (AppInstallTracker); else none.
     */
    public static List<String> getPackageNames(Context context, String packageName) {
        List<String> names = new ArrayList<>(1);
        // Returns a new list of size 0 or 1, never null. A null or untracked name gives an empty
        // list.
        if (packageName != null && AppInstallTracker.INSTALL_TRACK_URLS.containsKey(packageName)) {
            names.add(packageName);
        }
        return names;
    }
}
