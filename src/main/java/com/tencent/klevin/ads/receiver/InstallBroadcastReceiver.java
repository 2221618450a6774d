/*
 * Handles the system's package-added broadcast. It takes the installed package name from the
 * intent data and, on the TaskExecutor, looks up a download task stored under that name. If a task
 * is found, it cancels the task's notification, deletes the downloaded APK, removes the task,
 * resets two per-package preference flags and reports an install-complete event. An
 * install-success tracking event for the package list is sent whether or not a task matched.
 */
package com.tencent.klevin.ads.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.PackageUtils;
import com.tencent.klevin.utils.SpUtils;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.TrackingManager;

import java.util.List;

//广播接收，底层onReceive为主线程
public class InstallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only ACTION_PACKAGE_ADDED is handled; any other action ends the call without work.
        if (intent == null || !intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            return;
        }
        try {
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }
            // Package broadcasts carry a "package:<name>" data URI, so the scheme-specific part is
            // the bare package name.
            final String packageName = uri.getSchemeSpecificPart();
            ARMLog.v("KLEVINSDK_install", "package add: " + packageName);
            // The list is built on the calling main thread and used only by the tracking call at
            // the end.
            final List<String> packageList = PackageUtils.getPackageNames(context, packageName);
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    DownloadManager instance = DownloadManager.getInstance();
                    // Tasks are looked up by package name here; null means the install did not
                    // come from one of these downloads.
                    DownloadTask task = instance.getDownloadTask(packageName);
                    if (task != null) {
                        ARMLog.v("KLEVINSDK_downloadApk", context.getString(R.string.klevin_apk_install_receiver_info, packageName, String.valueOf(task.taskId)));
                        // cancel the download notification
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The notification is cancelled using task.taskId as its id.
                        manager.cancel(task.taskId);
                        //删除apk
                        FileUtils.deleteFile(task.savePath + "/" + task.fileName);
                        // remove download task
                        instance.removeTask(task.taskId);
                        // Flag keys are the package name plus a suffix, e.g.
                        // "com.example.game_secondconfirm"; both are reset to false with the SDK's
                        // context rather than the receiver's.
                        SpUtils.putBoolean(KlevinSdk.getInstance().getContext(), packageName + "_secondconfirm", false);
                        SpUtils.putBoolean(KlevinSdk.getInstance().getContext(), packageName + "_wifitips", false);
                        //install complete event
                        AdDownloadHelper.reportDownloadError(task.extras.get("requestId"), "install_complete");
                    } else {
                        ARMLog.v("KLEVINSDK_downloadApk", "安装应用非任务下载");
                    }
                }
            });
            // This runs right after the runnable is queued, so tracking may be sent before the
            // background cleanup finishes.
            TrackingManager.getInstance().track(packageList, "ad_apk_install_succ", "{INSTALL_EVENT_TYPE}");
        } catch (Exception e) {
            // Any failure on this path is only printed; the receiver still returns normally.
            e.printStackTrace();
        }
    }
}
