/*
 * Maps a template number to its ad kind, and an ad kind to its report label.
 */
package com.tencent.klevin.ads.type;

/**
 * An ad's kind follows from its template code: 1xx reward video, 2xx interstitial, 3xx playable
 * reward (301 landscape, 302 portrait), 4xx splash; any other code is a native template.
 */
public class AdTypeMapper {

    public static int getTemplateCode(long template) {
        // The cast keeps only the low 32 bits of the long.
        return (int) template;
    }

    public static AdType toAdType(long template) {
        // Integer division picks the hundreds digit: 302 gives 3, REWARD_AD; 405 gives 4,
        // SPLASH_AD; 501 and 99 fall through to NATIVE_AD.
        switch (getTemplateCode(template) / 100) {
            case 1:
            case 3:
                return AdType.REWARD_AD;
            case 2:
                return AdType.INTERSTITIAL_AD;
            case 4:
                return AdType.SPLASH_AD;
            default:
                return AdType.NATIVE_AD;
        }
    }

    /**
     * The ad type's name in event reports.
     */
    public static String toName(AdType type) {
        return type.reportName;
    }
}
