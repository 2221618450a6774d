package com.tencent.klevin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.tencent.klevin.Await;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.AlertDialogActivity;
import com.tencent.klevin.ads.widget.DownloadProgressBar;
import com.tencent.klevin.listener.InitializationListener;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import adserver.AdServer;

/**
 * App downloads as a screen's click starts them: AdDownloadHelper, the task, its notification and
 * the two receivers, AlertDialogActivity, the download button. Template 201 skips the confirm
 * dialog on Wi-Fi (the server's settings), template 101 asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest {
    private static final AtomicInteger APPS = new AtomicInteger();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private AdServer server;
    private Activity activity;
    private CountDownLatch atProgress;
    private final CountDownLatch release = new CountDownLatch(1);
    private final DownloadListener2 hold = new DownloadListener2() {
        @Override
        public void onDownloadStatusChanged(DownloadStatus status, DownloadTask task) {
            if (status == DownloadStatus.PROGRESS && atProgress != null && atProgress.getCount() > 0) {
                atProgress.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.addApp("app1", "{\"report_interval\": 0, \"templates\": {\"201\": {\"confirm\": 0}}}");
        System.setProperty(KlevinSdk.SERVER_PROPERTY, server.getUrl());
        final boolean[] ready = new boolean[1];
        KlevinManager.init(app, new KlevinConfig.Builder().appId("app1").build(), new InitializationListener() {
            @Override
            public void onSuccess() {
                ready[0] = true;
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
            }

            @Override
            public void onIdentifier(boolean mandatory, String errDesc) {
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ready[0];
            }
        });
        network(ConnectivityManager.TYPE_WIFI);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManager.getInstance().addListener(hold);
    }

    @After
    public void tearDown() {
        release.countDown();
        DownloadManager.getInstance().removeListener(hold);
        server.stop();
    }

    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        Await.until(condition);
    }

    private static void awaitStatus(final DownloadTask task, final DownloadStatus status) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return task.status == status;
            }
        });
    }

    /** an app ad of the template whose APK the server serves */
    private AdInfo appAd(long template, String packageName) {
        String name = "app" + APPS.incrementAndGet();
        Sspservice.Ad ad = AdServer.newAd(template, "{}");
        ad.adm.appName = "Game " + name;
        ad.adm.packageName = packageName != null ? packageName : "com.example." + name;
        ad.adm.downloadUrl = server.addFile(name + ".apk", new byte[300 * 1024]);
        server.addAd(7, ad);
        return new AdInfo("req-" + name, 7, ad);
    }

    private static DownloadTask task(AdInfo info) {
        return DownloadManager.getInstance().getTask(info.getDownloadUrl(), null);
    }

    /** clicks the ad and waits for its task; with hold, the task waits at its first progress */
    private DownloadTask click(final AdInfo info, boolean hold) throws Exception {
        atProgress = hold ? new CountDownLatch(1) : null;
        AdDownloadHelper.download(activity, info.getDownloadUrl(), info);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return task(info) != null && (atProgress == null || atProgress.getCount() == 0);
            }
        });
        return task(info);
    }

    private Notification notification(DownloadTask task) {
        return shadowOf(notifications).getNotification(task.taskId);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aClickDownloadsTheApkWithItsProgressInANotificationWhoseActionsPauseAndRestartItThenOffersTheInstall() throws Exception {
        AdInfo info = appAd(201, null);
        DownloadTask task = click(info, true);
        assertEquals(KlevinSdk.getInstance().getDownloadDir(), new File(task.getFilePath()).getParentFile());
        Notification running = notification(task);
        assertEquals(info.getAppName(), running.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("已下载" + task.progress + "%", text(running));
        assertTrue(running.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals("暂停", running.actions[0].title);
        running.actions[0].actionIntent.send();
        shadowOf(app.getMainLooper()).idle();
        release.countDown();
        awaitStatus(task, DownloadStatus.PAUSE);
        Notification paused = notification(task);
        assertEquals("已暂停", text(paused));
        paused.actions[0].actionIntent.send();
        awaitStatus(task, DownloadStatus.COMPLETE);
        assertTrue(task.isValid());
        assertEquals(Uri.parse("content://com.tencent.klevin.klevin.fileProvider/files/klevin/download/" + task.fileName), awaitInstallOffer().getData());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.records("GET /track/download?type=ad_apk_download_start&scene=ad_download").size() == 1;
            }
        });
    }

    @Test
    public void theNotificationsBodyOpensTheDialogThatContinuesOrCancelsTheDownload() throws Exception {
        AdInfo info = appAd(201, null);
        DownloadTask task = click(info, true);
        DownloadManager.getInstance().pauseDownload(task.url, task.fileName);
        release.countDown();
        awaitStatus(task, DownloadStatus.PAUSE);
        Intent body = shadowOf(notification(task).contentIntent).getSavedIntent();
        AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, body).setup().get();
        assertEquals(app.getString(R.string.klevin_apknotification_delete_task, info.getAppName()),
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.findViewById(R.id.btn_negative).performClick();
        assertTrue(dialog.isFinishing());
        awaitStatus(task, DownloadStatus.COMPLETE);

        dialog = Robolectric.buildActivity(AlertDialogActivity.class, body).setup().get();
        dialog.findViewById(R.id.btn_positive).performClick();
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(dialog.isFinishing());
        assertNull(task(info));
        assertFalse(task.isFileExists());
        assertNull(notification(task));
    }

    @Test
    public void anAddedPackageCleansItsDownloadUpAndSendsTheInstallTracking() throws Exception {
        AdInfo info = appAd(201, null);
        DownloadTask task = click(info, false);
        awaitStatus(task, DownloadStatus.COMPLETE);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.getAppPackageName())));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.records("GET /track/install?type=ad_apk_install_succ&time=").size() == 1
                        && server.records("POST /report").toString().contains("install_complete");
            }
        });
        assertNull(task(info));
        assertFalse(task.isFileExists());
        assertNull(notification(task));
        assertFalse(SpUtils.getBoolean(app, info.getAppPackageName() + "_secondconfirm", true));
    }

    @Test
    public void theConfirmDialogShowsOffWifiOrForConfirmTemplatesUnlessSplashOrConfirmedOnceAndItsButtonStartsTheDownload() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        click(appAd(401, null), false);
        final AdInfo mobile = appAd(201, null);
        Dialog dialog = awaitDialog(mobile, null);
        assertNull(task(mobile));
        dialog.findViewById(R.id.klevin_single_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("已开始下载，可在通知栏查看", ShadowToast.getTextOfLatestToast());
        awaitStatus(task(mobile), DownloadStatus.COMPLETE);
        click(appAd(201, mobile.getAppPackageName()), false);
        assertEquals("splash and a confirmed package: no dialog", dialog, ShadowDialog.getLatestDialog());

        network(ConnectivityManager.TYPE_WIFI);
        awaitDialog(appAd(101, null), dialog);

        network(-1);
        AdInfo offline = appAd(201, null);
        AdDownloadHelper.download(activity, offline.getDownloadUrl(), offline);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "当前网络未连接，请检查网络连接".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(task(offline));
    }

    private Dialog awaitDialog(AdInfo info, final Dialog before) throws Exception {
        AdDownloadHelper.download(activity, info.getDownloadUrl(), info);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSecondClickInstallsACompleteApkAndOnlyToastsWhileDownloading() throws Exception {
        AdInfo info = appAd(201, null);
        click(info, false);
        Intent first = awaitInstallOffer();
        AdDownloadHelper.download(activity, info.getDownloadUrl(), info);
        assertEquals(first.getData(), awaitInstallOffer().getData());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.records("GET /track/download?type=ad_apk_download_start_done").size() == 1;
            }
        });

        AdInfo running = appAd(201, null);
        DownloadTask held = click(running, true);
        AdDownloadHelper.download(activity, running.getDownloadUrl(), running);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "已存在相同下载任务，可在通知栏查看".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertSame(held, task(running));
    }

    private Intent awaitInstallOffer() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install;
    }

    @Test
    public void theDownloadButtonFollowsItsTaskState() throws Exception {
        AdInfo info = appAd(201, null);
        final DownloadProgressBar bar = new DownloadProgressBar(activity);
        activity.setContentView(bar);
        bar.bindAd(info);
        awaitLabel(bar, "下载");
        atProgress = new CountDownLatch(1);
        bar.startDownload();
        awaitLabel(bar, "已下载1%");
        release.countDown();
        awaitLabel(bar, "安装");
        DownloadProgressBar fresh = new DownloadProgressBar(activity);
        fresh.bindAd(info);
        awaitLabel(fresh, "安装");
        DownloadManager.getInstance().cancelDownload(info.getDownloadUrl(), null);
        awaitLabel(bar, "下载");
    }

    private static void awaitLabel(final DownloadProgressBar bar, final String label) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return label.equals(String.valueOf(bar.getContentDescription()));
            }
        });
    }
}
