/*
 * Shows an interstitial ad as an HTML page inside a web view. onCreate locks the screen to
 * portrait (except on API 26), sets up the layout and web ad view, then fetches a template.
 * Whichever template arrives, online or bundled, gets the creative URL filled in and is loaded on
 * the main thread with a 3000 ms render timeout. The web view then reports back through the
 * listener methods: render success counts as the ad show, a load failure or timeout reports an
 * error and finishes with a fade, a click starts the download, and a close finishes. adInfo and
 * position are inherited from the base class.
 */
package com.tencent.klevin.ads.view;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.klevin.R;
import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.stat.RenderStat;
import com.tencent.klevin.ads.template.TemplateUtils;
import com.tencent.klevin.ads.template.WebTemplateManager;
import com.tencent.klevin.ads.widget.listener.RenderTimeoutListener;
import com.tencent.klevin.ads.widget.web.DefaultWebAdView;
import com.tencent.klevin.ads.widget.web.WebAdView;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.ThreadUtils;
import com.tencent.klevin.utils.ClickUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class InterstitialWebAdActivity extends BaseInterstitialAdActivity implements WebAdView.Listener {

    private FrameLayout webContainer;
    private WebAdView webAdView;
    private ImageView closeButton;
    /**
     * Created in onCreate before the early return, so it is set once onCreate has run;
     * onConfigurationChanged still null-checks it.
     */
    private LayoutController layoutController;

    @Override
    protected String getListenerKey() {
        return "InterstitialWebAdActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait request is skipped only on API 26 (O); every other version gets it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    //强制竖屏
        }
        allowBack = true;
        //配置布局控制器
        layoutController = new LayoutHelper();
        // LayoutHelper is always enabled, so in practice only a missing adInfo stops setup. In
        // that case webAdView stays null, so loadHtml and onDestroy do nothing.
        if (adInfo == null || !layoutController.isEnabled()) {
            return;
        }
        setContentView(R.layout.klevin_activity_ad_web_interstitial);
        // Order matters: centerWebView reads webContainer, so initViews must run first.
        // initWebAdView must run before loadTemplate so the callback finds a view to load into.
        initViews();
        layoutController.centerWebView();
        initWebAdView();
        layoutController.onRelease();
        loadTemplate();
    }

    private void finishWithFade() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initViews() {
        webContainer = findViewById(R.id.klevin_web_container);
        closeButton = findViewById(R.id.klevin_iv_close);
        if (closeButton != null) {
            // Stays hidden unless the render times out.
            closeButton.setVisibility(View.GONE);
        }
    }

    private void initWebAdView() {
        AdSize adSize = new AdSize(-1.0F, -1.0F);
        webAdView = new DefaultWebAdView(this, webContainer, adInfo, adSize, "");
        // Auto-load is off so nothing loads until loadHtml has supplied the filled-in HTML and
        // called load.
        webAdView.setAutoLoadTemplate(false);
        webAdView.setListener(this);
        layoutController.makeWebViewTransparent();
    }

    private void loadTemplate() {
        // Both callbacks post loadHtml to the main thread, because WebView calls must run there.
        WebTemplateManager.getInstance().fetchTemplate(adInfo, new WebTemplateManager.Callback() {
            @Override
            public void onSuccess(String template) {
                final String html = buildHtml(template);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loadHtml(html);
                    }
                });
            }

            @Override
            public void onFailed() {
                ARMLog.i("KLEVINSDK_interstitialAd", "failed to get online web template, use built in interstitial web template");
                // The fallback template is bundled in the app's assets and goes through the same
                // placeholder replacement as an online one.
                String builtInTemplate = FileUtils.readAssetUtf8(getApplicationContext(), "klevin/interstitial/index.html");
                final String html = buildHtml(builtInTemplate);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loadHtml(html);
                    }
                });
            }
        });
    }

    private String buildHtml(String template) {
        // LinkedHashMap keeps the order in which placeholders are added; currently only one is
        // set.
        Map<String, String> replaceMap = new LinkedHashMap<>();
        replaceMap.put("{IMAGE_URL}", adInfo.getCreativeUrl());
        return TemplateUtils.replacePlaceholders(template, replaceMap);
    }

    private void loadHtml(String html) {
        // The screen may be gone before the template arrives.
        if (webAdView == null) {
            return;
        }
        // 3000 ms matches the delay printed in onRenderTimeout's log.
        webAdView.setRenderTimeout(3000L);
        webAdView.setRenderTimeoutListener(new RenderTimeoutListener() {
            @Override
            public void onTimeout(long startLoadTime, long totalRenderDuration, long firstRenderDuration, final int errCode, final String errMsg) {
                onRenderTimeout(startLoadTime, totalRenderDuration, firstRenderDuration, errCode, errMsg);
            }
        });
        webAdView.setHtml(html);
        webAdView.load();
        // Reports the start event with error code 0 and duration 0, once loading has begun.
        EventReporter.report("InterstitialAD", adInfo.getRequestId(), "load_url_web", 0, "", "", 0, adInfo.getWebTemplateUrl(), "start", position, 0);
    }

    private void onRenderTimeout(long startLoadTime, long totalRenderDuration, long firstRenderDuration,final int errCode, final String errMsg) {
        ARMLog.e("KLEVINSDK_interstitialAd", "webview render timeout, delay: 3000");
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
        // The first-render time is cast to int for the report's duration field.
        final int duration = (int) firstRenderDuration;
        // This finishes the activity, so the close button made visible just above shows only
        // briefly.
        handleAdError(errCode, errMsg);
        EventReporter.report("InterstitialAD", adInfo.getRequestId(), "ad_fail_web", errCode, errMsg, "", 0, adInfo.getWebTemplateUrl(), "error", position, duration);
    }

    /**
     * Shared by the timeout and load-failure paths: notify the base class first, then close with a
     * fade.
     */
    private void handleAdError(int errCode, String errMsg) {
        onAdError(errCode, errMsg);
        finishWithFade();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webAdView != null) {
            webAdView.destroy();
            // Nulling it makes any late template callback skip loading.
            webAdView = null;
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void reportRenderSuccess() {
        super.onAdShow();
        RenderStat renderStat = adInfo.getAdStat().getRenderStat();
        // Render time in ms as success time minus start time, e.g. start 1000 and success 1450
        // give 450.
        int time = (int) (renderStat.getRenderSuccessTime() - renderStat.getStartTime());
        EventReporter.report("InterstitialAD", adInfo.getRequestId(), "ad_success_web", 0, "", "", 0, adInfo.getWebTemplateUrl(), "success", position, time);
        ARMLog.d("KLEVINSDK_interstitialAd",
                "create webview duration: " + renderStat.getCreateWebViewDuration() +
                ", render duration: " + renderStat.getRenderDuration() +
                ", total render duration: " + renderStat.getTotalRenderDuration());
    }

    @Override
    public void onWebLoadFailed(int errorCode, String errMsg) {
        ARMLog.e("KLEVINSDK_interstitialAd", "onAdLoadFailed error: " + errorCode + ", msg: " + errMsg);
        EventReporter.report("InterstitialAD", adInfo.getRequestId(), "ad_fail_web", errorCode, errMsg, "", 0, adInfo.getWebTemplateUrl(), "error", position, 0);
        handleAdError(errorCode, errMsg);
    }

    @Override
    public void onClicked(int id) {
        // Ignores taps that come too quickly after the previous one, so a double tap does not
        // report two clicks or start two downloads.
        if (ClickUtils.isFastClick()) {
            return;
        }
        super.onAdClick();
        AdDownloadHelper.download(this, adInfo.getDownloadUrl(), adInfo);
    }

    @Override
    public void onClosed() {
        super.onAdClosed();
        finishWithFade();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (layoutController != null) {
            layoutController.onConfigChanged(newConfig);
        }
    }

    /**
     * Hooks around view setup, in this order: isEnabled gates setup, centerWebView runs after
     * initViews, makeWebViewTransparent runs inside initWebAdView, and onRelease runs before the
     * template loads.
     */
    private interface LayoutController {

        void onConfigChanged(Configuration newConfig);

        boolean isEnabled();

        void centerWebView();

        void makeWebViewTransparent();

        void onRelease();
    }

    /**
     * Always enabled; config changes and release are no-ops.
     */
    private class LayoutHelper implements LayoutController {

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onConfigChanged(Configuration newConfig) {
        }

        @Override
        public void centerWebView() {
            // The cast requires the container's parent to be a RelativeLayout; otherwise it throws
            // ClassCastException.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webContainer.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Margins and padding are cleared so centring is not offset.
            layoutParams.setMargins(0, 0, 0, 0);
            webContainer.setPadding(0, 0, 0, 0);
            webContainer.setLayoutParams(layoutParams);
        }

        @Override
        public void makeWebViewTransparent() {
            // Returns quietly if the web ad view or its WebView was not created.
            if (webAdView == null || webAdView.getWebView() == null) {
                return;
            }
            webAdView.getWebView().setBackgroundColor(Color.TRANSPARENT);
            // Also sets the background drawable's alpha to zero so no layer stays visible behind
            // the page.
            Drawable background = webAdView.getWebView().getBackground();
            if (background != null) {
                background.setAlpha(0);
            }
        }

        @Override
        public void onRelease() {
        }
    }
}
