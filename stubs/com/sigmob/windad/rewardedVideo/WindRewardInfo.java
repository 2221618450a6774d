// Stand-in of the Sigmob ad SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.sigmob.windad.rewardedVideo;

/** what the viewer earned, handed over when the ad closes */
public class WindRewardInfo {
}
