/*
 * Fetches an ad's end-card template through WebTemplateManager.fetch, using the end-card URL
 * instead of the web template URL, and relays the result unchanged to its own callback.
 */
package com.tencent.klevin.ads.loader;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.template.WebTemplateManager;

/**
 * Fetches an ad's online end-card template, as WebTemplateManager does the web template.
 */
public class EndCardTemplateLoader {
    private static final EndCardTemplateLoader INSTANCE = new EndCardTemplateLoader();

    public static EndCardTemplateLoader getInstance() {
        return INSTANCE;
    }

    public void loadTemplate(AdInfo adInfo, final TemplateCallback callback) {
        // Results keep fetch's threading: they come at once for an empty URL and otherwise on the
        // HTTP worker thread.
        WebTemplateManager.getInstance().fetch(adInfo.getEndcardTemplateUrl(), new WebTemplateManager.Callback() {
            @Override
            public void onSuccess(String template) {
                callback.onSuccess(template);
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }

    public interface TemplateCallback {
        void onFailed();

        void onSuccess(String template);
    }
}
