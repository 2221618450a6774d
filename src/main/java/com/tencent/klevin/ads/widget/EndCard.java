/*
 * Contract for an end card: show, hide, destroy, and a listener told about load results and
 * download or card clicks.
 */
package com.tencent.klevin.ads.widget;

public interface EndCard {
    void show();

    void hide();

    void destroy();

    boolean isShowing();

    void setListener(EndCardListener listener);

    interface EndCardListener {
        void onLoaded(EndCard endCard);

        void onLoadFailed(EndCard endCard, int errorCode, String errorMsg);

        void onDownloadClick();

        void onCardClick();
    }
}
