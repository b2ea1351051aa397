/*
 * Connects the toolbar of the drawing screen to the MandalaView found as mvContent: undo, play and
 * pause of the drawing animation, reset, cell count, color, share and save. Each handler looks the
 * views up again with findViewById, so the state they share is the one held by mvContent, namely
 * mBitmap, cellCount and autoColor. The callbacks from the view are set before the first
 * changeBrushList(9) and randomColor() calls, and they post to the UI thread to update the cell
 * count label and the color swatch. Share writes a PNG into the app's private files and sends it
 * through a FileProvider, while save hands the bitmap to saveImage, which uses the MediaStore from
 * Q on and a file in external storage before Q.
 */
package com.dalrozo.mandala

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.OutputStream

class MainActivity : BaseAdActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Leaves the screen only after the user confirms; Cancel closes the dialog and does
        // nothing else.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.dialog_back_main)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    onBackPressed()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        findViewById<ImageView>(R.id.ivPrev).setOnClickListener {
            findViewById<MandalaView>(R.id.mvContent).prevHistory()
        }

        // The button switches on isPlayingAnimation(). endCallback puts the play icon back, both
        // when the user stops playback and when playDrawAnimation calls it after the animation
        // ends.
        findViewById<ImageView>(R.id.ivPlayAnim).setOnClickListener {
            val endCallback = {
                findViewById<ImageView>(R.id.ivPlayAnim).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_play)
                )
            }
            if (findViewById<MandalaView>(R.id.mvContent).isPlayingAnimation()) {
                endCallback()
                findViewById<MandalaView>(R.id.mvContent).stopDrawAnimation()
            } else {
                findViewById<ImageView>(R.id.ivPlayAnim).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_pause)
                )
                findViewById<MandalaView>(R.id.mvContent).playDrawAnimation(endCallback)
            }
        }

        // newPage() runs only after the user confirms, because the reset is not undone from here.
        findViewById<ImageView>(R.id.ivNew).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.dialog_reset)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    findViewById<MandalaView>(R.id.mvContent).newPage()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        val folderName = "mandala"

        // The bitmap is written to app-private storage under a name taken from the current time in
        // milliseconds and is then offered to other apps with ACTION_SEND.
        findViewById<ImageView>(R.id.ivShare).setOnClickListener {
            if (checkSelfPermission()) {
                // When the view or its bitmap is null, the safe calls end here and nothing is
                // shared.
                findViewById<MandalaView>(R.id.mvContent)?.mBitmap?.also {
                    val fileName = "${System.currentTimeMillis()}.png"

                    // use() closes the stream even if compress throws.
                    openFileOutput(fileName, MODE_PRIVATE).use { fos ->
                        it.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    }
                    // This resolves the same private file that openFileOutput just wrote, so
                    // FileProvider can map it to a content Uri.
                    val file = getFileStreamPath(fileName)
                    // A content Uri from the app's FileProvider lets the receiving app read the private file.
                    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                    val share = Intent().apply {
                        action = Intent.ACTION_SEND
                        // Without this flag the receiving app could not open the content Uri.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra(Intent.EXTRA_SUBJECT, "test")
                        putExtra(Intent.EXTRA_STREAM, uri)
                        type = "image/*"
                    }
                    startActivity(Intent.createChooser(share, "Share images to.."))
                }
            }
        }

        findViewById<ImageView>(R.id.ivSave).setOnClickListener {
            if (checkSelfPermission()) {
                findViewById<MandalaView>(R.id.mvContent)?.mBitmap?.also {
                    saveImage(it, this, folderName)
                }
            }
        }

        // Set before the changeBrushList(9) call below, so a count reported during that call
        // already reaches the label.
        findViewById<MandalaView>(R.id.mvContent).callbackChangeBrushList = {
            runOnUiThread {
                findViewById<TextView>(R.id.tvCellCount).text = it.toString()
            }
        }

        // The starting count of 9 lies inside the 2 to 14 range that the picker offers.
        findViewById<MandalaView>(R.id.mvContent).changeBrushList(9)

        findViewById<TextView>(R.id.tvCellCount).setOnClickListener {
            // The picker opens on the view's current cellCount, and the value is applied only when
            // the user presses OK.
            val numberPicker = NumberPicker(this).apply {
                minValue = 2
                maxValue = 14
                value = this@MainActivity.findViewById<MandalaView>(R.id.mvContent).cellCount
            }
            AlertDialog.Builder(this)
                .setView(numberPicker)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    findViewById<MandalaView>(R.id.mvContent).changeBrushList(numberPicker.value)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        // Set before randomColor() below, so the swatch can show the color picked at startup.
        findViewById<MandalaView>(R.id.mvContent).callbackChangeColor = {
            runOnUiThread {
                findViewById<ImageView>(R.id.ivColor).setBackgroundColor(it)
            }
        }

        findViewById<MandalaView>(R.id.mvContent).randomColor()

        findViewById<ImageView>(R.id.ivColor).setOnClickListener {
            val view = layoutInflater.inflate(R.layout.dialog_color, null, false)
            val gvColor = view.findViewById<GridView>(R.id.gvColor)
            val cbAutoColor = view.findViewById<CheckBox>(R.id.cbAutoColor)
            // A resource id of 0 is not a problem, because getView is overridden and inflates
            // adapter_color for each cell, then paints it with the stored Int color.
            val arrayAdapter = object : ArrayAdapter<Int>(this, 0, 0) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    return layoutInflater.inflate(R.layout.adapter_color, parent, false).apply {
                        getItem(position)?.also { setBackgroundColor(it) }
                    }
                }
            }

            // The listener is attached before isChecked is set, so setting the initial state only
            // writes the view's current autoColor back to it.
            cbAutoColor.setOnCheckedChangeListener { _, isChecked ->
                findViewById<MandalaView>(R.id.mvContent).autoColor = isChecked
            }
            cbAutoColor.isChecked = findViewById<MandalaView>(R.id.mvContent).autoColor

            gvColor.adapter = arrayAdapter

            val brush = Brush()
            // Adds 36 swatches by passing 0f, 10f, and so on up to 350f to hToColor. For example,
            // the index 5 gives 50f.
            repeat(36) {
                arrayAdapter.add(brush.hToColor((it * 10).toFloat()))
            }
            // The dialog returned by show() is kept so that a click on a swatch can close it.
            val adb = AlertDialog.Builder(this)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .show()

            // A tap applies the color and closes the dialog. Cancel is the only other way out.
            gvColor.setOnItemClickListener { _, _, position, _ ->
                arrayAdapter.getItem(position)?.also {
                    findViewById<MandalaView>(R.id.mvContent).changeColor(it)
                }
                adb.dismiss()
            }
        }
    }

    /**
     * From Q on, save and share write only through the media store and the app's own files, which
     * need no permission. Before Q, when permission is missing this only starts the request and
     * returns false. The clicked action does not run, so the user has to tap again after granting.
     */
    private fun checkSelfPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0
            )
            return false
        } else {
            return true
        }
    }

    private fun saveImage(bitmap: Bitmap, context: Context, folderName: String): Uri? {
        // Returns the MediaStore Uri on Q and later, or a file Uri on older versions. It returns
        // null when the insert or the write fails, and then no toast is shown.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // contentValues() supplies the MIME type and the two date columns. RELATIVE_PATH
            // places the file under Pictures/mandala.
            contentValues().also { values ->
                values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + folderName
                )
                // While IS_PENDING is true, other apps do not see the item, so a half-written
                // image is never listed.
                values.put(MediaStore.Images.Media.IS_PENDING, true)
            }.let { values ->
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?.also { uri ->
                        context.contentResolver.openOutputStream(uri).let { os ->
                            if (!bitmap.saveImageToStream(os)) return null
                        }
                        // This clears the pending flag after a successful write, and the update
                        // publishes the image.
                        values.put(MediaStore.Images.Media.IS_PENDING, false)
                        context.contentResolver.update(uri, values, null, null)
                        Toast.makeText(this, R.string.complete_save, Toast.LENGTH_SHORT).show()
                    }
            }
        } else {
            // Before Q, the folder sits directly in the root of external storage and is created on
            // the first save.
            File(Environment.getExternalStorageDirectory().toString() + "/" + folderName).also {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }.let { directory ->
                val fileName = "${System.currentTimeMillis()}.png"
                val file = File(directory, fileName)
                file.outputStream().let { os ->
                    if (!bitmap.saveImageToStream(os)) return null
                }
                if (file.absolutePath != null) {
                    contentValues().apply {
                        // The DATA column registers the written file's path with the media store
                        // so that it appears among the device's images.
                        put(MediaStore.Images.Media.DATA, file.absolutePath)
                    }.let { values ->
                        context.contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values
                        )
                    }
                    Toast.makeText(this, R.string.complete_save, Toast.LENGTH_SHORT).show()
                    Uri.fromFile(file)
                } else {
                    null
                }
            }
        }
    }

    /**
     * Every call builds a new set of values, so the columns added by each branch do not leak into
     * another save.
     */
    private fun contentValues(): ContentValues {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds. For example, 12345678 ms
        // is stored as 12345 for DATE_ADDED.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
        return values
    }

    private fun Bitmap.saveImageToStream(outputStream: OutputStream?): Boolean {
        // A null stream (openOutputStream may return one) writes nothing. A compress or close
        // failure is printed, and each of these returns false to the caller.
        if (outputStream != null) {
            try {
                // PNG is lossless, so the quality value of 100 has no effect. The result is false
                // when the bitmap could not be encoded.
                val written = compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                outputStream.close()
                return written
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }
}
