// Stand-in of the mediation host (the app-side layer that loads the adapters): plain, only what the adapters use.
package com.bytedance.msdk.api;

import java.text.MessageFormat;

/** An error the host receives: its own code and message, and the network's code and message. */
public class AdError {
    public int code;
    public String message;
    public int thirdSdkErrorCode;
    public String thirdSdkErrorMessage;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public AdError(int code, String message, int thirdSdkErrorCode, String thirdSdkErrorMessage) {
        this(code, message);
        this.thirdSdkErrorCode = thirdSdkErrorCode;
        this.thirdSdkErrorMessage = thirdSdkErrorMessage;
    }

    public static String getMessage(int code) {
        switch (code) {
            case 20001:
                return "no ad fill";
            case 30002:
                return "sdk params error";
            case 30007:
                return "sdk internal error";
            case 40046:
                return "ad show fail";
            case 41000:
                return "ad style not supported by this network";
            case 44404:
                return "no network";
            default:
                return "unknown error " + code;
        }
    }

    public static String messageFormat(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }

    @Override
    public String toString() {
        return "AdError{" + code + ", " + message + ", third " + thirdSdkErrorCode + ", " + thirdSdkErrorMessage + "}";
    }
}
