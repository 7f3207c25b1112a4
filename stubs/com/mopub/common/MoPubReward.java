// Stand-in for the MoPub SDK class MoPubReward: a plain stand-in that lets the app's code run; no
// ads are fetched. The reward handed to onRewardedVideoCompleted; the app reads none of its fields.
package com.mopub.common;

/**
 * Empty here: MoPub's reward carries a label, an amount and a success flag, and none of these
 * exist in this stub.
 */
public class MoPubReward {
}
