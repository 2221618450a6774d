package com.tencent.klevin.utils;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The apps whose install is awaited, by package name, with the install tracking to send then.
 */
public class AppInstallTracker {
    static final Map<String, List<String>> INSTALL_TRACK_URLS = new ConcurrentHashMap<>();

    public static void register(Context context, String packageName, String appName, List<String> downloadTrackUrls,
                                List<String> installTrackUrls, String appIconUrl) {
        if (packageName != null) {
            INSTALL_TRACK_URLS.put(packageName, installTrackUrls);
        }
    }
}
