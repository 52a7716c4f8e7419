// Stand-in for Google Mobile Ads' MobileAds, an ad service that isn't served: it keeps the app id.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static String appId;

    /**
     * Only keeps the id; the library's call starts the ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
