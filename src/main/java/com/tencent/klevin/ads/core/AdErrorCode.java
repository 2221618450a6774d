/*
 * Lists the library's error codes, each with a fixed number and message: 1xxx for initialisation,
 * 2xxx for loading and caching, 3xxx for showing a creative.
 */
package com.tencent.klevin.ads.core;

/**
 * The library's error codes, given to load and show listeners.
 */
public enum AdErrorCode {
    SDK_NOT_INIT(1000, "sdk not initialized"),
    INIT_ERROR(1001, "sdk init failed"),
    NETWORK_ERROR(2000, "network error"),
    SERVER_ERROR(2001, "ad server error"),
    NO_AD(2002, "no ad"),
    AD_DATA_ERROR(2003, "ad data error"),
    AD_CACHE_ERROR(2004, "ad creative cache failed"),
    AD_IMG_SHOW_ERROR(3001, "ad image show error"),
    AD_VIDEO_PLAY_ERROR(3002, "ad video play error"),
    AD_WEB_RENDER_TIMEOUT(3003, "web ad render timeout");

    /**
     * The number that listeners receive; AdLoader passes it together with a text built from
     * message.
     */
    public final int code;
    public final String message;

    AdErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
