// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: a rewarded video that
// is loaded once loadAd is called and "plays" at once when shown. The reward is the ad console's
// setting, not the app's: none is granted until setReward is called (only tests call it).
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private static RewardItem reward;

    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    public static void setReward(String type, int amount) {
        reward = new RewardItem(type, amount);
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        loaded = true;
        listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        if (reward != null)
            listener.onRewarded(reward);
        listener.onRewardedVideoAdClosed();
    }
}
