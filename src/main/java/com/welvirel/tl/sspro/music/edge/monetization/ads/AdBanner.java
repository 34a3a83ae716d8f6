/*
 * Holds a banner ad unit identifier next to initialize, attach and load entry points, whose bodies
 * run no code.
 */
package com.welvirel.tl.sspro.music.edge.monetization.ads;

import android.content.Context;
import android.view.View;

public class AdBanner {


    String adUnitId = "ca-app-pub-3940256099942544/5224354917";



    public void initialize(Context context)
    {

    }

    public void attachBanner(Context context, View view)
    {

    }

    public void loadAd()
    {

    }
}
