package com.dalrozo.mandala

import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val mandala by lazy { activity.findViewById<MandalaView>(R.id.mvContent) }

    @Test
    fun startShowsCellCountColourAndBanner() {
        assertEquals("9", activity.findViewById<TextView>(R.id.tvCellCount).text.toString())
        val colour = activity.findViewById<ImageView>(R.id.ivColor).background as ColorDrawable
        assertEquals(mandala.brush.color, colour.color)
        assertEquals(1, activity.findViewById<AdView>(R.id.adView).requests.size)
    }
}
