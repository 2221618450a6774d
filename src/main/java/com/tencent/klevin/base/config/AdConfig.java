/*
 * Keeps the server's latest settings in one shared instance, replaced whole by update(). Every
 * getter goes through get(), which looks a key up under templates by the template id first, then
 * at the top level, then falls back to the getter's default. Getters that take no template pass 0,
 * so a templates entry keyed "0" applies to them too.
 */
package com.tencent.klevin.base.config;

import org.json.JSONObject;

/**
 * The settings the ad server gives at init, as JSON numbers. A setting that steers one template
 * may be given for it under "templates", e.g. {"skip_delay": 5, "templates": {"101": {"skip_delay": 10}}};
 * otherwise the top-level value, else the default, applies.
 */
public class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();
    /**
     * Volatile so a replacement made on one thread is seen by getters on others; empty until the
     * first update, so every getter starts at its default.
     */
    private volatile JSONObject settings = new JSONObject();

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces rather than merges: a key missing from the new settings falls back to its default.
     */
    public void update(JSONObject settings) {
        this.settings = settings;
    }

    private long get(long template, String key, long defaultValue) {
        JSONObject templates = settings.optJSONObject("templates");
        JSONObject own = templates != null ? templates.optJSONObject(String.valueOf(template)) : null;
        // With the example above, template 101 gives 10 for skip_delay, template 102 gives 5, and
        // with neither value present the default 5 applies.
        if (own != null && own.has(key)) {
            // A template value that is not a number yields the default, not the top-level value.
            return own.optLong(key, defaultValue);
        }
        return settings.optLong(key, defaultValue);
    }

    public boolean isWebpEnabled() {
        // Only exactly 1 counts as enabled; 2 or -1 does not.
        return get(0, "webp_enabled", 0) == 1;
    }

    /**
     * Seconds before the first retry of a failed tracking request; 0 means no retry.
     */
    public int getReportInterval() {
        return (int) get(0, "report_interval", 5);
    }

    /**
     * Seconds after loading during which an ad's tracking is still sent.
     */
    public long getExpireSeconds() {
        return get(0, "expire_seconds", 1800);
    }

    public boolean isAutoDownloadEnabled(long template) {
        return get(template, "auto_download", 0) == 1;
    }

    public boolean isConfirmEnabled() {
        return get(0, "confirm_enabled", 1) == 1;
    }

    public boolean isConfirmTemplate(long template) {
        return get(template, "confirm", 1) == 1;
    }

    /**
     * 2: the whole reward screen is the ad's click target; otherwise its buttons only.
     */
    public int getClickType(long template) {
        return (int) get(template, "click_type", 1);
    }

    /**
     * 1: a tap on the end card's body counts as a click; otherwise its button only.
     */
    public int getEndcardClickType(long template) {
        return (int) get(template, "endcard_click_type", 1);
    }

    /**
     * 0: only the bottom card's download button reacts; otherwise the whole card.
     */
    public int getBottomCardClickType(long template) {
        return (int) get(template, "bottom_card_click_type", 0);
    }

    /**
     * Seconds of video before the reward screen may be closed.
     */
    public int getSkipDelay(long template) {
        return (int) get(template, "skip_delay", 5);
    }

    public boolean isSkippable(long template) {
        return get(template, "skippable", 1) == 1;
    }

    public boolean isWebEndcardEnabled() {
        return get(0, "web_endcard_enabled", 0) == 1;
    }
}
