/*
 * Stand-in for the Google Mobile Ads banner (an ad service, not rebuilt here): a plain empty view
 * in the layout's place. loadAd loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
