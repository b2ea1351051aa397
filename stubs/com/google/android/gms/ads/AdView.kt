// A plain stand-in for the Google Mobile Ads SDK's banner (see MobileAds.kt): an empty view that keeps
// the requests it was asked to load, and loads nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val requests = mutableListOf<AdRequest>()

    fun loadAd(request: AdRequest) {
        requests.add(request)
    }
}
