// A plain stand-in for the Google Mobile Ads SDK, which this build cannot use: it reaches no network
// and serves no ads. Only the members that the app calls are here.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Nothing to set up: the listener is told at once that initialisation is complete. */
    fun initialize(context: Context, listener: () -> Unit) = listener()
}
