// Stand-in for the ad SDK's listener of ad events; the stand-in banner loads no ad, so it calls none.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
