/*
 * Shows a two-button prompt asking whether to delete a download task, driven by the intent extras
 * appName, url, fileName and taskId. onCreate inflates the layout, hides the title and labels the
 * buttons, then passes the launch intent to handleIntent; onNewIntent sends later intents the same
 * way. Each call rebinds the message and both click handlers to that intent's values. One button
 * resumes the download and closes the screen; the other cancels it and, 300 ms later, removes the
 * notification and closes.
 */
package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.klevin.R;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.ThreadUtils;

public class AlertDialogActivity extends Activity {

    private static final String TAG = AlertDialogActivity.class.getSimpleName();
    /**
     * The four views are found once in onCreate, and handleIntent depends on them already being
     * set.
     */
    private TextView titleView;
    private TextView messageView;
    private Button negativeButton;
    private Button positiveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klevin_activity_alertdialog);
        titleView = findViewById(R.id.tv_title);
        messageView = findViewById(R.id.tv_message);
        negativeButton = findViewById(R.id.btn_negative);
        positiveButton = findViewById(R.id.btn_positive);
        titleView.setVisibility(View.GONE);

        // The negative button means "continue download" and resumes it; the positive one means
        // "cancel download".
        negativeButton.setText("继续下载");
        positiveButton.setText("取消下载");
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the existing activity is reused, the listeners are replaced, so button clicks act
        // on the newest intent's download.
        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        String appName = intent.getStringExtra("appName");
        final String url = intent.getStringExtra("url");
        final String fileName = intent.getStringExtra("fileName");
        // -1 when the extra is missing, and that value is then passed to the notification cancel.
        final int taskId = intent.getIntExtra("taskId", -1);
        ARMLog.d(TAG, "appName:" + appName + "---url:" + url + "---fileName:" + fileName + "---taskId:" + taskId);
        // A null or empty name becomes "" so the formatted message never shows "null".
        if (TextUtils.isEmpty(appName)) {
            appName = "";
        }
        messageView.setText(getString(R.string.klevin_apknotification_delete_task, appName));

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManager.getInstance().resumeDownload(url, fileName);
                AlertDialogActivity.this.finish();
                // Called after finish() so the fade replaces the default closing animation.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManager.getInstance().cancelDownload(url, fileName);
                // The download is cancelled at once; the notification is removed and the screen
                // closed only after a 300 ms delay on the handler used by ThreadUtils.
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(taskId);
                        AlertDialogActivity.this.finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }, 300);
            }
        });
    }
}
