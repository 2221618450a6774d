/*
 * Shows an ad's detail page: it fills the app info and download button from the inherited adInfo
 * and borrows the shared video player and controller that NativeVideoHolder keeps in static
 * fields. initVideo attaches them to this page's media view. How onPause hands them back depends
 * on how the page is left. A back exit (backPressed) returns them to the holder's saved container.
 * Any other pause just pauses them in place. onCreate also reports an impression and schedules a
 * one-off auto-download check.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.R;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.BaseActivity;
import com.tencent.klevin.ads.widget.DownloadProgressBar;
import com.tencent.klevin.base.config.AdConfig;
import com.tencent.klevin.base.image.CacheControl;
import com.tencent.klevin.base.image.ImageLoader;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.NetworkUtil;
import com.tencent.klevin.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生广告详情页
 */
public class NativeAdDetailActivity extends BaseActivity {

    /**
     * Shared player taken from NativeVideoHolder; null when the holder has none, so every use is
     * null-checked.
     */
    private CustomVideoView videoView;
    private VideoControllerView videoController;
    /**
     * Whether the video was playing at the last pause that was not a back exit; onResume restarts
     * playback only in that case, so a video the user paused stays paused.
     */
    private boolean resumeVideo;
    private DownloadProgressBar downloadButton;
    private NativeMediaView mediaView;
    /**
     * Set by the on-screen back button and by the system back before the page finishes; onPause
     * reads it to choose between pausing in place and returning the player to its previous
     * container.
     */
    private boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klevin_activity_ad_native_detail);
        allowBack = true;
        initAdInfo();
        // The check runs 1000 ms later, so the config and wifi state are read at that moment, not
        // at creation.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                autoDownload();
            }
        }, 1000L);

        // 上报广告详情页展示事件
        Map<String, Object> dataMap = new HashMap<>(3);
        // The impression is tagged as a detail-page impression through the placeholder key that
        // trackingEvent receives in the map.
        dataMap.put("{IMP_EVENT_TYPE}", "ad_detail_imp");
        adInfo.trackingEvent(AdInfo.SspTracking.EVENT_TRACKING_IMP, dataMap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null && resumeVideo) {
            videoView.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Not a back exit, for example another screen on top: remember whether it was playing,
        // pause, and keep the player attached here.
        if (!backPressed) {
            if (videoView != null) {
                resumeVideo = videoView.isPlaying();
                videoView.pause();
            }
            return;
        }
        // Leaving: keep a playing video running only if the holder's policy would autoplay it,
        // e.g. policy 0 on a network whose type is not 1 gets paused.
        if (videoView != null && !canAutoPlay(NativeVideoHolder.getPlayPolicy())
                && videoView.getVideoState() == CustomVideoView.PlayerState.PLAY) {
            videoView.pause();
        }
        // Switches the controller back to mode 0 with the holder's listener and sets mute from the
        // holder's autoPlay before the views move.
        NativeVideoHolder.prepareDetach();
        if (videoController != null && videoView != null) {
            // Only a finished video keeps its controller visible, so the replay button shows in
            // the old container.
            if (videoView.getVideoState() != CustomVideoView.PlayerState.END) {
                videoController.hide();
            } else {
                videoController.show();
            }
        }
        // Taking the views out here leaves them parentless, so attachToContainer adds them at once
        // instead of retrying after 50 ms.
        if (mediaView != null) {
            mediaView.removeAllViews();
        }

        // Clears the holder's state once the views are back, or at once if the saved container is
        // gone.
        NativeVideoHolder.reattachToContainer();
    }

    private void initAdInfo() {
        ImageView iconView = findViewById(R.id.klevin_img_app_icon);
        TextView titleView = findViewById(R.id.klevin_txt_app_name);
        TextView developerView = findViewById(R.id.klevin_txt_developer);
        TextView descView = findViewById(R.id.klevin_txt_summary);
        TextView appUpdateTimeView = findViewById(R.id.klevin_txt_update_time);
        TextView appVersionView = findViewById(R.id.klevin_txt_version);
        View userProtocolTv = findViewById(R.id.klevin_txt_user_protocol);
        View privacyProtocolTv = findViewById(R.id.klevin_txt_privacy_protocol);
        downloadButton = findViewById(R.id.klevin_btn_download);

        findViewById(R.id.klevin_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed = true;
                finish();
            }
        });

        // Any exception while binding or filling the views is only printed; the remaining setup
        // steps in this block are skipped, but initVideo still runs.
        try {
            downloadButton.bindAd(adInfo);
            downloadButton.setDownloadDirectly(true);
            downloadButton.setDownloadSceneType("ad_detail_download");
            // A non-empty card label replaces the button's default text; otherwise the button
            // keeps its own.
            if (!TextUtils.isEmpty(adInfo.getICardInfo().getBtnLabel())) {
                downloadButton.setDefaultStatus(adInfo.getICardInfo().getBtnLabel());
            }
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the download first, then reports a click tagged as a detail-page
                    // click.
                    downloadButton.startDownload();
                    // 上报广告详情页点击事件
                    Map<String, Object> dataMap = new HashMap<>(2);
                    dataMap.put("{CLICK_EVENT_TYPE}", "ad_detail_click");
                    adInfo.trackingEvent(AdInfo.SspTracking.EVENT_TRACKING_CLICK, dataMap);
                }
            });
            // The icon is loaded with no cache and no store, decoded as RGB_565.
            ImageLoader.get().load(adInfo.getICardInfo().getIconUrl())
                    .cachePolicy(CacheControl.NO_CACHE, CacheControl.NO_STORE)
                    .config(Bitmap.Config.RGB_565)
                    .into(iconView);
            titleView.setText(adInfo.getICardInfo().getTitle());
            developerView.setText(adInfo.getDeveloper());
            descView.setText(adInfo.getICardInfo().getDesc());
            appUpdateTimeView.setText(adInfo.getAppUpdateTime());
            appVersionView.setText(adInfo.getAppVersion());
            userProtocolTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(adInfo.getPermissionDescUrl());
                }
            });

            privacyProtocolTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(adInfo.getPrivacyPolicyUrl());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        initVideo();
    }

    private void initVideo() {
        // Clears the flag set by prepareDetach so the player may change controller visibility
        // again while on this page.
        videoView = NativeVideoHolder.getVideoView();
        if (videoView != null) {
            videoView.setDisableChangeControllerVisibility(false);
        }
        videoController = NativeVideoHolder.getControllerView();
        if (videoController != null) {
            // No listener means a play tap drives the player directly; mode 1 shows the mute
            // button and hides the controls after 2 s.
            videoController.setControllerListener(null);
            videoController.setControlMode(1);
        }

        mediaView = findViewById(R.id.klevin_media_view);
        // Sizes the container to the video's aspect ratio; a width or height of 0 leaves normal
        // measuring.
        mediaView.setVideoSize(NativeVideoHolder.getVideoWidth(), NativeVideoHolder.getVideoHeight());
        // false unmutes: the detail page plays with sound.
        updateVideoPlayback(false);
        // Resumes playback without scheduling the controller to appear.
        restoreVideo(false);

        // 开始attach到detailActivity
        NativeVideoHolder.attachToContainer(mediaView, videoView, videoController, null);
    }

    private void updateVideoPlayback(boolean autoPlay) {
        if (videoView != null) {
            if (autoPlay) {
                videoView.mute();
            } else {
                videoView.unmute();
            }
        }
    }

    private void restoreVideo(boolean showController) {
        if (videoView != null) {
            if (videoController != null) {
                // A finished video is switched to the playing layout, hiding the cover and showing
                // the progress bar, before play restarts it.
                if (videoView.getVideoState() == CustomVideoView.PlayerState.END) {
                    videoController.showPlaying();
                }
                if (showController) {
                    // The controller appears 100 ms later, not at once.
                    ThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoController.show();
                        }
                    }, 100L);
                }
            }
            if (!videoView.isPlaying()) {
                videoView.play();
            }
        }
    }

    /**
     * 符合条件时自动进行下载
     */
    private void autoDownload() {
        // Downloads only when the config enables auto download for this ad's template and the
        // device is on wifi; otherwise nothing happens.
        if (!AdConfig.getInstance().isAutoDownloadEnabled(adInfo.getTemplate())
                || !NetworkUtil.isWifi(KlevinSdk.getInstance().getContext())) {
            return;
        }
        // Uses the same scene type as the download button, so both paths are reported alike.
        AdDownloadHelper.startDownload(adInfo.getDownloadUrl(), adInfo, "ad_detail_download", false);
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // If no activity can open the URL, startActivity throws and a short toast is shown
            // instead.
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(KlevinSdk.getInstance().getContext(),
                    getResources().getString(R.string.klevin_native_detail_jump_web_error_tips),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean canAutoPlay(int playPolicy) {
        // Policy 1 always autoplays, policy 0 only when the network type is 1, and any other value
        // never does.
        if (playPolicy == 1) {
            return true;
        }
        if (playPolicy == 0) {
            return NetworkUtil.getNetworkType(KlevinSdk.getInstance().getContext()) == 1;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Must be set before super finishes the page, because onPause reads it.
        backPressed = true;
        super.onBackPressed();
    }
}
