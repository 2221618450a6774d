/*
 * Runs a rewarded interactive H5 ad. It reads the reward trigger, mute flag and template from the
 * intent and ad info, then builds an InteractiveAdView whose JS bridge receives scene, impression,
 * click and completion events before it loads the local index page. Native controls talk back over
 * the same bridge: the sound button calls mute handlers, and the lifecycle, dialog and privacy
 * page send pause, resume and stop events. Each ad event is forwarded to the listener from
 * AdManager through mainHandler and is also sent as AdInfo tracking. On destroy, the cached
 * creative named by localFileName is deleted on a background executor.
 */
package com.tencent.klevin.ads.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.klevin.R;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.bean.AdInfo.SspTracking;
import com.tencent.klevin.ads.core.AdManager;
import com.tencent.klevin.ads.widget.AdDialog;
import com.tencent.klevin.ads.widget.browser.WebViewBuilder;
import com.tencent.klevin.ads.widget.interactive.InteractiveAdBuilder;
import com.tencent.klevin.ads.widget.interactive.InteractiveAdView;
import com.tencent.klevin.ads.widget.interactive.js.handler.InteractiveInitHandler;
import com.tencent.klevin.base.config.AdConfig;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.jsbridge.handler.JsEventHandler;
import com.tencent.klevin.base.jsbridge.message.JsMessage;
import com.tencent.klevin.base.jsbridge.message.callback.JsCallback;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.webview.client.ClientCallback;
import com.tencent.klevin.base.webview.client.ClientWebViewProvider;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.ClickUtils;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.ThreadUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 互动广告
 */
public class InteractiveActivity extends BaseActivity implements RewardAd.RewardAdListener {

    private static final String TAG = "KLEVINSDK_interactive";

    /**
     * Listener taken from AdManager in onCreate. It may be null, so every forwarder below checks
     * it before calling and logs any exception it throws.
     */
    private RewardAd.RewardAdListener adListener;

    /**
     * Created in initViews. The pause, resume, stop and mute helpers check for null, so calling
     * them before that point does nothing.
     */
    private InteractiveAdView interactiveView;

    private FrameLayout interactiveContainer;

    private ImageView closeButton;

    private ImageView soundButton;

    private TextView closeTipText;

    /**
     * Last scene id sent by the page through klevin_start_scene. It is null until the first scene
     * starts, and it is sent with the skip tracking event.
     */
    private String sceneId;

    // 302 为竖版模板
    private long template = 302L;

    /**
     * Overwritten from the adRewardTrigger extra, which defaults to 5. It is reported with the
     * impression as {AD_REWARD_TRIGGER}.
     */
    protected int rewardTrigger = 5;

    /**
     * "1" means muted and "0" means sound on. It is passed to the page at klevin_init and changes
     * only after the page confirms a mute or unmute call.
     */
    private String muteState = "0";

    /**
     * Created lazily the first time the privacy policy or permission page is opened, reused for
     * later opens, and destroyed in onDestroy.
     */
    private ClientWebViewProvider privacyWebView;

    private FrameLayout privacyContainer;

    /**
     * Creative file name without its extension. It selects the index page to load and names the
     * cache entry deleted on destroy.
     */
    private String localFileName; // 本地 h5 文件名

    private RelativeLayout complianceLayout;

    private AdDialog exitDialog;

    /**
     * Set in onReward. It decides whether the close button exits at once or first shows the exit
     * dialog, and it stops klevin_complete from granting a second reward.
     */
    private boolean rewarded; // 是否发放奖励

    private LinearLayout waitingLayout;

    /**
     * Global layout fires repeatedly, so this flag makes the version info move to the spare line
     * only once.
     */
    private boolean descCollapsed; // 是否已收缩 app 描述，小屏时版本信息换行显示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.klevin_activity_ad_webview);

        // Fetched before any view or bridge exists, so every later event can reach the listener.
        adListener = AdManager.getRewardAdListener();

        // initData must run before initViews, because initViews reads template, muteState and
        // localFileName, and localFileName picks the page to load.
        initData();
        // 初始化元素
        initViews();
        // 设置沉浸模式
        setImmersiveMode();
    }

    /**
     * 初始化进行事件回调
     */
    private void registerJsHandlers() {
        // 初始化
        interactiveView.getJsBridge().registerHandler("klevin_init",
                new InteractiveInitHandler(
                        adInfo,
                        muteState,
                        (AdConfig.getInstance().isSkippable(adInfo.getTemplate())) ? "0" : "1",
                        (template == 302L) ? "vertical" : "horizontal"
                ));
        // 场景开始
        interactiveView.getJsBridge().registerHandler("klevin_start_scene", new JsEventHandler() {
            @Override
            public void handle(JsMessage data, JsCallback callback) {
                try {
                    // The payload is reparsed as JSON. A malformed payload only prints a stack
                    // trace and leaves sceneId as it was.
                    JSONObject extra = new JSONObject(data.payload.toString());
                    // optString gives an empty string when scene_id is missing, so neither
                    // visibility branch below matches.
                    sceneId = extra.optString("scene_id");

                    // The view change is posted to the main thread because views may only be
                    // touched there.
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The landscape template 301 hides the compliance row on prePage, and
                            // any template shows it again on resultPage. Template 302 already
                            // shows the row from initViews.
                            if (template == 301L && "prePage".equals
                                    (sceneId)) {
                                if (complianceLayout.getVisibility() == View.VISIBLE) {
                                    complianceLayout.setVisibility(View.GONE);
                                }
                            } else if ("resultPage".equals(sceneId)) {
                                if (complianceLayout.getVisibility() == View.GONE) {
                                    complianceLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                ARMLog.e(TAG, "JS_2_NATIVE_EVENT_START_SCENE onFailure : " + errorMsg);
            }
        });

        // 页面曝光
        interactiveView.getJsBridge().registerHandler("klevin_impression", new JsEventHandler() {
            @Override
            public void handle(JsMessage data, JsCallback callback) {
                // The page decides when the ad counts as shown. onAdShow forwards this, tracks the
                // impression and starts exposure tracking.
                onAdShow();
            }

            @Override
            public void onFailure(String errorMsg) {
                ARMLog.e(TAG, "JS_2_NATIVE_EVENT_IMPRESSION onFailure : " + errorMsg);
            }
        });

        // 页面点击
        interactiveView.getJsBridge().registerHandler("klevin_ad_click", new JsEventHandler() {
            @Override
            public void handle(JsMessage data, JsCallback callback) {
                // Page clicks reach the same path as native clicks: listener callback, click
                // tracking and event report.
                onAdClick();
            }

            @Override
            public void onFailure(String errorMsg) {
                ARMLog.e(TAG, "JS_2_NATIVE_EVENT_AD_CLICK onFailure : " + errorMsg);
            }
        });

        // 广告播放完成
        interactiveView.getJsBridge().registerHandler("klevin_complete",
                new JsEventHandler() {
                    @Override
                    public void handle(JsMessage data, JsCallback callback) {
                        // Guards against a second reward if the page reports completion more than
                        // once.
                        if (!rewarded) {
                            onReward();
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        ARMLog.e(TAG, "JS_2_NATIVE_EVENT_COMPLETE onFailure : " + errorMsg);
                    }
                });
    }

    /**
     * 初始化传递过来的数据
     */
    private void initData() {
        // A missing extra falls back to 5, the same value as the field's initializer.
        rewardTrigger = getIntent().getIntExtra("adRewardTrigger", 5);

        // Without adInfo the template stays 302, the portrait layout.
        if (adInfo != null) template = adInfo.getTemplate();

        boolean autoMute = getIntent().getBooleanExtra("autoMute", false);

        // Encoded as the string flag that klevin_init and toggleMute expect.
        muteState = (autoMute) ? "1" : "0";

        // For example, a creative stored as "abc.zip" gives localFileName "abc".
        localFileName = stripExtension(new File(adInfo.getCreativeLocalFile()).getName());
    }

    /**
     * Returns null for null or empty input and cuts at the last dot, so "a.b.zip" gives "a.b"; a
     * name without a dot stays whole.
     */
    private String stripExtension(final String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        final int pos = str.lastIndexOf('.');
        return pos == -1 ? str : str.substring(0, pos);
    }

    // 初始化视图
    private void initViews() {
        closeButton = findViewById(R.id.klevin_ad_iv_close);
        soundButton = findViewById(R.id.klevin_iv_sound);
        closeTipText = findViewById(R.id.tv_close_tip);
        complianceLayout = findViewById(R.id.rl_compliance);
        privacyContainer = findViewById(R.id.fl_privacy_permission_container);

        // The icon shows the starting state only. Later icon changes come from the page's replies
        // to mute and unmute.
        if ("1".equals(muteState)) {
            soundButton.setImageResource(R.mipmap.klevin_mute_on);
        } else {
            soundButton.setImageResource(R.mipmap.klevin_mute_off);
        }

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid taps are dropped so that one tap sends one bridge call.
                if (ClickUtils.isFastClick()) {
                    return;
                }

                // Passes the current field. The field changes only when the page replies, so a
                // second tap before the reply toggles from the old state again.
                toggleMute(muteState);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                // After the reward, closing exits directly. Before it, the user must confirm
                // giving up the reward in the dialog.
                if (rewarded) {
                    exitAd();
                } else {
                    showExitDialog();
                }
            }
        });

        waitingLayout = findViewById(R.id.ll_waiting);

        // Template 302 locks portrait and shows the compliance row at once. Any other template
        // locks landscape and leaves the row to the scene handler.
        if (template == 302L) {
            // 显式设置为竖屏状态
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            complianceLayout.setVisibility(View.VISIBLE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        final TextView appNameView = findViewById(R.id.tv_app_name);
        appNameView.setText(adInfo.getAppName());

        final TextView appVersionView = findViewById(R.id.tv_app_version_desc);
        appVersionView.setText(adInfo.getAppVersion());


        TextView appDeveloperView = findViewById(R.id.tv_app_developer);
        appDeveloperView.setText(adInfo.getDeveloper());

        findViewById(R.id.tv_permission_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPermissionDesc();
            }
        });

        findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        final LinearLayout appNameLayout = findViewById(R.id.ll_app_name);
        final TextView appNameTitleView = findViewById(R.id.tv_app_name_title);
        final TextView splitView = findViewById(R.id.tv_split);
        final TextView appVersionTitleView = findViewById(R.id.tv_app_version_title);
        final LinearLayout appDescLayout = findViewById(R.id.ll_app_desc);
        final TextView appVersionDescSpareView = findViewById(R.id.tv_app_version_desc_spare);

        // Checks the app info row on each layout pass until it has collapsed once.
        appNameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 监听 app 描述宽度 控制适配小屏收缩合规信息

                int totalWidth = appNameTitleView.getWidth() + appNameView.getWidth() + splitView.getWidth()
                        + appVersionTitleView.getWidth() + appVersionView.getWidth();

                // The threshold divides before multiplying. A 1000 px row gives 100 * 9 = 900, and
                // a 995 px row gives 99 * 9 = 891. Labels wider in total than that hide the inline
                // version and show it in the spare view instead.
                if (!descCollapsed && totalWidth > (appNameLayout.getWidth() / 10 * 9)) {
                    splitView.setVisibility(View.GONE);
                    appVersionTitleView.setVisibility(View.GONE);
                    appVersionView.setVisibility(View.GONE);

                    appDescLayout.setVisibility(View.VISIBLE);
                    appVersionDescSpareView.setText(adInfo.getAppVersion());

                    descCollapsed = true;
                }
            }
        });

        interactiveContainer = findViewById(R.id.fl_interactive_container);

        // The JS bridge must be enabled, because the handlers and every pause, resume, stop and
        // mute call go through it.
        interactiveView = new InteractiveAdBuilder(this, adInfo).setJsBridgeEnabled(true).build();

        interactiveContainer.addView(interactiveView.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Handlers are registered before loadUrl, so klevin_init and the first events from the
        // page find a receiver.
        registerJsHandlers();

        // The callback's only effect is to hide the waiting overlay when the page finishes
        // loading.
        interactiveView.setClientCallback(clientCallback);

        // With an empty uri nothing loads, so the waiting overlay stays on screen.
        String uri = FileUtils.getInteractiveIndexUri(this, localFileName);
        if (!TextUtils.isEmpty(uri)) {
            interactiveView.loadUrl(uri);
        } else {
            ARMLog.i(TAG, "uri is empty");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * The dialog is built once and reused. "Continue" resumes the page, and "give up" exits
     * without a reward.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            AdDialog.Builder builder = new AdDialog.Builder(this);
            builder.setTitle("确认退出");
            builder.setMessage("完成试玩即可获得奖励\n" +
                    "确定要退出吗?\n");

            // Add the buttons
            builder.setNegativeButton("放弃奖励退出", new AdDialog.NegativeButtonListener() {
                @Override
                public void onClick() {
                    exitAd();
                }
            });
            builder.setPositiveButton("继续试玩", new AdDialog.PositiveButtonListener() {
                @Override
                public void onClick() {
                    resumeAd();
                }
            });

            exitDialog = builder.create();
        }
        exitDialog.show(this);

        // Pausing here, together with the isShowing checks in onPause and onResume, keeps the page
        // paused for as long as the dialog is up.
        pauseAd();
    }

    /**
     * Order: stop the page, report the skip with the current sceneId, then notify the close and
     * finish.
     */
    private void exitAd() {
        stopAd();
        onAdSkip();
        closeAd();
    }

    /**
     * Shared by exitAd and onAdError.
     */
    private void closeAd() {
        onAdClosed();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Pauses only when neither the privacy page nor the exit dialog is up. Those paths
            // have already paused the page and resume it themselves.
            if (privacyContainer.getVisibility() == View.GONE
                    && (exitDialog == null || !exitDialog.isShowing())) {
                pauseAd();
            }
        } catch (Exception e) {
            ARMLog.e(TAG, " InnerBrowser onPause err" + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 设置沉浸模式
        setImmersiveMode();

        try {
            // Uses the same conditions as onPause, so returning to the activity does not resume
            // the page behind the privacy page or the dialog.
            if (privacyContainer.getVisibility() == View.GONE
                    && (exitDialog == null || !exitDialog.isShowing())) {
                resumeAd();
            }
        } catch (Exception e) {
            ARMLog.e(TAG, " InnerBrowser onResume err" + e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Exposure tracking stops whenever the activity stops. In this class it is started only by
        // onAdShow.
        exposureTracker.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.release();
        if (interactiveView != null) {
            interactiveView.destroy();
        }
        // 销毁动态创建的WebView
        if (privacyWebView != null) {
            privacyWebView.destroy();
        }

        // The cached creative is deleted off the main thread. With no localFileName, only a log
        // line is written.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(localFileName)) {
                    FileUtils.deleteFile(new File(FileUtils.getInteractiveCacheDir(InteractiveActivity.this),
                            localFileName));
                } else {
                    ARMLog.i(TAG, "delete interactive file fail");
                }
            }
        });

        ARMLog.i(TAG, "广告关闭");
    }

    @Override
    public void onAdSkip() {
        ARMLog.i(TAG, "ad skip");
        // The listener call goes through mainHandler, and an exception it throws is logged rather
        // than rethrown.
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

        /* 上报带奖励的广告被跳过 */
        Map<String, Object> extraParamsMap = new HashMap<String, Object>(4);
        // Skip type 1 and the last scene id fill the placeholders of the close tracking event.
        extraParamsMap.put("{SKIP_EVENT_TYPE}", 1);
        extraParamsMap.put("{SCENE_ID}", sceneId);

        // 回传服务端跳过事件
        adInfo.trackingEvent(SspTracking.EVENT_TRACKING_CLOSE, extraParamsMap);
    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onReward() {
        ARMLog.i(TAG, "send reward");
        // Set before the post, so a close tap right after the reward already skips the dialog.
        rewarded = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onReward();
                    }

                    // The close tip is updated inside the same posted task, so it changes even
                    // when no listener is set.
                    closeTipText.setText("激励已发放");
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad reward listener:" + e.getMessage());
                }
            }
        });

        /* 回传激励广告发放奖励监控 */
        Map<String, Object> extraParamsMap = new HashMap<>(1);
        // Reward tracking goes out as a play event tagged ad_apk_play_reward.
        extraParamsMap.put("{PLAY_EVENT_TYPE}", "ad_apk_play_reward");
        adInfo.trackingEvent(SspTracking.EVENT_TRACKING_PLAY, extraParamsMap);
    }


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

        // Tracking, reporting and starting exposure share one try block. A failure in one skips
        // the later steps and is only logged.
        try {
            Map<String, Object> extraParamsMap = new HashMap<String, Object>(4);
            extraParamsMap.put("{IMP_EVENT_TYPE}",
                    "ad_imp");  /* 曝光 */
            extraParamsMap.put("{AD_REWARD_TRIGGER}", this.rewardTrigger);

            // 回传服务端曝光成功事件
            adInfo.trackingEvent(SspTracking.EVENT_TRACKING_IMP, extraParamsMap);

            EventReporter.report(
                    "EncourageAD",
                    adInfo.getRequestId(),
                    "show_success",
                    0,
                    "",
                    "",
                    0,
                    "",
                    "success",
                    position,
                    0);

            exposureTracker.start();
        } catch (Exception e) {
            ARMLog.e(TAG, "ad show:" + e.getMessage());
        }
    }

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

        // Click tracking and the click report share one try block, so an exception skips the
        // report and is only logged.
        try {
            Map<String, Object> extraParamsMap = new HashMap<String, Object>(2);
            extraParamsMap.put("{CLICK_EVENT_TYPE}", "ad_click");
            /* 点击 */
            adInfo.trackingEvent(SspTracking.EVENT_TRACKING_CLICK, extraParamsMap);

            EventReporter.report(
                    "EncourageAD",
                    adInfo.getRequestId(),
                    "click_ad",
                    0,
                    "",
                    "",
                    0,
                    "",
                    "success",
                    position,
                    0);

        } catch (Exception e) {
            ARMLog.e(TAG, "ad click:" + e.getMessage());
        }
    }

    @Override
    public void onAdClosed() {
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

    @Override
    public void onAdError(final int errorCode, final String msg) {
        ARMLog.i(TAG, "ad error: " + errorCode + ", " + msg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adListener != null) {
                        adListener.onAdError(errorCode, msg);
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad error listener:" + e.getMessage());
                }
            }
        });

        // Any error ends the ad. The listener gets onAdError and then onAdClosed, both posted in
        // that order, and the activity finishes.
        closeAd();
    }

    /**
     * Resume, pause and stop are one-way bridge events with no reply.
     */
    private void resumeAd() {
        if (interactiveView != null) {
            interactiveView.getJsBridge().sendEvent("klevin_resume");
        }
    }

    private void pauseAd() {
        if (interactiveView != null) {
            interactiveView.getJsBridge().sendEvent("klevin_pause");
        }
    }

    private void stopAd() {
        if (interactiveView != null) {
            interactiveView.getJsBridge().sendEvent("klevin_stop");
        }
    }

    /**
     * Picks the opposite of the given state: "1" leads to unmute, and any other value leads to
     * mute.
     */
    private void toggleMute(String muteState) {
        if ("1".equals(muteState)) {
            unmute();
        } else {
            mute();
        }
    }

    /**
     * 静音
     */
    private void mute() {
        if (interactiveView == null) {
            return;
        }

        // Nothing changes until the page replies with code "0". Any other code, or a reply that is
        // not JSON, leaves the icon and muteState as they were.
        interactiveView.getJsBridge().callHandler("klevin_mute", null, new JsCallback() {
            @Override
            public void onResult(Object data) {
                try {
                    JSONObject json = new JSONObject(data.toString());
                    String code = json.optString("code");
                    String msg = json.optString("msg");

                    if ("0".equals(code)) {
                        soundButton.setImageResource(R.mipmap.klevin_mute_on);
                        muteState = "1";
                    } else {
                        ARMLog.e(TAG, "h5 mute failed , code " + code + "---msg:" + msg);
                    }
                } catch (JSONException e) {
                    ARMLog.e(TAG, "mute（）:" + e.toString());
                }
            }
        });
    }

    /**
     * 取消静音
     */
    private void unmute() {
        if (interactiveView == null) {
            return;
        }

        // Mirror of mute: only code "0" switches the icon and muteState to sound on.
        interactiveView.getJsBridge().callHandler("klevin_unmute", null, new JsCallback() {
            @Override
            public void onResult(Object data) {
                try {
                    JSONObject json = new JSONObject(data.toString());
                    String code = json.optString("code");
                    String msg = json.optString("msg");
                    if ("0".equals(code)) {
                        soundButton.setImageResource(R.mipmap.klevin_mute_off);
                        muteState = "0";
                    } else {
                        ARMLog.e(TAG, "h5 unmute failed , code " + code + "---msg:" + msg);
                    }
                } catch (JSONException e) {
                    ARMLog.e(TAG, "unmute()：" + e.toString());
                }
            }
        });
    }

    /**
     * Both compliance links share one WebView, and each call loads its own URL into it.
     */
    private void openPrivacyPolicy() {
        showPrivacyWebPage();
        privacyWebView.loadUrl(adInfo.getPrivacyPolicyUrl());
    }

    private void openPermissionDesc() {
        showPrivacyWebPage();
        privacyWebView.loadUrl(adInfo.getPermissionDescUrl());
    }

    private void showPrivacyWebPage() {
        if (privacyWebView == null) {
            // Built on the first open only. JavaScript is enabled for the policy pages it shows.
            privacyWebView = new WebViewBuilder(this).build();
            privacyWebView.setInitialScale(100);
            privacyWebView.getWebSettings().setJavaScriptEnabled(true);
        }

        interactiveContainer.setVisibility(View.GONE);
        privacyContainer.setVisibility(View.VISIBLE);
        // Clearing the container first keeps repeated opens from adding the same WebView to it
        // twice.
        privacyContainer.removeAllViews();
        privacyContainer.addView(privacyWebView.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Exposure stops while the ad page is hidden behind the privacy page, and the page is
        // paused so it does not run unseen.
        exposureTracker.stop();

        pauseAd();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // If the privacy page is showing, the interactive view comes back and the page is resumed.
        if (privacyContainer.getVisibility() == View.VISIBLE) {
            interactiveContainer.setVisibility(View.VISIBLE);
            privacyContainer.setVisibility(View.GONE);
            resumeAd();
        }
    }

    /**
     * Of these callbacks, only onPageFinished does anything: it removes the waiting overlay.
     */
    private ClientCallback clientCallback = new ClientCallback() {
        @Override
        public void onReceivedTitle(String title) {
        }

        @Override
        public void onPageStarted(String url, Bitmap bitmap) {
        }

        @Override
        public void onPageFinished(String url) {
            waitingLayout.setVisibility(View.GONE);
        }

        @Override
        public boolean onShowFileChooser(ValueCallback<Uri[]> valueCallback, Intent intent) {
            // Returning false declines file chooser requests from the page.
            return false;
        }

        @Override
        public void onOpenFileChooser(ValueCallback<Uri> valueCallback, Intent intent) {

        }

        @Override
        public void onProgressChanged(int newProgress) {
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onOverrideUrl() {
        }

        @Override
        public void onUrlLoading(String url) {
        }
    };
}
