/*
 * Runs a full-screen rewarded video ad. onCreate reads the template, duration and reward settings,
 * builds the views, starts the video and starts a one-second CountDownTimer over the ad length.
 * The timer drives the countdown text, the reward tip, quartile tracking, the close icon and the
 * reward itself. Player callbacks hide the loading view and report the show on first prepare, open
 * the end card on completion, and on error retry from the downloaded local file or end the ad.
 * pauseAd and resumeAd are shared by the lifecycle, the exit dialog and the download confirmation
 * dialog; they cancel the countdown and restart it with the time still left.
 */
package com.tencent.klevin.ads.view;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.klevin.R;
import com.tencent.klevin.download.DownloadListener2;
import com.tencent.klevin.download.DownloadManager;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.bean.AdInfo.SspTracking;
import com.tencent.klevin.ads.bean.AdVideoInfo;
import com.tencent.klevin.ads.core.AdErrorCode;
import com.tencent.klevin.ads.core.AdManager;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.VideoPlayer;
import com.tencent.klevin.ads.widget.AdDialog;
import com.tencent.klevin.ads.widget.BottomAdView;
import com.tencent.klevin.ads.widget.EndCard;
import com.tencent.klevin.ads.widget.NativeEndCard;
import com.tencent.klevin.ads.widget.WebEndCard;
import com.tencent.klevin.base.config.AdConfig;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.image.CacheControl;
import com.tencent.klevin.base.image.ImageLoader;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.AdTimerHelper;
import com.tencent.klevin.utils.ClickUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RewardAd.RewardAdListener itself, so each callback both posts the event to the
 * external listener through mainHandler and records tracking for adInfo.
 */
public class RewardAdActivity extends BaseActivity implements RewardAd.RewardAdListener {

    private static final String TAG = "KLEVINSDK_rewardAd";

    /**
     * Replaced in readIntent by the video info duration when it exists. It sets the countdown
     * length, the quartile points, the skip point and the reward cap.
     */
    private long adDuration = 3 * 1000; // 视频时长（毫秒），默认 3s
    /**
     * Whole seconds left in the ad, set from each countdown tick.
     */
    private int currentSecond;

    /**
     * 广告模板
     */
    private long templateId = 102L;

    /**
     * 奖励节点
     */
    protected int rewardTrigger = 5;


    /**
     * Seconds of watching needed for the reward, from the intent. clampRewardDuration turns 0,
     * negative values or values of the full length or more into the ad length in seconds.
     */
    private int rewardDuration = 0;


    /**
     * Seconds still needed before the reward. The close icon handler uses it to choose between
     * closing at once and asking first.
     */
    private int rewardRemain;


    private CustomVideoView videoView;

    private FrameLayout videoContainer;

    private TextView countdownText;

    private TextView tipText;

    private ImageView bgImage;

    private ImageView soundIcon;

    private ImageView closeIcon;

    /**
     * A new timer is built on each startCountdown, because resuming starts a fresh timer for the
     * remaining time instead of continuing the old one.
     */
    private CountDownTimer countDownTimer;

    /**
     * Set to null once the end card shows, so later resumes no longer update it or lay it out.
     */
    private BottomAdView rewardDialog;

    private AdDialog exitDialog;

    private RewardAd.RewardAdListener adListener;

    private NativeEndCard nativeEndcard;

    private WebEndCard webEndcard;

    /**
     * The active end card, either the web or the native one. EndcardListener.onLoadFailed switches
     * it to the native card.
     */
    private EndCard endcard;

    private RelativeLayout rootLayout;

    private View loadingView;

    private EndcardListener endcardListener;

    /**
     * 0 means muted and 1 means sound on. It is passed to updateVolume, which ignores any other
     * value.
     */
    private int volumeState = 1;// 音量开关状态

    /**
     * Set by player completion and also by the countdown's onFinish, whichever comes first.
     */
    private boolean videoCompleted = false;// 视频完成

    /**
     * Keeps startCountdown from running a second timer while one is active. cancelCountdown clears
     * it.
     */
    private boolean timerStarted = false;// 计时器开始

    /**
     * Becomes true on the first onPrepared. It separates first-prepare work from re-prepares after
     * a local retry, and lets pause and resume reach the player.
     */
    private boolean videoPrepared = false;// 标记播放

    /**
     * Played milliseconds, derived from the countdown and not from the player position.
     */
    private int playedTime = 0; // ms

    private boolean adClosed = false;

    private boolean adError = false;

    /**
     * Consecutive one-second samples with no change in player position.
     */
    private int stallCount;
    /**
     * Last sampled player position in ms. While streaming it is reported as the play duration on
     * skip and click.
     */
    private int lastPosition;

    /**
     * Runs only while streaming, to detect stalls. It is null when stopped.
     */
    private Timer progressTimer;

    private boolean rewarded;

    /**
     * True while the download confirmation dialog is shown, so onPause and onResume leave playback
     * alone.
     */
    private boolean suspended;

    /**
     * True while the source is the online URL. retryLocalPlay switches it to false for good.
     */
    private boolean playOnline;
    private String onlineUrl;
    private String localUrl;
    /**
     * Player duration in ms, read on the first prepare. It is reported as the play duration for
     * end card clicks.
     */
    private int videoDuration;

    /**
     * Start time of playback. The elapsed milliseconds go into the success, failure and retry
     * reports.
     */
    private long playStartTime;

    /**
     * 视频文件下载完成后尝试切换本地播放
     */
    private final DownloadListener2 downloadListener = new DownloadListener2() {

        @Override
        public void onDownloadStatusChanged(DownloadStatus downloadStatus, DownloadTask task) {
            // Only the download of this ad's creative file matters. Other tasks sharing the
            // DownloadManager are ignored.
            if (task.getFilePath().equals(adInfo.getCreativeLocalFile())) {
                if (downloadStatus == DownloadStatus.COMPLETE) {
                    playLocalIfReady();
                }
            }
        }
    };

    /**
     * 下载确认弹窗显示、关闭的监听：弹窗期间暂停广告，并上报曝光时长
     */
    private final AdDownloadHelper.DownloadStateListener confirmDialogListener = new AdDownloadHelper.DownloadStateListener() {
        @Override
        public void onShow() {
            // Set before pausing so lifecycle callbacks during the dialog do not resume the ad
            // behind it.
            suspended = true;
            pauseAd();
            // Reports the exposure up to this point, because the user is now looking at the
            // dialog.
            exposureTracker.report(0L, playedTime);
        }

        @Override
        public void onHide() {
            suspended = false;
            setImmersiveMode();
            // Immersive mode is restored first, since the dialog may have shown the system bars.
            resumeAd();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. readIntent must come before setupViews, because templateId picks
        // the orientation, and before startAd, which uses adDuration and onlineUrl.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klevin_activity_ad_reward);
        adListener = AdManager.getRewardAdListener();
        AdDownloadHelper.addListener("rewardActivity", confirmDialogListener);
        readIntent();
        setupViews();
        startAd();
        setImmersiveMode();
        // Registered after playVideo has chosen the source. A creative download that finishes
        // later goes through playLocalIfReady.
        DownloadManager.getInstance().addListener(downloadListener);
    }

    private void readIntent() {
        // Without video info, templateId stays at 102 and adDuration at 3000 ms. onlineUrl stays
        // null, so playVideo uses the local file.
        if (adInfo != null && adInfo.getVideoInfo() != null) {
            templateId = adInfo.getTemplate();
            adDuration = adInfo.getVideoInfo().getDuration();
            onlineUrl = adInfo.getVideoInfo().getUrl();
        }
        rewardTrigger = getIntent().getIntExtra("adRewardTrigger", 5);
        rewardDuration = getIntent().getIntExtra("adRewardDuration", 0);
        // autoMute true gives state 0 (muted), false gives 1.
        volumeState = getIntent().getBooleanExtra("autoMute", false) ? 0 : 1;
    }

    private void setupViews() {

        // Template 102 is laid out in portrait. Every other template uses sensor landscape.
        if (templateId == 102L) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        countdownText = findViewById(R.id.klevin_tv_countdown);
        tipText = findViewById(R.id.klevin_tv_tip);
        bgImage = findViewById(R.id.klevin_iv_image_bg);
        soundIcon = findViewById(R.id.klevin_iv_sound);
        closeIcon = findViewById(R.id.klevin_ad_iv_close);
        videoContainer = findViewById(R.id.klevin_vv_video_container);
        loadingView = findViewById(R.id.klevin_bar_loading);
        rootLayout = findViewById(R.id.klevin_rl_reward_ad_root);
        rewardDialog = new BottomAdView(rootLayout, adInfo, this);

        if (volumeState == 0) {
            soundIcon.setImageResource(R.mipmap.klevin_mute_on);
        } else {
            soundIcon.setImageResource(R.mipmap.klevin_mute_off);
        }
        bindClickListeners();
        setupEndcard();
    }

    /**
     * The native card is always built as a fallback. When the web end card is enabled, it becomes
     * the active card and the native one stays hidden until the web card reports that it loaded or
     * failed.
     */
    private void setupEndcard() {
        endcardListener = new EndcardListener();
        nativeEndcard = new NativeEndCard(this);
        nativeEndcard.bindAdInfo(adInfo);
        if (AdConfig.getInstance().isWebEndcardEnabled()) {
            FrameLayout endcardContainer = findViewById(R.id.klevin_reward_endcard_container);
            webEndcard = new WebEndCard(this, endcardContainer, adInfo.getPosId(), position);
            webEndcard.bindAdInfo(adInfo);
            nativeEndcard.hide();
            endcard = webEndcard;
        } else {
            endcard = nativeEndcard;
        }
        // Both cards stay hidden until showEndcard.
        endcard.hide();
        endcard.setListener(endcardListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * With adDuration 30000 the cap is 30 s. A value of 0 or 45 becomes 30, and 15 stays 15.
     * rewardRemain then starts from that value, so the close icon asks for confirmation before the
     * first tick.
     */
    private void clampRewardDuration() {
        if (rewardDuration <= 0 || rewardDuration >= (int) (adDuration / 1000)) {
            rewardDuration = (int) (adDuration / 1000);
        }
        rewardRemain = rewardDuration;
    }

    /**
     * For template 102, a cover image from the video info is loaded as the background while the
     * video prepares, and the loading view is hidden. The countdown starts right after playback is
     * requested, without waiting for prepare. clampRewardDuration runs first so the first tick
     * uses the capped value.
     */
    private void startAd() {
        if (templateId == 102L
                && adInfo != null
                && adInfo.getVideoInfo() != null) {
            String coverUrl = adInfo.getVideoInfo().getCoverInfo().getUrl();
            if (!TextUtils.isEmpty(coverUrl)) {
                ImageLoader.get()
                        .load(coverUrl)
                        .cachePolicy(CacheControl.NO_CACHE, CacheControl.NO_STORE)
                        .config(Bitmap.Config.RGB_565)
                        .into(bgImage);
                // The cover replaces the spinner for the first frames. updateStallState can still
                // show the spinner again while streaming.
                loadingView.setVisibility(View.GONE);
            }
        }
        playVideo();
        clampRewardDuration();
        startCountdown(adDuration);
    }

    /**
     * The skip is reported before closing, so its tracking reads playedTime and the end card state
     * while they are still current.
     */
    private void skipAndClose() {
        onAdSkip();
        closeAd();
    }

    /**
     * Built once and reused. Giving up the reward reports a skip and closes; continuing resumes
     * the video and the countdown.
     */
    private void showExitDialog() {

        if (exitDialog == null) {
            AdDialog.Builder builder = new AdDialog.Builder(this);
            builder.setTitle("确认退出");
            builder.setMessage("观看完整视频即可获得奖励\n" +
                    "确定要退出吗?\n");
            builder.setNegativeButton("放弃奖励退出", new AdDialog.NegativeButtonListener() {
                @Override
                public void onClick() {
                    skipAndClose();
                }
            });
            builder.setPositiveButton("继续观看", new AdDialog.PositiveButtonListener() {
                @Override
                public void onClick() {
                    resumeAd();
                }
            });
            exitDialog = builder.create();
        }
        exitDialog.show(this);

    }

    private void bindClickListeners() {
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                // Once the reward is earned, rewardRemain is 0 or less and close needs no
                // confirmation. Before that, the dialog is shown and the ad is paused behind it.
                if (rewardRemain <= 0) {
                    skipAndClose();
                } else {
                    showExitDialog();
                    pauseAd();
                }
            }
        });
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                // The current state is passed in; toggleMute flips it.
                toggleMute(volumeState);
            }
        });

        // With click type 2 the whole screen is a click target: it records the click and starts
        // the download flow.
        if (AdConfig.getInstance().getClickType(adInfo.getTemplate()) == 2) {
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickUtils.isFastClick()) {
                        return;
                    }
                    onAdClick();
                    AdDownloadHelper.download(RewardAdActivity.this, adInfo.getDownloadUrl(), adInfo);
                }
            });
        }

    }


    /**
     * The view is created once with the application context, sized to the video's aspect ratio and
     * centred. The listener is set again on each call.
     */
    private void setupVideoView() {
        if (videoView == null) {
            videoView = new CustomVideoView(getApplicationContext());
            if (adInfo != null && adInfo.getVideoInfo() != null) {
                AdVideoInfo videoInfo = adInfo.getVideoInfo();
                videoView.setVideoRatio(videoInfo.getWidth(), videoInfo.getHeight());
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoContainer.addView(videoView, lp);
        }

        videoView.setMediaPlayerListener(new VideoPlayer.PlayerCallback() {
            @Override
            public void onStart() {
                // pass
            }

            @Override
            public void onCompletion() {// 播放完成
                // Marks completion before the end card opens, so a later resumeAd shows the card
                // instead of playing again.
                videoCompleted = true;
                stopProgressTimer();
                onVideoComplete();
                showEndcard();
            }

            @Override
            public void onPause() {
                // pass
            }

            @Override
            public void onResume() {
                // pass
            }

            @Override
            public void onStop() {
                // pass
            }

            @Override
            public void onPrepared() {
                ARMLog.s(TAG, "视频加载完成，是否在线播放=" + playOnline);
                loadingView.setVisibility(View.GONE);
                bgImage.setVisibility(View.GONE);
                startProgressTimer();
                applyMute(volumeState);

                // The show, the impression and the play_start event are sent once per activity,
                // however many sources are prepared.
                if (!videoPrepared) {
                    ARMLog.v(TAG, "first OnPreparedListener" + ", video length=" + videoDuration);
                    videoDuration = videoView.getDuration();
                    onAdShow();
                    trackPlayEvent("ad_apk_play_start");
                }

                videoPrepared = true;
                // Lays out the bottom ad view unless it is already showing, or has been dropped
                // for the end card.
                if (rewardDialog != null && !rewardDialog.isShowing()) {
                    rewardDialog.layoutByTemplate(templateId);
                }
            }

            // Reports the failure with its source and the milliseconds since playback started,
            // then lets handlePlayError choose between a local retry, waiting and ending the ad.
            @Override
            public void onError(int what, int extra) {
                ARMLog.e(TAG, "视频载入失败，边下边播=" + playOnline);

                EventReporter.report("EncourageAD", adInfo.getRequestId(), "play_media_fail", -1, "what=" + what + " extra=" + extra,
                        playOnline ? "online" : "local", 0, "", "error", position, (int) (System.currentTimeMillis() - playStartTime));
                stopProgressTimer();
                handlePlayError();
            }
        });

    }

    private void playVideo() {
        videoContainer.setVisibility(View.VISIBLE);
        setupVideoView();
        soundIcon.setVisibility(View.VISIBLE);
        playOnline = StringUtils.isNotEmpty(onlineUrl) && !FileUtils.fileExists(adInfo.getCreativeLocalFile());
        // Built whatever the source, so retryLocalPlay can switch to it later.
        localUrl = "file://" + adInfo.getCreativeLocalFile();
        String playUrl = playOnline ? onlineUrl : localUrl;
        ARMLog.i(TAG, "视频本地播放地址：" + localUrl);
        ARMLog.i(TAG, "视频在线播放地址：" + onlineUrl);
        ARMLog.i(TAG, "最终播放地址：" + playUrl);
        videoView.setDataSource(playUrl);
        videoView.play();
        EventReporter.report("EncourageAD", adInfo != null ? adInfo.getRequestId() : "", "play_media_start", 0, "",
                playOnline ? "online" : "local", 0, "", "start", position, 0);
        playStartTime = System.currentTimeMillis();
    }

    /**
     * Turns state 0 into 1 (sound on) and any other state into 0 (muted), updating the icon to
     * match.
     */
    private void toggleMute(int currentState) {
        try {
            ARMLog.v(TAG, "set volume:" + currentState);
            if (currentState == 0) {
                soundIcon.setImageResource(R.mipmap.klevin_mute_off);
                volumeState = 1;
                updateVolume(volumeState);
            } else {
                soundIcon.setImageResource(R.mipmap.klevin_mute_on);
                volumeState = 0;
                updateVolume(volumeState);
            }
            ARMLog.v(TAG, "next volume " + volumeState);
        } catch (Exception e) {
            e.printStackTrace();
            ARMLog.e(TAG, "updateVolume：" + e.getMessage());
        }
    }

    private void applyMute(int volumeState) {
        updateVolume(volumeState);
    }

    /**
     * Does nothing before the player exists. The state is applied again on the next onPrepared.
     */
    private void updateVolume(int state) {
        try {
            if (videoView != null) {
                if (state == 0) {
                    videoView.mute();
                } else if (state == 1) {
                    videoView.unmute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ARMLog.e(TAG, "updateVolume：" + e.getMessage());
        }

    }

    /**
     * Gives the remaining-seconds value at which the close icon appears. For 30000 ms and a skip
     * delay of 5 it returns 30 - 5 - 1 = 24, so the icon shows on the tick where 24 s are left.
     */
    private int computeSkipSeconds(long adDuration) {
        int skipDelay = AdConfig.getInstance().getSkipDelay(adInfo.getTemplate());
        return (int) (adDuration / 1000) - skipDelay - 1;
    }

    /**
     * time is the remaining part of the ad: adDuration on start, and adDuration minus playedTime
     * on resume. millisUntilFinished is therefore always measured to the end of the whole ad, and
     * the second-based checks below stay correct across pauses.
     */
    private void startCountdown(long time) {
        if (timerStarted) {
            return;
        }
        // Quartile points in remaining seconds. For 30000 ms they are 7, 14 and 21. When 21 s are
        // left, a quarter has been played.
        final int secondPerQuarter = (int) (adDuration / 4000);
        final int secondPerHalf = secondPerQuarter * 2;
        final int secondPerThreeQuarters = secondPerQuarter * 3;
        final int skipTime = computeSkipSeconds(adDuration);

        ARMLog.v(TAG, "duration=" + adDuration + ", skip=" + skipTime);

        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Truncated to whole seconds, so 29400 ms gives 29.
                currentSecond = (int) millisUntilFinished / 1000;
                ARMLog.v(TAG, "onTick:" + currentSecond);
                countdownText.setText(String.valueOf(currentSecond));
                // Elapsed whole seconds are subtracted from the reward length. With adDuration
                // 30000, rewardDuration 15 and currentSecond 20, elapsed is 10 and rewardRemain is
                // 5. The reward is granted on the first tick where this reaches 0 or less, so a late
                // tick that skips 0 still grants it.
                rewardRemain = rewardDuration - ((int) (adDuration / 1000) - currentSecond);
                if (rewardRemain > 0) {
                    tipText.setText("再观看 " + rewardRemain + " 秒可获得奖励");
                } else {
                    grantReward();
                }
                // Remaining seconds count down, so three quarters remaining marks one quarter
                // played, and one quarter remaining marks three quarters played.
                if (currentSecond == secondPerThreeQuarters) {
                    ARMLog.i(TAG, "上报 quarter");
                    trackPlayEvent("ad_apk_play_one_quarter");
                }
                if (currentSecond == secondPerHalf) {
                    ARMLog.i(TAG, "上报 half");
                    trackPlayEvent("ad_apk_play_one_half");
                }
                if (currentSecond == secondPerQuarter) {
                    ARMLog.i(TAG, "上报 threeQuarter");
                    trackPlayEvent("ad_apk_play_three_quarter");
                }
                // The icon appears only on an exact match. If that tick is missed or skipTime is
                // negative, onFinish still shows it.
                if (currentSecond == skipTime) {
                    closeIcon.setVisibility(View.VISIBLE);
                    closeIcon.setClickable(true);
                }
                // With adDuration 30000 and 18000 left, playedTime is 12000.
                playedTime = (int) (adDuration - millisUntilFinished);
            }

            @Override
            public void onFinish() {
                ARMLog.v(TAG, "onFinish");
                videoCompleted = true;
                countdownText.setText(String.valueOf(0));
                closeIcon.setVisibility(View.VISIBLE);
                closeIcon.setClickable(true);
                playedTime = (int) adDuration;
                if (rewardRemain > 0) {
                    grantReward();
                    rewardRemain = 0;
                }
            }
        };
        countDownTimer.start();
        timerStarted = true;
    }

    /**
     * Hides the countdown, the tip and the sound icon, and discards the bottom ad view. It then
     * shows the active end card, lifts the close icon above it, and records the end card
     * impression and exposure.
     */
    private void showEndcard() {
        countdownText.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
        soundIcon.setVisibility(View.GONE);
        if (rewardDialog != null) {
            rewardDialog.dismiss();
            rewardDialog = null;
        }
        if (endcard != null) {
            endcard.show();
        }
        closeIcon.bringToFront();
        Map<String, Object> values = new HashMap<String, Object>(4);
        values.put("{IMP_EVENT_TYPE}", "endcard_imp");
        values.put("{AD_REWARD_TRIGGER}", rewardTrigger);
        adInfo.trackingEvent(SspTracking.EVENT_TRACKING_IMP, values);
        EventReporter.report("EncourageAD", adInfo.getRequestId(), "endcard_show_success", 0, "",
                "", 0, "", "success", position, 0);
        exposureTracker.report(0L, playedTime);
    }

    private void grantReward() {
        // Several paths lead here: every tick from 0 on, and onFinish. The flag makes onReward fire
        // once per activity.
        if (!rewarded) {
            tipText.setText("奖励已发放");
            onReward();
            rewarded = true;
        }
    }

    /**
     * Clears timerStarted so the next startCountdown builds a new timer for the remaining time.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            timerStarted = false;
        }
    }

    /**
     * onAdClosed sets adClosed before finish, so the pauseAd called from onPause skips pause
     * tracking, and stall sampling stops.
     */
    private void closeAd() {
        onAdClosed();
        finish();
    }

    /**
     * When the video has finished and was prepared, resuming shows the end card instead. Otherwise
     * the player restarts and the countdown continues. For example, with adDuration 30000 and
     * playedTime 12000 a new 18000 ms timer starts.
     */
    private void resumeAd() {
        if (videoCompleted && videoView != null && videoPrepared) {
            if (!isEndcardShowing()) {
                showEndcard();
            }
            return;
        }
        if (videoView != null && videoPrepared) {
            trackPlayEvent("ad_apk_play_resume");
            ARMLog.d(TAG, "reStartVideo curTime:" + playedTime);
            videoView.play();
        }
        startCountdown(adDuration - playedTime);
    }

    private boolean isEndcardShowing() {
        return endcard != null && endcard.isShowing();
    }

    /**
     * The player is left alone after an error or completion. The countdown is cancelled in every
     * case, so time does not pass while paused.
     */
    private void pauseAd() {
        if (!adError && videoView != null && !videoCompleted) {
            ARMLog.d(TAG, "pauseVideo");
            videoView.pause();
            if (!adClosed) {
                trackPlayEvent("ad_apk_play_pause");
            }
        }
        cancelCountdown();
    }

    /**
     * 本地视频下载完成后优先使用本地文件播放
     */
    private void playLocalIfReady() {
        // Switching to the local file happens only while still streaming, before the first
        // prepare or after the stream failed, and while the ad is open with a live player. Once the
        // online video has started and plays on, it is left alone.
        if (!playOnline || adClosed || videoView == null
                || (videoPrepared && videoView.getVideoState() != CustomVideoView.PlayerState.ERROR)) {
            return;
        }
        ARMLog.i(TAG, "视频文件下载完成，优先本地播放");
        // The player is driven on the main thread, so the retry goes through
        // ThreadUtils.runOnMainThread.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                retryLocalPlay();
            }
        });
    }

    /**
     * A streaming failure with the file present retries locally. Without the file, the download
     * callback retries later, since playLocalIfReady accepts a player in ERROR state. A local
     * failure has no fallback, so it is reported and the ad ends.
     */
    private void handlePlayError() {
        if (playOnline) {
            if (FileUtils.fileExists(adInfo.getCreativeLocalFile())) { // 有本地文件，用本地重试
                retryLocalPlay();
            } else { // 否则等待视频下载回调，重新检查文件
                ARMLog.e(TAG, "在线播放失败，等待超时或者视频下载完成回调");
            }
        } else {
            ARMLog.e(TAG, "本地播放失败，回调错误");
            loadingView.setVisibility(View.GONE);
            onAdError(AdErrorCode.AD_VIDEO_PLAY_ERROR.code, AdErrorCode.AD_VIDEO_PLAY_ERROR.message);
        }
    }

    /**
     * playOnline is cleared first. A later failure then takes the local error path, further
     * download callbacks are ignored, and stall sampling will not restart. The retry is still
     * tagged online because that is the source that failed.
     */
    private void retryLocalPlay() {
        ARMLog.i(TAG, "在线播放使用本地视频文件本地重试播放");
        playOnline = false;
        videoView.setDataSource(localUrl);
        videoView.play();
        EventReporter.report("EncourageAD", adInfo.getRequestId(), "play_media_retry", 0, "",
                "online", 0, "", "start", position,
                (int) (System.currentTimeMillis() - playStartTime));
    }


    /**
     * 用来控制Loading
     */
    private void startProgressTimer() {
        // Only one timer runs at a time. It samples every second after a one-second delay, on the
        // Timer's own thread.
        if (!playOnline) {
            return;
        }
        if (progressTimer != null) {
            return;
        }
        lastPosition = 0;
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (videoView == null || adClosed
                            || videoCompleted) {
                        // Once the ad ends, the reported streamed play duration is set to the full
                        // video length.
                        lastPosition = videoDuration; // fail safe
                        stopProgressTimer();
                        updateStallState(false);
                        return;
                    }
                    if (videoPrepared
                            && videoView.isPlaying()) {
                        int currentPosition = videoView.getCurrentPosition();
                        // A position equal to the last sample counts as a stall while the player
                        // says it is playing.
                        updateStallState(currentPosition == lastPosition);
                        lastPosition = currentPosition;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000, 1000);
    }

    private void stopProgressTimer() {
        if (progressTimer == null) {
            return;
        }
        progressTimer.cancel();
        progressTimer = null;
    }

    /**
     * Runs on the timer thread. The loading view shows after two stalled samples in a row, about
     * two seconds, and hides on the first sample that moves. The UI change is posted only when
     * visibility must actually change.
     */
    private void updateStallState(boolean stalled) {
        if (stalled) {
            ++stallCount;
        } else {
            stallCount = 0;
        }

        boolean shouldShow = stallCount >= 2;
        boolean isShowing = loadingView.getVisibility() == View.VISIBLE;
        if (shouldShow != isShowing) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // While either dialog is up, pausing is already handled by it, and the dialog decides when
        // to resume.
        if (!suspended && (exitDialog == null || !exitDialog.isShowing())) {
            pauseAd();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setImmersiveMode();
        if (rewardDialog != null) {
            rewardDialog.update();
        }
        // The same rule as onPause: resume only when no dialog owns the pause.
        if (!suspended && (exitDialog == null || !exitDialog.isShowing())) {
            resumeAd();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports the exposure each time the activity leaves the screen.
        exposureTracker.report(0L, playedTime);
    }

    @Override
    protected void onDestroy() {
        // Tears down listeners, the timer, the bottom view, the player, the end card, the download
        // listener and the stall timer. The player listener is removed so late callbacks do not
        // reach this activity.
        super.onDestroy();
        AdDownloadHelper.removeListener("rewardActivity");
        AdManager.release();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (rewardDialog != null) {
            rewardDialog.dismiss();
        }
        if (videoView != null) {
            videoView.stop();
            videoView.release();
            videoView.setMediaPlayerListener(null);
            videoView = null;
            videoContainer.removeAllViews();
        }
        if (endcard != null) {
            endcard.destroy();
            endcard = null;
        }
        DownloadManager.getInstance().removeListener(downloadListener);
        stopProgressTimer();
        ARMLog.v(TAG, "广告关闭");
    }

    /**
     * The skip event type is 2 when the end card is on screen and 1 during the video. For
     * adDuration 30000 and playedTime 20000, the remaining time reported is 10000 ms.
     */
    @Override
    public void onAdSkip() {
        ARMLog.i(TAG, "ad skip");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onAdSkip();
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad skip listener:" + e.getMessage());
                }
            }
        });
        Map<String, Object> values = new HashMap<String, Object>(3);
        int skipEvent = isEndcardShowing() ? 2 : 1;
        values.put("{SKIP_EVENT_TYPE}", skipEvent);
        values.put("{AD_VIDEO_REMAIN}", adDuration - playedTime);
        values.put("{PLAY_DURATION}", playOnline ? lastPosition : playedTime);
        adInfo.trackingEvent(SspTracking.EVENT_TRACKING_CLOSE, values);
    }

    /**
     * Listener delivery is posted to the main thread. The tracking report carries the reward
     * length as JSON, for example {"rewardTime":15}. grantReward makes sure this runs at most
     * once.
     */
    @Override
    public void onReward() {
        ARMLog.i(TAG, "send reward");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onReward();
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad reward listener:" + e.getMessage());
                }
            }
        });
        try {
            trackPlayEvent("ad_apk_play_reward");
            String ext = "";
            try {
                JSONObject object = new JSONObject();
                object.put("rewardTime", rewardDuration);
                ext = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventReporter.report("EncourageAD", adInfo.getRequestId(), "did_reward", 0, "",
                    ext, 0, "", "success", position, 0);
        } catch (Exception e) {
            ARMLog.e(TAG, "ad reward:" + e.getMessage());
        }
    }

    @Override
    public void onVideoComplete() {
        ARMLog.i(TAG, "视频播放完毕");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onVideoComplete();
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad video complete listener:" + e.getMessage());
                }
            }
        });
        try {
            trackPlayEvent("ad_apk_play_complete");
        } catch (Exception e) {
            ARMLog.e(TAG, "ad video complete:" + e.getMessage());
        }
    }

    /**
     * Called from the first onPrepared. Besides the impression, it starts the exposure timer,
     * which reports playedTime on each callback, and reports a successful play with the
     * milliseconds taken to prepare.
     */
    @Override
    public void onAdShow() {
        ARMLog.i(TAG, "ad show");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onAdShow();
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad show listener:" + e.getMessage());
                }
            }
        });
        try {
            Map<String, Object> values = new HashMap<String, Object>(5);
            values.put("{IMP_EVENT_TYPE}", "ad_imp");
            values.put("{AD_REWARD_TRIGGER}", rewardTrigger);
            adInfo.trackingEvent(SspTracking.EVENT_TRACKING_IMP, values);
            exposureTracker.start(new AdTimerHelper.TimerCallback() {
                @Override
                public void onTimer() {
                    exposureTracker.update(playedTime);
                }
            });
            EventReporter.report("EncourageAD", adInfo.getRequestId(), "show_success", 0, "",
                    "", 0, "", "success", position, 0);
            EventReporter.report("EncourageAD", adInfo.getRequestId(), "play_media_success", 0, "",
                    playOnline ? "online" : "local", 0, "", "success", position,
                    (int) (System.currentTimeMillis() - playStartTime));

        } catch (Exception e) {
            ARMLog.e(TAG, "ad show:" + e.getMessage());
        }
    }

    /**
     * Uses the streamed position when streaming and the countdown time otherwise as the play
     * duration.
     */
    @Override
    public void onAdClick() {
        ARMLog.i(TAG, "ad click");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onAdClick();
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad click listener:" + e.getMessage());
                }
            }
        });
        try {
            Map<String, Object> values = new HashMap<String, Object>(2);
            values.put("{CLICK_EVENT_TYPE}", "ad_click");
            values.put("{PLAY_DURATION}", playOnline ? lastPosition : playedTime);
            adInfo.trackingEvent(SspTracking.EVENT_TRACKING_CLICK, values);
            EventReporter.report("EncourageAD", adInfo.getRequestId(), "click_ad", 0, "",
                    "", 0, "", "success", position, 0);
        } catch (Exception e) {
            ARMLog.e(TAG, "ad click:" + e.getMessage());
        }
    }

    /**
     * Debounced like the other clicks. It reports the full video duration, since the video is over
     * when the end card shows, and then starts the download flow.
     */
    public void onEndcardClick() {
        if (ClickUtils.isFastClick()) {
            return;
        }
        ARMLog.i(TAG, "endcard click");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onAdClick();
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad endcard click listener:" + e.getMessage());
                }
            }
        });
        try {
            Map<String, Object> values = new HashMap<String, Object>(2);
            values.put("{CLICK_EVENT_TYPE}", "endcard_click");
            values.put("{PLAY_DURATION}", videoDuration);
            adInfo.trackingEvent(SspTracking.EVENT_TRACKING_CLICK, values);
            EventReporter.report("EncourageAD", adInfo.getRequestId(), "click_ad", 0, "",
                    "", 0, "", "success", position, 0);
        } catch (Exception e) {
            ARMLog.e(TAG, "ad endcard click:" + e.getMessage());
        }
        AdDownloadHelper.download(RewardAdActivity.this, adInfo.getDownloadUrl(), adInfo);
    }

    /**
     * adClosed is read by pauseAd, playLocalIfReady and the stall timer, so it is set before
     * anything else.
     */
    @Override
    public void onAdClosed() {
        adClosed = true;
        ARMLog.i(TAG, "ad close");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onAdClosed();
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad closed listener:" + e.getMessage());
                }
            }
        });
    }

    /**
     * adError stops pauseAd from touching the failed player. The activity then closes, which also
     * reports a close.
     */
    @Override
    public void onAdError(final int code, final String message) {
        adError = true;
        ARMLog.i(TAG, "ad error: " + code + ", " + message);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onAdError(code, message);
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad error listener:" + e.getMessage());
                }
            }
        });
        closeAd();
    }

    /**
     * Wraps one play subtype into the play tracking event for adInfo.
     */
    private void trackPlayEvent(String subType) {
        Map<String, Object> values = new HashMap<String, Object>(1);
        values.put("{PLAY_EVENT_TYPE}", subType);
        adInfo.trackingEvent(SspTracking.EVENT_TRACKING_PLAY, values);
    }

    /**
     * The download button always counts as an end card click. A tap on the card body counts only
     * when the template's end card click type is 1.
     */
    private class EndcardListener implements EndCard.EndCardListener {

        @Override
        public void onDownloadClick() {
            onEndcardClick();
        }

        @Override
        public void onCardClick() {
            if (AdConfig.getInstance().getEndcardClickType(adInfo.getTemplate()) == 1) {
                onEndcardClick();
            }
        }

        @Override
        public void onLoaded(EndCard endcard) {
            if (webEndcard != null && endcard == webEndcard) {
                nativeEndcard.setListener(null);
                nativeEndcard.hide();
                nativeEndcard.destroy();
                nativeEndcard = null;
                ARMLog.i(TAG, "web endcard render success, hide native endcard");
            }
        }

        @Override
        public void onLoadFailed(EndCard endcard, int errorCode, String errorMsg) {
            // The web card failed, so the native card becomes the active end card and takes over
            // the listener; a web card already on screen gives its place to the native one.
            if (webEndcard != null && endcard == webEndcard) {
                boolean showing = webEndcard.isShowing();
                webEndcard.hide();
                webEndcard.destroy();
                webEndcard = null;
                if (nativeEndcard != null) {
                    nativeEndcard.setListener(endcardListener);
                    RewardAdActivity.this.endcard = nativeEndcard;
                    if (showing) {
                        nativeEndcard.show();
                    }
                    ARMLog.i(TAG, "web endcard render failed, use native endcard");
                }
            }
        }
    }

}
