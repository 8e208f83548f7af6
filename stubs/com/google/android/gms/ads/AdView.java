// Stand-in for the ad SDK's banner (the SDK is served by no registry these machines reach): it keeps
// the request and listener it is given, shows no ad and reaches no server.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest adRequest;
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
