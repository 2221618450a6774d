/*
 * Contract for a video controller overlay bound to the VideoPlayer it drives.
 */
package com.tencent.klevin.ads.nativ.view;

public interface VideoController {
    void show();

    void hide();

    void updateMuteIcon();

    boolean isShown();

    void setMediaPlayer(VideoPlayer player);
}
