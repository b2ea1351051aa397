/*
 * Base activity that starts the Mobile Ads SDK on creation and loads a new banner ad on every
 * resume.
 */
package com.dalrozo.mandala

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

open class BaseAdActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MobileAds.initialize(this) {}
    }

    override fun onResume() {
        super.onResume()
        // Layouts without an adView view get null here, so no ad request is made.
        findViewById<AdView>(R.id.adView)?.let {
            val adRequest = AdRequest.Builder().build()
            it.loadAd(adRequest)
        }
    }
}
