// A plain stand-in for the Google Mobile Ads SDK's ad request (see MobileAds.kt).
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
