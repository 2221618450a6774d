// Stand-in of the Unity Ads SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UnityAds {

    public enum UnityAdsInitializationError { INTERNAL_ERROR, AD_BLOCKER_DETECTED, INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INVALID_ARGUMENT, INTERNAL_ERROR, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError {
        INVALID_ARGUMENT, INTERNAL_ERROR, VIDEO_PLAYER_ERROR, NOT_READY, NO_CONNECTION, ALREADY_SHOWING, NOT_INITIALIZED
    }

    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    /** game ids the service has set up: initialising any other id stays pending */
    public static final Set<String> GAME_IDS = new HashSet<>();
    /** placements that have an ad, with how the viewer ends it (also the banner placements) */
    public static final Map<String, UnityAdsShowCompletionState> ADS = new HashMap<>();
    /** placements whose ad the viewer clicks */
    public static final Set<String> CLICKS = new HashSet<>();

    private static String gameId;
    private static final Set<String> loaded = new LinkedHashSet<>();

    public static String getVersion() {
        // A fixed string, where the SDK returns its version number.
        return "stand-in";
    }

    public static void initialize(Context context, String gameId, boolean testMode) {
        // Only stores the id and ignores context and testMode, while the SDK initializes over the
        // network in the background.
        UnityAds.gameId = gameId;
    }

    public static boolean isInitialized() {
        return gameId != null && GAME_IDS.contains(gameId);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (!isInitialized()) {
            listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
        } else if (placementId == null || placementId.isEmpty()) {
            listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "no placement id");
        } else if (!ADS.containsKey(placementId)) {
            listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no ad");
        } else {
            loaded.add(placementId);
            // Listeners run before load returns, while the SDK calls back later.
            listener.onUnityAdsAdLoaded(placementId);
        }
    }

    /** plays a loaded ad once: start, the viewer's click, then completed or skipped */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        if (!isInitialized()) {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "not initialized");
        } else if (!loaded.remove(placementId)) {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded");
        } else {
            listener.onUnityAdsShowStart(placementId);
            if (CLICKS.contains(placementId)) {
                listener.onUnityAdsShowClick(placementId);
            }
            listener.onUnityAdsShowComplete(placementId, ADS.get(placementId));
        }
    }
}
