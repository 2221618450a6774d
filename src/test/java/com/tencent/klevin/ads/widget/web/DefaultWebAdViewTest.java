/*
 * Tests DefaultWebAdView in its end-card setup. A listener and a render-timeout listener record
 * into heard, the HTML is loaded and shown inside a FrameLayout, and WebAdPage.call stands in for
 * the page script calling back into the view. Separately, it checks that
 * TemplateUtils.replacePlaceholders handles repeated keys and null values.
 */
package com.tencent.klevin.ads.widget.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.klevin.WebAdPage;
import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.stat.RenderStat;
import com.tencent.klevin.ads.template.TemplateUtils;
import com.tencent.klevin.ads.widget.listener.RenderTimeoutListener;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DefaultWebAdViewTest {
    private final List<String> heard = new ArrayList<>();


    /** the end card's form: WebAdListener, loadData + show, not closeable */
    @Test
    public void endCardFormHearsRenderAndClicksButNoCloseAndMarksTheRenderStat() throws Exception {
        AdInfo adInfo = new AdInfo("r1", 1, new Sspservice.Ad());
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        // Once show runs, the view places its WebView as the container's first child, which the
        // test reads back below.
        DefaultWebAdView view = new DefaultWebAdView(RuntimeEnvironment.getApplication(), container, adInfo, new AdSize(-1, -1), "");
        view.setCloseable(false);
        view.setListener(new WebAdView.WebAdListener() {
            @Override public void onAdReady() { heard.add("ready"); }
            @Override public void onAdLoadFailed(int error, String message) { heard.add("failed"); }
            @Override public void onAdImpression() { heard.add("impression"); }
            @Override public void onClickAd(int type) { heard.add("click " + type); }
            @Override public void onClickClose() { heard.add("close"); }
        });
        // The 5 s idle below passes this 3000 ms limit. The timeout listener must still stay
        // silent, because onRender arrived first.
        view.setRenderTimeout(3000);
        view.setRenderTimeoutListener(new RenderTimeoutListener() {
            @Override
            public void onTimeout(long startTime, long endTime, long duration, int errorCode, String errorMessage) {
                heard.add("timeout");
            }
        });
        view.loadData("<p>card</p>");
        view.show();
        WebView web = (WebView) container.getChildAt(0);
        assertEquals("<p>card</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        WebAdPage.call(web, "onRender");
        WebAdPage.call(web, "onClick", 0);
        // The view was set not closeable, so this call must not produce a "close" entry.
        WebAdPage.call(web, "onClose");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("no close, no timeout once rendered", "[ready, impression, click 0]", heard.toString());
        RenderStat stat = adInfo.getAdStat().getRenderStat();
        // The render flow fills these fields: a positive start time, non-negative durations, and a
        // total that is at least the render part.
        assertTrue(stat.getStartTime() > 0 && stat.getLoadDuration() >= 0 && stat.getRenderDuration() >= 0
                && stat.getTotalRenderDuration() >= stat.getRenderDuration());
    }

    @Test
    public void placeholdersAreAllReplacedAndANullValueIsEmpty() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("{TITLE}", "Game");
        values.put("{DESCRIPTION}", null);
        // Every occurrence is replaced, not only the first, and a null value becomes empty text:
        // "{TITLE}|{TITLE}|{DESCRIPTION}" gives "Game|Game|".
        assertEquals("Game|Game|", TemplateUtils.replacePlaceholders("{TITLE}|{TITLE}|{DESCRIPTION}", values));
    }
}
