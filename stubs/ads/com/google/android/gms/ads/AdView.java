// Stand-in for Google's ads library (com.google.android.gms.ads), which no registry here serves.
// A blank banner that takes its request and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Log.d("DEBUG", "ad stand-in: banner request taken");
    }
}
