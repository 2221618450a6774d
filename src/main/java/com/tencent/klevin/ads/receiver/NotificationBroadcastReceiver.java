/*
 * Handles the pause and restart buttons of a download notification. The intent identifies the
 * download by its "url" and "fileName" extras, and its "type" extra is used as the notification
 * id, which is cancelled first when present. Pause stops the download and then, on the executor,
 * reports a pause event for the matching task; restart only resumes the download.
 */
package com.tencent.klevin.ads.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.R;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.TaskExecutor;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        final String url = intent.getStringExtra("url");
        final String fileName = intent.getStringExtra("fileName");
        intent.getIntExtra("taskId", -1);
        // A missing "type" extra gives -1, and then no notification is cancelled.
        int notificationId = intent.getIntExtra("type", -1);
        if (notificationId != -1) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
        // The notification is cancelled before the action is checked, so an unknown action still
        // removes it.
        if (action.equals("notification_pause")) {
            ARMLog.d("KLEVINSDK_downloadApk", context.getString(R.string.klevin_apknotification_receiver_pause_info, fileName, String.valueOf(notificationId)));
            DownloadManager.getInstance().pauseDownload(url, fileName);
            //download pause
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The task is fetched after pauseDownload has been called; the report is
                    // skipped when the task is gone or has no extras.
                    DownloadTask task = DownloadManager.getInstance().getTask(url, fileName);
                    if (task != null && task.extras != null) {
                        AdDownloadHelper.reportDownloadError(task.extras.get("requestId"), "download_pause");
                    }
                }
            });
        } else if (action.equals("notification_restart")) {
            ARMLog.d("KLEVINSDK_downloadApk", context.getString(R.string.klevin_apknotification_receiver_restart_info, fileName, String.valueOf(notificationId)));
            // Unlike pause, restart sends no report.
            DownloadManager.getInstance().resumeDownload(url, fileName);
        }
    }
}
