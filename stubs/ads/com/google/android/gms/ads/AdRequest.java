// Stand-in for Google's ads library (com.google.android.gms.ads), which no registry here serves.
// An ad request carries nothing: the stand-in serves no ads.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
