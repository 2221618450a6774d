/*
 * A progress-bar button that mirrors the download state of one bound ad and starts that ad's
 * download. The state comes from two places. bindAd and refreshStatus look up the stored task on a
 * TaskExecutor thread. A DownloadManager listener, registered only while the view is attached to a
 * window, pushes live status changes. Both paths end in the set*Status methods, and each of those
 * posts an updateProgress call through ThreadUtils.runOnMainThread, so the drawing itself happens
 * there.
 */
package com.tencent.klevin.ads.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.tencent.klevin.R;
import com.tencent.klevin.download.DownloadListener2;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.nativ.view.LinearProgressBar;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.AppUtils;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.ThreadUtils;

public class DownloadProgressBar extends LinearProgressBar {
    /**
     * Kept for colour resources, the installed-package check and the Activity cast in
     * startDownload.
     */
    private Context context;
    /**
     * Set by a DELETE event and cleared by CREATE, so that a PAUSE event arriving after a deletion
     * cannot replace the reset look with a paused one.
     */
    private boolean deleted;
    /**
     * Time of the last drawn PROGRESS event, shared by both throttling branches in the listener.
     */
    private long lastUpdateTime;
    private AdInfo adInfo;
    /**
     * Scene tag handed unchanged to AdDownloadHelper.download; "ad_download" unless
     * setDownloadSceneType is called.
     */
    private String downloadScene = "ad_download";
    private boolean downloadDirectly;
    /** the label of the default state: the ad's own button text once set */
    private String defaultLabel = "下载";

    public DownloadProgressBar(Context context) {
        super(context);
        this.context = context;
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setDownloadDirectly(boolean downloadDirectly) {
        this.downloadDirectly = downloadDirectly;
    }

    public void setDownloadSceneType(String type) {
        downloadScene = type;
    }

    /**
     * Resets first so the default label shows at once while refreshStatus queries the stored task
     * in the background and may then overwrite it.
     */
    public void bindAd(AdInfo adInfo) {
        this.adInfo = adInfo;
        resetStatus();
        refreshStatus();
    }

    /**
     * 刷新下载状态
     */
    public void refreshStatus() {
        // 在后台线程查询下载任务状态
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // With no ad bound the lookup is skipped and the bar keeps whatever it last
                // showed.
                if (adInfo != null) {
                    // The task is found by the URL and by the hash of the URL, the same hash the
                    // listener compares with task.id.
                    DownloadTask task = DownloadManager.getInstance().getTask(adInfo.getDownloadUrl(), StringUtils.hash(adInfo.getDownloadUrl()));
                    // INSTALLED only counts while the package is still on the device, and COMPLETE
                    // only while the file exists. If either check fails, no later branch matches
                    // and the bar falls back to resetStatus.
                    if (task != null && task.status == DownloadStatus.INSTALLED && AppUtils.isInstalled(context, task.packageName)) {
                        setOpenStatus();
                    } else if (task != null && task.status == DownloadStatus.COMPLETE && task.isFileExists()) {
                        setInstallStatus();
                    } else if (task != null && task.status == DownloadStatus.PAUSE) {
                        setPauseStatus(task.progress);
                    } else if (task != null && task.status == DownloadStatus.PROGRESS) {
                        setDownloadingStatus(task.progress);
                    } else if (task != null && task.status == DownloadStatus.FAILED) {
                        setRetryStatus();
                    } else {
                        resetStatus();
                    }
                }
            }
        });
    }

    public void startDownload() {
        // Requires bindAd to have been called, and requires the view's context to be an Activity
        // because of the cast.
        AdDownloadHelper.download((Activity) context, adInfo.getDownloadUrl(), adInfo, downloadDirectly, downloadScene);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Live updates are received only between attach and detach; a state change while detached
        // is picked up only by a later refreshStatus.
        DownloadManager.getInstance().addListener(downloadListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    private final DownloadListener2 downloadListener = new DownloadListener2() {
        @Override
        public void onDownloadStatusChanged(final DownloadStatus status, final DownloadTask task) {
            // Events for other ads' downloads are dropped by comparing the task id with the hash
            // of this ad's URL.
            if (adInfo != null && task.id.equals(StringUtils.hash(adInfo.getDownloadUrl()))) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == DownloadStatus.PROGRESS) {
                            // Low progress is throttled to 200 ms and then to 1000 ms from 5 on.
                            // For example, progress 3 arriving 150 ms after the last draw is
                            // skipped, and at 250 ms it is drawn and resets the clock. Progress 0
                            // or 1 always draws as 1 without touching lastUpdateTime.
                            if (task.progress < 5) {
                                // 进度小于5%时每200毫秒最多更新一次，不足1%时按1%显示
                                if (task.progress > 1 && (System.currentTimeMillis() - lastUpdateTime) > 200) {
                                    lastUpdateTime = System.currentTimeMillis();
                                    setDownloadingStatus(task.progress);
                                } else if (task.progress <= 1) {
                                    setDownloadingStatus(1);
                                }
                            } else {
                                // 进度不小于5%时每秒最多更新一次
                                if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                                    lastUpdateTime = System.currentTimeMillis();
                                    setDownloadingStatus(task.progress);
                                }
                            }
                        } else if (status == DownloadStatus.CREATE) {
                            // A new download starts at 1 rather than 0 so the bar is visibly
                            // filled.
                            setDownloadingStatus(1);
                            deleted = false;
                        } else if (status == DownloadStatus.COMPLETE) {
                            setInstallStatus();
                        } else if (status == DownloadStatus.PAUSE) {
                            // Skipped after a DELETE until the next CREATE.
                            if (!deleted) {
                                setPauseStatus(task.progress);
                            }
                        } else if (status == DownloadStatus.DELETE) {
                            deleted = true;
                            resetStatus();
                        } else if (status == DownloadStatus.FAILED) {
                            setRetryStatus();
                        } else if (status == DownloadStatus.INSTALLED) {
                            setOpenStatus();
                        }
                    }
                });
            }
        }
    };

    /**
     * 设置下载按钮状态
     */
    public void resetStatus() {
        // Shows a full bar with defaultLabel at size argument 14, the same look setDefaultStatus
        // gives. Any exception, such as a missing resource, is printed and the bar is left
        // unchanged.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateProgress(100, defaultLabel, 14, context.getResources().getColor(R.color.klevin_reward_downloading_progressbar_default_content_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 设置默认状态
     */
    public void setDefaultStatus(final String msg) {
        // Stored before posting, so later resetStatus calls (for example on DELETE) restore this
        // label instead of the built-in one.
        defaultLabel = msg;
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateProgress(100, msg, 14, context.getResources().getColor(R.color.klevin_reward_downloading_progressbar_default_content_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 设置下载中状态
     */
    public void setDownloadingStatus(final int progress) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The label is built from the same value as the fill. For example, progress 42
                    // fills 42 and shows the downloaded text with 42%, with size argument 11 like
                    // the paused state.
                    updateProgress(progress, "已下载" + progress + "%", 11, context.getResources().getColor(R.color.klevin_reward_downloading_progressbar_content_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置安装状态
     */
    public void setInstallStatus() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Install and open use fill 0 with the install colour, while default and retry
                    // use a full bar of 100.
                    updateProgress(0, "安装", 14, context.getResources().getColor(R.color.klevin_reward_install_progressbar_content_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置打开状态
     */
    public void setOpenStatus() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateProgress(0, "打开", 14, context.getResources().getColor(R.color.klevin_reward_install_progressbar_content_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置重新下载状态
     */
    public void setRetryStatus() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same full bar and colour as the default state, only the label differs.
                    updateProgress(100, "重新开始", 14, context.getResources().getColor(R.color.klevin_reward_downloading_progressbar_default_content_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置暂停下载状态
     */
    public void setPauseStatus(final int progress) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Keeps the fill at the paused progress but replaces the percentage text with
                    // the resume label.
                    updateProgress(progress, "恢复下载", 11, context.getResources().getColor(R.color.klevin_reward_downloading_progressbar_content_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
