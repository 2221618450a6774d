// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.adapter.config;

import com.bytedance.msdk.api.AdError;

/** The host's answer channel for a network's start. */
public interface IGMInitAdnResult {
    void success();

    void fail(AdError error);
}
