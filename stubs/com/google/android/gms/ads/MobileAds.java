// Stand-in for the ad SDK's entry point: it keeps the app id it is initialised with and reaches no
// server.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String appId;

    public static void initialize(Context context, String appId) {
        MobileAds.appId = appId;
    }
}
