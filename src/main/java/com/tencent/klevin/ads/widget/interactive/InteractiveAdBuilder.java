/*
 * Collects the context and a bridge flag; build creates an X5 or system web view through
 * WebViewBuilder and wraps it in an InteractiveAdView.
 */
package com.tencent.klevin.ads.widget.interactive;

import android.content.Context;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.browser.WebViewBuilder;

/**
 * Builds the web view a playable ad's page runs in.
 */
public class InteractiveAdBuilder {
    private final Context context;
    /**
     * False unless setJsBridgeEnabled is called, so by default build gives a view without a
     * bridge.
     */
    private boolean jsBridgeEnabled;

    /**
     * The page comes from the ad's cached creative; the view itself needs nothing of the ad.
     */
    public InteractiveAdBuilder(Context context, AdInfo adInfo) {
        this.context = context;
    }

    /**
     * With the bridge the page can call the library's handlers and hear its events.
     */
    public InteractiveAdBuilder setJsBridgeEnabled(boolean enabled) {
        this.jsBridgeEnabled = enabled;
        return this;
    }

    public InteractiveAdView build() {
        return new InteractiveAdView(new WebViewBuilder(context).build(), jsBridgeEnabled);
    }
}
