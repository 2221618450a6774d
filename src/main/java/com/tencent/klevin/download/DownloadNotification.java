/*
 * Runs as the first DownloadManager listener and rebuilds the task's notification on every status
 * it hears. The notification is keyed by taskId, so a re-added url updates the same one. DELETE
 * cancels it, and COMPLETE swaps in a done notice and hands an APK to InstallUtils. Every other
 * status shows progress, with an action button whose meaning follows the status. CREATE and DELETE
 * can arrive on the caller's thread and the rest on a worker thread, so everything here must work
 * from any thread.
 */
package com.tencent.klevin.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.receiver.NotificationBroadcastReceiver;
import com.tencent.klevin.ads.view.AlertDialogActivity;
import com.tencent.klevin.utils.InstallUtils;

/**
 * The notification of a task that asks for one (the ads' APK downloads), with the task's taskId
 * as its id: the progress, a pause or restart action for NotificationBroadcastReceiver, and a
 * body that opens AlertDialogActivity to continue or cancel. A completed APK is offered for
 * install.
 */
class DownloadNotification implements DownloadListener2 {
    private static final String CHANNEL = "klevin_download";
    /**
     * FLAG_UPDATE_CURRENT lets a later notify replace the extras of an existing PendingIntent.
     * FLAG_IMMUTABLE stops receivers from altering them, and recent Android versions require a
     * mutability flag.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    @Override
    public void onDownloadStatusChanged(DownloadStatus status, DownloadTask task) {
        // Tasks that did not ask for a notification are ignored for every status, DELETE included.
        if (!task.showNotification) {
            return;
        }
        Context context = KlevinSdk.getInstance().getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (status == DownloadStatus.DELETE) {
            manager.cancel(task.taskId);
            return;
        }
        Notification.Builder builder;
        // Channels exist only from Android O; re-creating an existing channel does not reset it,
        // so it is created on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        String appName = task.extras.get("appName");
        // setOnlyAlertOnce stops each progress update from alerting again.
        builder.setContentTitle(appName).setOnlyAlertOnce(true);
        if (status == DownloadStatus.COMPLETE) {
            // Tapping the done notice dismisses it; this builder sets no content intent.
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText("下载完成，点击安装包安装").setAutoCancel(true);
            manager.notify(task.taskId, builder.build());
            // Only APK material is installed; any other file just gets the done notice.
            if (task.materialType == MaterialType.APK) {
                InstallUtils.install(task.getFilePath());
            }
            return;
        }
        // PAUSE and FAILED count as stopped; CREATE, START, PROGRESS and any other status count as
        // running.
        boolean running = status != DownloadStatus.PAUSE && status != DownloadStatus.FAILED;
        // When running, the text shows the percent, so a progress of 37 shows 37%; otherwise it
        // gives the paused or the failed text.
        String text = running ? "已下载" + task.progress + "%" : status == DownloadStatus.PAUSE ? "已暂停" : "下载失败";
        // The action name picks pause or restart, and url, fileName and taskId let the receiver
        // find the task.
        Intent action = new Intent(context, NotificationBroadcastReceiver.class)
                .setAction(running ? "notification_pause" : "notification_restart")
                .putExtra("url", task.url).putExtra("fileName", task.fileName)
                .putExtra("taskId", task.taskId).putExtra("type", task.taskId);
        // NEW_TASK is needed to start an activity from a non-activity context such as the
        // application's.
        Intent dialog = new Intent(context, AlertDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("appName", appName).putExtra("url", task.url).putExtra("fileName", task.fileName)
                .putExtra("taskId", task.taskId);
        // A running notice is ongoing, so it cannot be swiped away; a paused or failed one can.
        // The request code taskId keeps each task's PendingIntents apart. With one shared code,
        // FLAG_UPDATE_CURRENT would make every button act on the last task notified.
        builder.setSmallIcon(running ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_warning)
                .setContentText(text).setProgress(100, task.progress, false).setOngoing(running)
                .addAction(0, running ? "暂停" : "继续", PendingIntent.getBroadcast(context, task.taskId, action, FLAGS))
                .setContentIntent(PendingIntent.getActivity(context, task.taskId, dialog, FLAGS));
        manager.notify(task.taskId, builder.build());
    }
}
