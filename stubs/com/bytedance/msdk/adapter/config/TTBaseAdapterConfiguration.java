// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.adapter.config;

import android.content.Context;

import java.util.Map;

/** Base of each network's configuration: the host calls initAdn once per network. */
public abstract class TTBaseAdapterConfiguration {
    private boolean initedSuccess;

    public abstract boolean isNewInitFunction();

    public abstract void initAdn(Context context, Map<String, Object> config, IGMInitAdnResult callback);

    public abstract String getGroMoreSdkVersion();

    public abstract String getNetworkSdkVersion();

    public abstract String getAdNetworkName();

    public abstract String getAdapterVersion();

    public abstract String getBiddingToken(Context context, Map<String, Object> extras);

    public boolean isInitedSuccess() {
        return initedSuccess;
    }

    public void setInitedSuccess(boolean initedSuccess) {
        this.initedSuccess = initedSuccess;
    }
}
