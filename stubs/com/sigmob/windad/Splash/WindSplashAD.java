// Stand-in of the Sigmob ad SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.sigmob.windad.Splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;

/** A splash: shown in the caller's container, it closes when the viewer clicks it. */
public class WindSplashAD {
    private final Activity activity;
    private final String placementId;
    private final WindSplashADListener listener;
    private boolean ready;

    public WindSplashAD(Activity activity, WindSplashAdRequest request, WindSplashADListener listener) {
        this.activity = activity;
        this.placementId = request.getPlacementId();
        this.listener = listener;
    }

    public void loadAdOnly() {
        // This is decided at once from WindAds.ADS, while the real SDK loads over the network.
        ready = WindAds.ADS.contains(placementId);
        if (ready) {
            listener.onSplashAdSuccessLoad();
        } else {
            listener.onSplashAdFailToLoad(WindAdError.noAd(placementId), placementId);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(final ViewGroup container) {
        ready = false;
        // This stub shows the placement id as text, while the real SDK shows the ad's creative.
        final TextView splash = new TextView(activity);
        splash.setText(placementId);
        splash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSplashAdClicked();
                container.removeView(splash);
                listener.onSplashClosed();
            }
        });
        container.addView(splash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listener.onSplashAdSuccessPresent();
    }
}
