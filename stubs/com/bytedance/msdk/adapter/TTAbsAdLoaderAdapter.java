// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.adapter;

import android.content.Context;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdErrorUtil;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.base.TTBaseAd;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of every loader adapter. The host sets the public fields before loadAd; the notify calls
 * reach the host's mLoadListener.
 */
public abstract class TTAbsAdLoaderAdapter {

    /** The host's answer channel for load results. */
    public interface AdapterLoadListener {
        void onAdLoaded(List<TTBaseAd> ads);

        void onAdFailed(AdError error);

        void onAdVideoCache(TTBaseAd ad, AdError error);
    }

    public AdapterLoadListener mLoadListener;
    public AdSlot mAdSlot;
    /** the network's own slot (placement) id */
    public String mAdSlotId;
    /** the host's mediation slot id */
    public String mAdapterRit;
    /** the bid's ad markup; empty when the slot is not bid */
    public String mAdm;

    public abstract String getAdNetWorkName();

    public abstract String getSdkVersion();

    public void loadAd(Context context, Map<String, Object> localExtra) {
    }

    public abstract void destroy();

    public String getAdSlotId() {
        return mAdSlotId;
    }

    public String getAdapterRit() {
        return mAdapterRit;
    }

    public String getAdm() {
        return mAdm;
    }

    public void notifyAdLoaded(TTBaseAd ad) {
        notifyAdLoaded(Collections.singletonList(ad));
    }

    public void notifyAdLoaded(List<TTBaseAd> ads) {
        mLoadListener.onAdLoaded(ads);
    }

    public void notifyAdFailed(AdError error) {
        mLoadListener.onAdFailed(error);
    }

    public void notifyAdVideoCache(TTBaseAd ad, AdError error) {
        mLoadListener.onAdVideoCache(ad, error);
    }

    protected void notifyLoadFailBecauseGMAdSlotIsNull() {
        notifyAdFailed(AdErrorUtil.obtainAdError(30002, "GMAdSlot is null"));
    }
}
