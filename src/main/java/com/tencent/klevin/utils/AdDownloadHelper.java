/*
 * Starts app downloads for ads. download looks for an existing task on a worker thread, then on
 * the main thread it either launches the installed app, installs a finished file, reports a
 * running task or moves on to checkAndDownload. That method calls startDownload at once or first
 * shows a confirmation dialog whose button calls it. startDownload hands the request to
 * DownloadManager, stores a per-package preference flag that turns later confirmations off, and
 * fires the download tracking event. Registered DownloadStateListeners hear onShow and onHide
 * around that dialog, while a second static map pairs ids with DownloadListener2 objects added to
 * DownloadManager.
 */
package com.tencent.klevin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.type.AdType;
import com.tencent.klevin.ads.type.AdTypeMapper;
import com.tencent.klevin.ads.widget.AdDialog;
import com.tencent.klevin.base.config.AdConfig;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.download.DownloadListener2;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadRequest;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.download.MaterialType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDownloadHelper {
    /**
     * Keyed by caller id. As a ConcurrentHashMap, it lets notifyShow and notifyHide iterate
     * without a ConcurrentModificationException even if an id is added or removed meanwhile.
     */
    private static Map<String, DownloadStateListener> listeners = new ConcurrentHashMap<>();
    /**
     * Maps an id to the DownloadListener2 that addDownloadTask registered with DownloadManager, so
     * removeDownloadTask can unregister that same object.
     */
    private static Map<String, DownloadListener2> downloadTasks = new HashMap<>();

    /**
     * Registers listener under id unless one is already there; a duplicate id returns false and
     * the first listener stays in place.
     */
    public static boolean addListener(String id, DownloadStateListener listener) {
        if (listeners.get(id) != null) {
            return false;
        }
        listeners.put(id, listener);
        return true;
    }

    /**
     * Returns true only if a listener was actually registered under id.
     */
    public static boolean removeListener(String id) {
        return listeners.remove(id) != null;
    }

    /**
     * Called just before the confirmation dialog is shown; every registered listener hears it, not
     * only one tied to the ad being downloaded.
     */
    private static void notifyShow() {
        for (Map.Entry<String, DownloadStateListener> entry : listeners.entrySet()) {
            entry.getValue().onShow();
        }
    }

    /**
     * Runs from the dialog's dismiss listener, so it fires whenever AdDialog reports a dismiss and
     * pairs with the notifyShow made before show.
     */
    private static void notifyHide() {
        for (Map.Entry<String, DownloadStateListener> entry : listeners.entrySet()) {
            entry.getValue().onHide();
        }
    }

    /**
     * Builds the app-details dialog from AdInfo fields, with links to the permission and privacy
     * pages; its single button starts the download with the same scene and H5 flag. It is reached
     * on the main thread through the runOnMainThread post in download, which the view and dialog
     * calls here rely on.
     */
    private static void showConfirmDialog(final Activity activity, final String url, final AdInfo info, final String downloadScene, final boolean isH5Ad) {
        AdDialog.Builder builder = new AdDialog.Builder(activity);
        // Inflated with a null parent, so the root's layout params in the XML are not applied
        // until the dialog attaches the view.
        View content = LayoutInflater.from(activity).inflate(R.layout.klevin_second_confirm_content, null);
        ((TextView) content.findViewById(R.id.tv_app_name)).setText(info.getAppName());
        ((TextView) content.findViewById(R.id.tv_app_developer)).setText(info.getDeveloper());
        ((TextView) content.findViewById(R.id.tv_app_version)).setText(info.getAppVersion());
        ((TextView) content.findViewById(R.id.tv_app_updatetime)).setText(info.getAppUpdateTime());
        // The Wi-Fi tip shows only when the device is not on Wi-Fi.
        if (!NetworkUtil.isWifi(activity)) {
            content.findViewById(R.id.tv_wifi_tips).setVisibility(View.VISIBLE);
        }
        content.findViewById(R.id.tv_permission_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.parse does not validate the URL, so a malformed value shows up as an
                // exception from startActivity, such as no activity able to handle it, and that
                // becomes a toast.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getPermissionDescUrl()));
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(KlevinSdk.getInstance().getContext(), "链接地址错误，打开失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        content.findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same handling as the permission link, applied to the privacy policy URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getPrivacyPolicyUrl()));
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(KlevinSdk.getInstance().getContext(), "链接地址错误，打开失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setContentView(content);
        builder.setTitle("应用详情信息");
        builder.setCloseButtonVisible(true);
        builder.setSingleButton("下载游戏", new AdDialog.SingleButtonListener() {
            @Override
            public void onClick() {
                // Same call as the direct path in checkAndDownload, so confirming also records the
                // package flag that suppresses this dialog next time.
                AdDownloadHelper.startDownload(url, info, downloadScene, isH5Ad);
                Toast.makeText(KlevinSdk.getInstance().getContext(), "已开始下载，可在通知栏查看", Toast.LENGTH_SHORT).show();
            }
        });
        AdDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AdDownloadHelper.notifyHide();
            }
        });
        // Listeners are told before show is called, so onShow always comes before the matching
        // onHide.
        notifyShow();
        dialog.show(activity);
    }

    /**
     * Overload chain: missing arguments default to isSplash false, downloadScene "ad_download" and
     * isH5Ad false.
     */
    public static void download(Activity activity, String url, AdInfo info) {
        download(activity, url, info, false);
    }

    public static void download(Activity activity, String url, AdInfo info, boolean isSplash) {
        download(activity, url, info, isSplash, "ad_download");
    }

    public static void download(Activity activity, String url, AdInfo info, boolean isSplash, String downloadScene) {
        download(activity, url, info, isSplash, downloadScene, false);
    }

    /**
     * Returns at once: the task lookup runs on TaskExecutor and all UI work is posted to the main
     * thread. An empty url only logs and stops, before any install tracking is registered.
     */
    public static void download(final Activity activity, final String url, final AdInfo info, final boolean isSplash, final String downloadScene, final boolean isH5Ad) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ARMLog.i("KLEVINSDK_downloadApk", "下载Apk url:" + url);
                    if (TextUtils.isEmpty(url)) {
                        ARMLog.e("KLEVINSDK_downloadApk", "下载链接为空");
                        return;
                    }
                    // Install tracking is registered before the existing-task check, so it happens
                    // even when the app is only launched or a finished file is installed again.
                    // Null track-url arrays become empty lists through asList.
                    AppInstallTracker.register(KlevinSdk.getInstance().getContext(), info.getAppPackageName(), info.getAppName(), asList(info.getDownload_track_urls()), asList(info.getInstall_track_urls()), info.getAppIconUrl());
                    // The lookup uses the url plus the file name derived from that same url,
                    // matching how startDownload names the file.
                    final DownloadTask existingTask = DownloadManager.getInstance().getTask(url, StringUtils.getFileName(url));
                    // The task found on the worker thread is read here on the main thread, where
                    // the toasts, dialogs and app launches happen.
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (existingTask != null) {
                                ARMLog.i("KLEVINSDK_downloadApk", "下载任务已存在");
                                // The same map is reused: before the second report its event type
                                // is overwritten from the "exist" value to the "done" value.
                                Map<String, Object> map = new HashMap<>(2);
                                map.put("{DOWNLOAD_EVENT_TYPE}", "ad_apk_download_start_exist");
                                info.trackingEvent(AdInfo.SspTracking.EVENT_TRACKING_DOWNLOAD, map);
                                // Checked in order. A task marked installed whose app is still
                                // present launches the app. A complete task with its file on disk
                                // installs it. A task in progress only shows a toast. Any other
                                // case, for example an installed task whose app was removed or a
                                // complete task whose file is gone, falls through to a fresh
                                // checkAndDownload.
                                if (existingTask.status == DownloadStatus.INSTALLED && AppUtils.isInstalled(activity, existingTask.packageName)) {
                                    AppUtils.launchApp(KlevinSdk.getInstance().getContext(), info.getAppPackageName());
                                } else if (existingTask.status == DownloadStatus.COMPLETE && existingTask.isFileExists()) {
                                    ARMLog.i("KLEVINSDK_downloadApk", "下载文件已存在");
                                    map.put("{DOWNLOAD_EVENT_TYPE}", "ad_apk_download_start_done");
                                    info.trackingEvent(AdInfo.SspTracking.EVENT_TRACKING_DOWNLOAD, map);
                                    // Installs from savePath plus fileName, the two fields
                                    // startDownload sets from the download dir and the url.
                                    InstallUtils.install(existingTask.savePath + "/" + existingTask.fileName);
                                } else if (existingTask.status == DownloadStatus.PROGRESS) {
                                    Toast.makeText(KlevinSdk.getInstance().getContext(), "已存在相同下载任务，可在通知栏查看", Toast.LENGTH_SHORT).show();
                                } else {
                                    AdDownloadHelper.checkAndDownload(activity, url, info, isSplash, downloadScene, isH5Ad);
                                }
                            } else {
                                AdDownloadHelper.checkAndDownload(activity, url, info, isSplash, downloadScene, isH5Ad);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown on the worker thread land here; ones thrown later
                    // inside the posted main-thread runnable are outside this try.
                    e.printStackTrace();
                    ARMLog.e("KLEVINSDK_downloadApk", "异常：" + e.toString());
                }
            }
        });
    }

    /**
     * With no connection, only a toast is shown. Splash callers skip needSecondConfirm entirely,
     * so when connected they always start the download at once.
     */
    private static void checkAndDownload(final Activity activity, final String url, final AdInfo info, final boolean isSplash, final String downloadScene, final boolean isH5Ad) {
        if (NetworkUtil.isConnected(activity)) {
            if (isSplash || !needSecondConfirm(activity, info)) {
                startDownload(url, info, downloadScene, isH5Ad);
                Toast.makeText(KlevinSdk.getInstance().getContext(), "已开始下载，可在通知栏查看", Toast.LENGTH_SHORT).show();
            } else {
                showConfirmDialog(activity, url, info, downloadScene, isH5Ad);
            }
            return;
        }
        Toast.makeText(KlevinSdk.getInstance().getContext(), "当前网络未连接，请检查网络连接", Toast.LENGTH_SHORT).show();
    }

    // The confirmation is skipped for splash ads, template 10005 and apps that were already confirmed once.
    private static boolean needSecondConfirm(Context context, AdInfo info) {
        if (AdTypeMapper.toAdType(info.getTemplate()) == AdType.SPLASH_AD || AdTypeMapper.getTemplateCode(info.getTemplate()) == 10005) {
            return false;
        }
        // The key is the package name plus a fixed suffix, written by startDownload; once any
        // download of that package has started, this check returns false.
        if (SpUtils.getBoolean(context, info.getAppPackageName() + "_secondconfirm", false)) {
            return false;
        }
        // && binds tighter than ||, so a mobile network always requires confirmation; otherwise it
        // is needed only when config enables it and lists this template. Example: on Wi-Fi with
        // confirmation disabled the result is false and the download starts directly.
        return NetworkUtil.isMobileNetwork()
                || AdConfig.getInstance().isConfirmEnabled() && AdConfig.getInstance().isConfirmTemplate(info.getTemplate());
    }

    /**
     * Runs none of the checks done by download and checkAndDownload (network, existing task,
     * confirmation) and always hands a new request to DownloadManager.addTask.
     */
    public static void startDownload(String url, AdInfo info, String downloadScene, boolean isH5Ad) {
        String path = KlevinSdk.getInstance().getDownloadDir().getAbsolutePath();
        Map<String, String> extras = new HashMap<>(3);
        extras.put("appName", info.getAppName());
        extras.put("appIconUrl", info.getAppIconUrl());
        extras.put("requestId", info.getRequestId());
        // The file name is derived from the url the same way download looks up an existing task,
        // so a repeat call for the same url finds this task.
        DownloadRequest request = new DownloadRequest.Builder(url).setFileName(StringUtils.getFileName(url)).setPackageName(info.getAppPackageName()).setExtras(extras).setTrackUrls(asList(info.getDownload_track_urls())).setSavePath(path).setShowNotification(true).setMaterialType(MaterialType.APK).build();
        ARMLog.d("KLEVINSDK_downloadApk", KlevinSdk.getInstance().getContext().getString(R.string.klevin_begin_download_task, info.getAppName(), info.getAppIconUrl(), StringUtils.getFileName(url), info.getAppPackageName()));
        DownloadManager.getInstance().addTask(request);
        // Set after addTask whether or not the dialog was shown, so later needSecondConfirm calls
        // for this package return false.
        SpUtils.putBoolean(KlevinSdk.getInstance().getContext(), info.getAppPackageName() + "_secondconfirm", true);
        Map<String, Object> map = new HashMap<>(2);
        // H5 ads report a distinct event type; the scene string passed down through the overloads
        // goes in alongside it.
        map.put("{DOWNLOAD_EVENT_TYPE}", isH5Ad ? "ad_apk_download_start_h5" : "ad_apk_download_start");
        map.put("{DOWNLOAD_SCENE_TYPE}", downloadScene);
        info.trackingEvent(AdInfo.SspTracking.EVENT_TRACKING_DOWNLOAD, map);
    }

    /**
     * Reports a Download error event whose ext JSON marks the material as apk. If building the
     * JSON fails, extStr stays empty and the report is still sent.
     */
    public static void reportDownloadError(String requestId, String event) {
        JSONObject jsonObject = new JSONObject();
        String extStr = "";
        try {
            jsonObject.put("materital_type", "apk");
            extStr = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EventReporter.report("Download", requestId, event, 0, "", extStr, 0, "", "error", null, 0);
    }

    /**
     * Registers the listener with DownloadManager only the first time an id is seen; a later
     * listener for the same id is ignored and never added.
     */
    public static void addDownloadTask(String id, DownloadListener2 listener) {
        if (downloadTasks.get(id) == null) {
            downloadTasks.put(id, listener);
            DownloadManager.getInstance().addListener(listener);
        }
    }

    /**
     * Removes the entry stored under the given key and unregisters its listener; an unknown key
     * does nothing.
     */
    public static void removeDownloadTask(String fileName) {
        DownloadListener2 listener = downloadTasks.remove(fileName);
        if (listener != null) {
            DownloadManager.getInstance().removeListener(listener);
        }
    }

    /**
     * Status and the file on disk must both agree, so a COMPLETE task whose file was deleted
     * counts as not complete.
     */
    public static boolean isDownloadComplete(DownloadTask task) {
        return task != null && task.status == DownloadStatus.COMPLETE && task.isFileExists();
    }

    /**
     * Arrays.asList wraps the array as a fixed-size list; null becomes an immutable empty list.
     */
    private static List<String> asList(String[] urls) {
        return urls != null ? Arrays.asList(urls) : Collections.<String>emptyList();
    }

    /**
     * Implemented by callers that react while the confirmation dialog is on screen.
     */
    public interface DownloadStateListener {
        void onShow();

        void onHide();
    }
}
