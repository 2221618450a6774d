package com.tencent.klevin.ads.nativ.view;

/**
 * 视频播放接口
 * interface for media player
 */
public interface VideoPlayer {

    /**
     * 播放 / 继续
     */
    void play();

    /**
     * 暂停
     */
    void pause();

    /**
     * 静音
     */
    void mute();

    /**
     * 取消静音
     */
    void unmute();

    /**
     * True while playback runs; the controller picks the pause or resume icon from it.
     */
    boolean isPlaying();

    /**
     * 是否静音
     *
     * @return 静音
     */
    boolean isMuted();

    /**
     * 播放状态回调
     */
    interface PlayerCallback {

        /**
         * Callbacks for player state changes; the error reports MediaPlayer's what and extra.
         */
        void onPrepared();

        void onStart();

        void onPause();

        void onResume();

        void onStop();

        void onCompletion();

        void onError(int what, int extra);
    }
}
