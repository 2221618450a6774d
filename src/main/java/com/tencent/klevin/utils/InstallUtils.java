/*
 * Hands a downloaded APK to the system package installer.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.KlevinSdk;

import java.io.File;

public class InstallUtils {

    /**
     * Offers the APK to the system installer, through the library's file provider.
     */
    public static void install(String apkPath) {
        Context context = KlevinSdk.getInstance().getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the host package plus ".klevin.fileProvider". getUriForFile throws if
        // the APK lies outside the cache or files folder.
        intent.setDataAndType(FileProvider.getUriForFile(context, AppUtils.getPackageName(context) + ".klevin.fileProvider", new File(apkPath)),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK is needed for a context
        // that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
