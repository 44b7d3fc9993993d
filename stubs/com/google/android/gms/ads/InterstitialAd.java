/*
 * Stand-in for the Google Mobile Ads interstitial, which no registry here serves: it takes the
 * app's unit id, requests and listener, and shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing and the listener is discarded, while the library loads an ad and reports to
     * its listener.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener adListener) {
    }
}
