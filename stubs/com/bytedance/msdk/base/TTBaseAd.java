// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.msdk.api.TTAdConstant;
import com.bytedance.msdk.api.TTNativeAdListener;
import com.bytedance.msdk.api.TTVideoListener;
import com.bytedance.msdk.api.v2.GMDislikeCallback;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMViewBinder;

import java.util.List;
import java.util.Map;

/**
 * One loaded ad as the host holds it. The host sets the listeners before it shows the ad. Its other
 * members are private or named apart from the adapters' own, which the adapters' inner ad classes
 * reach unqualified.
 */
public abstract class TTBaseAd {
    /** the host's listener for this ad's events, one of the listener interfaces of its format */
    public Object mTTAdatperCallback;
    public TTNativeAdListener mTTNativeAdListener;
    public TTVideoListener mTTVideoListener;

    private boolean expressAd;
    private String title;
    private String adDescription;
    private String iconUrl;
    private String actionText;
    private String source;
    private int imageMode;
    private int interactionType;

    public abstract boolean hasDestroyed();

    public boolean isReady() {
        return !hasDestroyed();
    }

    public boolean adnHasAdVideoCachedApi() {
        return false;
    }

    public void showAd(Activity activity, Map<TTAdConstant.GroMoreExtraKey, Object> extra) {
    }

    public void showSplashAd(ViewGroup container) {
    }

    public View getAdView() {
        return null;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, GMViewBinder viewBinder) {
    }

    public void setDislikeCallback(Activity activity, GMDislikeCallback dislikeCallback) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void setExpressAd(boolean expressAd) {
        this.expressAd = expressAd;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setImageMode(int imageMode) {
        this.imageMode = imageMode;
    }

    public int getImageMode() {
        return imageMode;
    }

    public void setInteractionType(int interactionType) {
        this.interactionType = interactionType;
    }
}
