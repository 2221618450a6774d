// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.api.error;

import com.bytedance.msdk.api.AdError;

/** A network's start failed. */
public class InitSdkError extends AdError {
    public InitSdkError(int code, String adnName) {
        super(code, AdError.messageFormat("{0} sdk init fail", adnName));
    }
}
