// Stand-in for Google's ads library (com.google.android.gms.ads), which no registry here serves.
// What an ad tells the app: the stand-in only says that it has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
