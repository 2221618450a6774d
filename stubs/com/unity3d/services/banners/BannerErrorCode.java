// Stand-in of the Unity Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.unity3d.services.banners;

public enum BannerErrorCode { UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL }
