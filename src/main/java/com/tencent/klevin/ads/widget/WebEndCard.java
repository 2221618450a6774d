/*
 * Renders an end card as HTML in a web ad view placed in the given container. bindAdInfo creates
 * the web view, then asks the template loader for the ad's template; the served template is used
 * on success and a built-in asset page on failure. Either is filled with the card's HTML-escaped
 * values and loaded on the main thread with a 3000 ms render timeout. Web view callbacks map
 * readiness to onLoaded, load failure and render timeout to onLoadFailed, click type 0 to
 * onDownloadClick and any other type to onCardClick, each also reported as an event. destroy
 * removes and destroys the web view, after which a late template is ignored.
 */
package com.tencent.klevin.ads.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.bean.AdICardInfo;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.loader.EndCardTemplateLoader;
import com.tencent.klevin.ads.stat.RenderStat;
import com.tencent.klevin.ads.template.TemplateUtils;
import com.tencent.klevin.ads.widget.listener.RenderTimeoutListener;
import com.tencent.klevin.ads.widget.web.WebAdView;
import com.tencent.klevin.ads.widget.web.DefaultWebAdView;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

public class WebEndCard implements WebAdView.WebAdListener, EndCard {

    private Context context;
    private WebAdView webView;
    private ViewGroup container;
    private AdInfo adInfo;
    private long posId;
    private EndCardListener listener;
    private Sspservice.Position position;

    public WebEndCard(Context context, ViewGroup container, long posId, Sspservice.Position position) {
        this.context = context;
        this.container = container;
        this.posId = posId;
        this.position = position;
    }

    /**
     * The web view is created before the template is requested so that showWebPage finds it when a
     * template callback runs.
     */
    public void bindAdInfo(AdInfo info) {
        adInfo = info;
        loadWebView(posId);
        loadEndCard();
    }

    private void loadWebView(long posId) {
        // create webView
        AdSize adSize = new AdSize(-1.0f, -1.0f);
        DefaultWebAdView webAdView = new DefaultWebAdView(context, container, adInfo, adSize, "");
        // Both the view's background color and any background drawable are made fully transparent,
        // so whatever lies behind the container shows around the HTML page.
        if (webAdView.getView() != null) {
            webAdView.getView().setBackgroundColor(Color.TRANSPARENT);
            Drawable background = webAdView.getView().getBackground();
            if (background != null) {
                background.setAlpha(0);
            }
        }
        webAdView.setCloseable(false);
        webView = webAdView;
        webView.setListener(this);
    }

    private void loadEndCard() {
        // load url
        EndCardTemplateLoader.getInstance().loadTemplate(adInfo, new EndCardTemplateLoader.TemplateCallback() {

            @Override
            public void onFailed() {
                ARMLog.i("KLEVINSDK_rewardAD", "failed to get online endcard web template, use built in endcard template");
                // 获取模板失败再用内置的模板
                String builtInTemplate = FileUtils.readAssetUtf8(context.getApplicationContext(), "klevin/endcard/index.html");
                final String data = fillTemplate(builtInTemplate);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showWebPage(data);
                    }
                });
            }

            @Override
            public void onSuccess(String template) {
                // 使用服务器返回的模板
                final String data = fillTemplate(template);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showWebPage(data);
                    }
                });
            }
        });
    }

    /**
     * An empty or null template gives an empty page, and so does any exception. Card values are
     * HTML-escaped before substitution, e.g. "<b>" becomes "&lt;b&gt;"; a null field stays null.
     */
    private String fillTemplate(String template) {
        if (TextUtils.isEmpty(template)) {
            return "";
        }

        Map<String, String> replaceTargets = new HashMap<>();
        String data = "";
        try {
            AdICardInfo iCardInfo = adInfo.getICardInfo();
            // Without card info no placeholders are set, and the template goes through
            // replacePlaceholders with an empty map.
            if (iCardInfo != null) {
                replaceTargets.put("{TITLE}", htmlEncode(iCardInfo.getTitle()));
                replaceTargets.put("{DESCRIPTION}", htmlEncode(iCardInfo.getDesc()));
                replaceTargets.put("{BTN_LABEL}", htmlEncode(iCardInfo.getBtnLabel()));
                replaceTargets.put("{IMAGE_URL}", htmlEncode(iCardInfo.getIconUrl()));

            }

            data = TemplateUtils.replacePlaceholders(template, replaceTargets);
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_rewardAD", "init web data failed, message: " + e.getMessage(), e);
            e.printStackTrace();
        }
        return data;
    }

    private static String htmlEncode(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    private void showWebPage(String data) {
        // The card may be destroyed before the template arrives.
        if (webView == null) {
            return;
        }
        // The timeout and its listener are set before loadData and show; a timeout reports failure
        // the same way as onAdLoadFailed but carries the measured duration.
        webView.setRenderTimeout(3000L);
        webView.setRenderTimeoutListener(new RenderTimeoutListener() {
            @Override
            public void onTimeout(long startTime, long endTime, long duration, int errorCode, String errorMessage) {
                onRenderTimeout(startTime, endTime, duration, errorCode, errorMessage);
            }
        });
        // load data
        webView.loadData(data);

        // show webview
        webView.show();

        // The start event carries zero duration; the later success or failure event uses the same
        // request ID and template URL so the two can be matched.
        EventReporter.report("EncourageAD", adInfo.getRequestId(), "load_url_web", 0, "", "", 0,
                adInfo.getEndcardTemplateUrl(), "start", position, 0);
    }

    @Override
    public void setListener(EndCardListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // Visibility acts on the whole container; hide uses INVISIBLE, which keeps the container's
        // layout space, unlike GONE.
        if (container != null) {
            container.setVisibility(View.VISIBLE);
            container.bringToFront();
        }
    }

    @Override
    public void hide() {
        if (container != null) {
            container.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isShowing() {
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    @Override
    public void destroy() {
        // The view is detached from the container before being destroyed, and webView is then
        // nulled so a template arriving later finds nothing to load into.
        if (container != null && webView != null) {
            View view = webView.getView();
            if (view != null) {
                container.removeView(view);
            }
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /***
     * webView 广告渲染成功
     */
    @Override
    public void onAdReady() {
        ARMLog.d("KLEVINSDK_rewardAD", "onAdReady");
        // The load duration from the ad's render stat is cut to int for the event, while the other
        // durations are only logged.
        RenderStat stat = adInfo.getAdStat().getRenderStat();
        int loadDuration = (int) stat.getLoadDuration();
        EventReporter.report("EncourageAD", adInfo.getRequestId(), "ad_success_web", 0, "", "", 0,
                adInfo.getEndcardTemplateUrl(), "success", position, loadDuration);

        ARMLog.d("KLEVINSDK_rewardAD", "create webview duration: " + stat.getCreateWebViewDuration() + ", render duration: " + stat.getRenderDuration()
                + ", total render duration: " + stat.getTotalRenderDuration());
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    /***
     * webView 广告渲染失败
     */
    @Override
    public void onAdLoadFailed(int error, String message) {
        ARMLog.d("KLEVINSDK_rewardAD", "onAdLoadFailed error: " + error + ", message: " + message);
        EventReporter.report("EncourageAD", adInfo.getRequestId(), "ad_fail_web", error, message, "", 0,
                adInfo.getEndcardTemplateUrl(), "error", position, 0);
        if (listener != null) {
            listener.onLoadFailed(this, error, message);
        }
    }

    /**
     * The event carries the duration measured by the web view, while this log line always names
     * the 3000 ms limit set in showWebPage.
     */
    private void onRenderTimeout(long startTime, long endTime, long duration, int errorCode, String errorMessage) {
        ARMLog.e("KLEVINSDK_rewardAD", "webview render timeout, delay: 3000");
        EventReporter.report("EncourageAD", adInfo.getRequestId(), "ad_fail_web", errorCode, errorMessage, "", 0,
                adInfo.getEndcardTemplateUrl(), "error", position, (int) duration);
        if (listener != null) {
            listener.onLoadFailed(this, errorCode, errorMessage);
        }
    }


    /**
     * Impressions and close clicks from the page are only logged; no listener method is called for
     * them.
     */
    @Override
    public void onAdImpression() {
        ARMLog.d("KLEVINSDK_rewardAD", "onAdImpression");
    }

    @Override
    public void onClickAd(int type) {
        ARMLog.d("KLEVINSDK_rewardAD", "onClickAd: " + type);
        // Type 0 counts as a download click and every other value, negatives included, as a card
        // click; e.g. onClickAd(2) calls onCardClick.
        switch (type) {
            case 0:
                if (listener != null) {
                    listener.onDownloadClick();
                }
                break;
            default:
                if (listener != null) {
                    listener.onCardClick();
                }
                break;
        }
    }

    @Override
    public void onClickClose() {
        ARMLog.d("KLEVINSDK_rewardAD", "onClickClose");
    }

}
