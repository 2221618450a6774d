/*
 * Records, per package name, the install tracking URLs to send once that package appears. It also
 * makes sure a receiver for added packages is registered, once per application context.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.klevin.ads.receiver.InstallBroadcastReceiver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The apps whose install is awaited, by package name, with the install tracking to send then.
 */
public class AppInstallTracker {
    /**
     * PackageUtils reads this map. A later register for the same package replaces the earlier
     * list. ConcurrentHashMap rejects null values, so installTrackUrls must not be null.
     */
    static final Map<String, List<String>> INSTALL_TRACK_URLS = new ConcurrentHashMap<>();
    private static Context registeredIn;

    /**
     * The first call also registers InstallBroadcastReceiver for added packages with the
     * application: since API 26 a receiver declared in the manifest no longer gets that broadcast.
     */
    public static void register(Context context, String packageName, String appName, List<String> downloadTrackUrls,
                                List<String> installTrackUrls, String appIconUrl) {
        // A null package is skipped, since ConcurrentHashMap rejects null keys as well.
        if (packageName != null) {
            INSTALL_TRACK_URLS.put(packageName, installTrackUrls);
        }
        // The lock makes the check and the registration one step, so two threads cannot each
        // register a receiver for the same application context.
        synchronized (AppInstallTracker.class) {
            if (registeredIn != context.getApplicationContext()) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                filter.addDataScheme("package");
                context.registerReceiver(new InstallBroadcastReceiver(), filter);
                registeredIn = context.getApplicationContext();
            }
        }
    }
}
