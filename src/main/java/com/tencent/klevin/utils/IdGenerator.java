/*
 * Builds an MD5 id from the device id, the current time and a random number below 1000000,
 * retrying until it is unseen in this process; synchronized so concurrent callers get distinct
 * ids.
 */
package com.tencent.klevin.utils;

import android.content.Context;

import java.util.HashSet;
import java.util.Random;

public class IdGenerator {
    private static final HashSet<String> generatedIds = new HashSet<>();

    public static synchronized String generateUniqueId(Context context) {
        String uniqueId;
        // Regenerate until the id has not been handed out before
        while(generatedIds.contains(uniqueId = Md5Util.md5(DeviceUtils.getDeviceId(context) + System.currentTimeMillis() + (new Random()).nextInt(1000000)))) {
        }

        generatedIds.add(uniqueId);
        return uniqueId;
    }
}
