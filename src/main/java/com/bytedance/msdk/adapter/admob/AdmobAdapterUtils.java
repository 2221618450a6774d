/*
 * Carries the mediation slot's video setting over to AdMob's VideoOptions; only the mute flag is
 * copied.
 */
package com.bytedance.msdk.adapter.admob;

import com.bytedance.msdk.api.TTVideoOption;
import com.google.android.gms.ads.VideoOptions;

/**
 * AdMob settings taken from the mediation slot.
 */
public class AdmobAdapterUtils {

    /**
     * AdMob's video option from the mediation one: the video starts muted when the slot asks for
     * it. A given builder is filled, otherwise a new one; without an option AdMob's default stays.
     */
    public static VideoOptions setAdmobVideoOption(TTVideoOption videoOption, VideoOptions.Builder builder) {
        if (builder == null) {
            builder = new VideoOptions.Builder();
        }
        if (videoOption != null) {
            builder.setStartMuted(videoOption.isMuted());
        }
        // build() runs in every case, so a null option yields either the fresh builder's defaults
        // or whatever a passed builder already held.
        return builder.build();
    }
}
