// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.api;

public interface TTAdConstant {
    /** keys of the extras the host passes to showAd; the adapters read none */
    enum GroMoreExtraKey {
    }
}
