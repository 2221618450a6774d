/*
 * Thin wrappers over Android's TextUtils and Uri for emptiness checks and for naming a url's
 * download after its md5 hash or its last path segment.
 */
package com.tencent.klevin.utils;

import android.net.Uri;
import android.text.TextUtils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * The key of a url's download task.
     */
    public static String hash(String url) {
        return Md5Util.md5(url);
    }

    /**
     * The url's last path segment, or its hash when the path has none.
     */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? hash(url) : name;
    }
}
