/*
 * Drives MainActivity under Robolectric with native graphics. It makes synthetic strokes on the
 * mandala view, then checks its bitmap and its private history list, and also the dialogs,
 * intents, MediaStore writes and banner requests the activity produces. The controller, activity
 * and mandala are lazy, so each test builds its own activity on first use, and the mandala draws
 * one frame before any touch. Strokes and pixel reads share one polar frame built by at(), with
 * the centre of the view as origin. Every click and dialog press idles the main looper afterwards,
 * so work posted by handlers has run before a test asserts.
 */
package com.dalrozo.mandala

import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import java.io.ByteArrayOutputStream
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the banner has already asked
     * for its first ad when a test starts.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    /**
     * frame() runs only on this first access; later uses get the same view without drawing again.
     */
    private val mandala by lazy { activity.findViewById<MandalaView>(R.id.mvContent).also { frame(it) } }

    /** Draws a frame as the system would, which gives the view its bitmap and its centre. */
    private fun frame(view: View) =
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

    /**
     * Runs every task queued on the main looper, such as posted UI updates and dialog callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Throws ClassCastException if the latest dialog is not an androidx AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    /** A point `radius` from the centre at `degrees`, 0 pointing right and 90 down. */
    private fun at(degrees: Double, radius: Double = 100.0): Pair<Float, Float> {
        // Example: at(-90.0) gives (width/2, height/2 - 100), a point straight above the centre.
        val radians = Math.toRadians(degrees)
        return Pair(mandala.width / 2f + (radius * cos(radians)).toFloat(),
            mandala.height / 2f + (radius * sin(radians)).toFloat())
    }

    /** A stroke from straight above the centre to 10 degrees clockwise of it. */
    private fun stroke(from: Double = -90.0, to: Double = -80.0) {
        // Sends only a down and an up event with no moves between them, both with time 0 and
        // metaState 0.
        listOf(MotionEvent.ACTION_DOWN to at(from), MotionEvent.ACTION_UP to at(to)).forEach { (action, p) ->
            mandala.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.first, p.second, 0))
        }
    }

    private fun pixel(degrees: Double, radius: Double = 100.0): Int {
        val (x, y) = at(degrees, radius)
        // Rounds to the nearest pixel; the !! throws if the view has no bitmap yet.
        return mandala.mBitmap!!.getPixel(x.roundToInt(), y.roundToInt())
    }

    /** The glow is a fully saturated colour; only the white core lifts a pixel's weakest channel. */
    private fun hasCore(c: Int) = minOf(Color.red(c), Color.green(c), Color.blue(c)) > 50

    /** The stroke's white core stands at each of `cells` turns, beside its mirror, and not between. */
    private fun assertMandala(cells: Int) {
        for (k in 0 until cells) {
            // With 9 cells and k = 1, the turn is -90 + 40 = -50. Copies are checked at -46 and
            // mirrors at -54. The between point is -50 + 20 = -30, the midpoint to the next turn,
            // which lies outside the 10-degree stroke and its mirror.
            val turn = -90.0 + 360.0 * k / cells
            assertTrue("copy $k", hasCore(pixel(turn + 4)))
            assertTrue("mirror $k", hasCore(pixel(turn - 4)))
            assertFalse("between $k", hasCore(pixel(turn + 180.0 / cells)))
        }
    }

    /**
     * The history field is private, so reflection reads it, and the generic cast cannot be checked
     * at run time.
     */
    @Suppress("UNCHECKED_CAST")
    private fun history() = MandalaView::class.java.getDeclaredField("history")
        .apply { isAccessible = true }.get(mandala) as ArrayList<HistoryPath>

    private fun copy() = mandala.mBitmap!!.copy(Bitmap.Config.ARGB_8888, false)

    /**
     * A freshly created ARGB_8888 bitmap is fully transparent, so a match means nothing is
     * painted.
     */
    private fun isBlank() = mandala.mBitmap!!.sameAs(
        Bitmap.createBitmap(mandala.width, mandala.height, Bitmap.Config.ARGB_8888))

    /**
     * The shadow reports the resource id the play icon's drawable was loaded from.
     */
    private fun icon() = shadowOf(activity.findViewById<ImageView>(R.id.ivPlayAnim).drawable).createdFromResId

    @Test
    fun startShowsCellCountColourAndBanner() {
        assertEquals("9", activity.findViewById<TextView>(R.id.tvCellCount).text.toString())
        val colour = activity.findViewById<ImageView>(R.id.ivColor).background as ColorDrawable
        assertEquals(mandala.brush.color, colour.color)
        // Exactly one load request exists right after setup.
        assertEquals(1, activity.findViewById<AdView>(R.id.adView).requests.size)
    }

    @Test
    fun strokeIsPaintedAsGlowingMandalaAndKeptWithAutoColour() {
        val colour = mandala.brush.color
        stroke()
        assertMandala(9)
        // A radius of 112 is 12 pixels outside the stroke's path at its end, so the pixel there
        // must be visibly lit by glow yet show no white core.
        val glow = pixel(-80.0, 112.0)
        assertTrue(Color.alpha(glow) > 50 && !hasCore(glow))
        assertEquals(1, history().size)
        assertEquals(colour, history()[0].color)
        assertEquals(9, history()[0].brushCellCount)
        stroke()
        stroke()
        // With auto colour on, three strokes must not all share one colour.
        assertTrue(history().map { it.color }.distinct().size > 1)
    }

    @Test
    fun undoRemovesLastStrokeThenOnlyClears() {
        stroke()
        val first = copy()
        // The second stroke sits apart from the first, so undoing it must restore the first
        // picture exactly.
        stroke(-40.0, -30.0)
        click(R.id.ivPrev)
        assertTrue(mandala.mBitmap!!.sameAs(first))
        assertEquals(1, history().size)
        click(R.id.ivPrev)
        // A third undo with an empty history must leave the page blank and raise no error.
        click(R.id.ivPrev)
        assertTrue(isBlank())
        assertTrue(history().isEmpty())
    }

    @Test
    fun newPageAsksThenClearsOrKeeps() {
        stroke()
        val picture = copy()
        click(R.id.ivNew)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(mandala.mBitmap!!.sameAs(picture))
        assertEquals(1, history().size)
        click(R.id.ivNew)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(isBlank())
        assertTrue(history().isEmpty())
    }

    @Test
    fun backAsksThenLeavesOrStays() {
        click(R.id.ivBack)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        click(R.id.ivBack)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playReplaysHistoryAndStops() {
        val play = activity.findViewById<View>(R.id.ivPlayAnim)
        stroke()
        stroke(-40.0, -30.0)
        val picture = copy()
        val colour = mandala.brush.color
        play.performClick()
        // The thread is captured before the stopping click, so join() waits on this replay itself.
        val stopped = mandala.drawThread!!
        // This relies on timing: the replay must still be inside its first stroke after 35 ms.
        Thread.sleep(35) // stopped within the replay of the first stroke
        play.performClick()
        stopped.join()
        // After the thread ends, idling lets the posted UI work run, such as switching the icon
        // back to play.
        idle()
        assertEquals(R.drawable.ic_play, icon())
        // A stopped replay must leave the full picture and the brush colour as they were before
        // play.
        assertTrue(mandala.mBitmap!!.sameAs(picture))
        assertEquals(colour, mandala.brush.color)

        // This third stroke gives a replay that is allowed to finish on its own.
        stroke(0.0, 10.0)
        val whole = copy()
        play.performClick()
        val replay = mandala.drawThread!!
        assertEquals(R.drawable.ic_pause, icon())
        replay.join()
        idle()
        assertEquals(R.drawable.ic_play, icon())
        assertTrue(mandala.mBitmap!!.sameAs(whole))
    }

    /**
     * The picker is the first child of the AlertDialog's custom panel.
     */
    private fun picker() = dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as NumberPicker

    @Test
    fun cellCountPickerSetsLaterStrokes() {
        val count = activity.findViewById<TextView>(R.id.tvCellCount)
        click(R.id.tvCellCount)
        // The picker must range from 2 to 14 and open at the current count of 9.
        assertEquals(listOf(2, 14, 9), picker().run { listOf(minValue, maxValue, value) })
        picker().value = 5
        // Cancelling discards the picked 5, so the label keeps 9.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("9", count.text.toString())
        click(R.id.tvCellCount)
        picker().value = 5
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("5", count.text.toString())
        stroke()
        assertMandala(5)
        assertEquals(5, history()[0].brushCellCount)
    }

    @Test
    fun colourDialogSetsBrushAndAutoColour() {
        click(R.id.ivColor)
        val grid = dialog().findViewById<GridView>(R.id.gvColor)!!
        assertEquals(36, grid.adapter.count)
        val checkBox = dialog().findViewById<CheckBox>(R.id.cbAutoColor)!!
        assertTrue(checkBox.isChecked)
        checkBox.performClick()
        assertFalse(mandala.autoColor)
        // The test expects grid item 12 to select hue 120.
        grid.performItemClick(null, 12, 12)
        idle()
        val colour = Brush().hToColor(120f)
        assertEquals(colour, mandala.brush.color)
        assertEquals(colour, (activity.findViewById<ImageView>(R.id.ivColor).background as ColorDrawable).color)
        // Picking a colour also closes the dialog.
        assertFalse(dialog().isShowing)
    }

    @Test
    fun shareWritesPngAndStartsChooser() {
        stroke()
        click(R.id.ivShare)
        // Sharing must not ask for any runtime permission.
        assertNull(shadowOf(activity).lastRequestedPermission)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The shared PNG must decode back to exactly the view's bitmap.
        assertTrue(BitmapFactory.decodeStream(activity.contentResolver.openInputStream(uri)).sameAs(mandala.mBitmap))
    }

    @Test
    fun saveInsertsPendingPngIntoMediaStore() {
        stroke()
        val png = ByteArrayOutputStream()
        val resolver = shadowOf(activity.contentResolver)
        // Robolectric's resolver gives the first insert id 1, so the saved PNG bytes land in png.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)
        click(R.id.ivSave)
        val inserted = resolver.insertStatements.single().contentValues
        assertEquals("Pictures/mandala", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/png", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // The image is inserted as pending, and the later update clears the flag once the bytes
        // are written.
        assertEquals(true, inserted.getAsBoolean(MediaStore.Images.Media.IS_PENDING))
        assertEquals(false, resolver.updateStatements.single().contentValues.getAsBoolean(MediaStore.Images.Media.IS_PENDING))
        val bytes = png.toByteArray()
        assertTrue(BitmapFactory.decodeByteArray(bytes, 0, bytes.size).sameAs(mandala.mBitmap))
        assertEquals(activity.getString(R.string.complete_save), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bannerAsksForAdOnEachResume() {
        val banner = activity.findViewById<AdView>(R.id.adView)
        // Each resume must ask for one more ad, giving two requests in total.
        controller.pause().resume()
        assertEquals(2, banner.requests.size)
    }
}
