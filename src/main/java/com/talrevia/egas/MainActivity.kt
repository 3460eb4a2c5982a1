/*
 * Captures a full-size photo through the system camera into one cache file and shows the result of
 * analysing it. On return, the photo is centre-cropped, scaled to an Abcde.N square of ARGB pixels
 * and passed to Abcde.analyse. Each flag is then listed as a line of text plus a progress bar,
 * followed by a count of flags that are on. takePhoto and onActivityResult share the photo file,
 * so every capture overwrites the last one.
 */
package com.talrevia.egas

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File

/** Launcher: takes a photo of a mole and shows its four ABCD flags. */
class MainActivity : Activity() {

    private lateinit var photo: File
    private lateinit var results: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The photos directory is created up front so the camera app has somewhere to write;
        // takePhoto maps this file to a content URI.
        photo = File(File(cacheDir, "photos").apply { mkdirs() }, "mole.jpg")
        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val take = Button(this).apply {
            text = "Take photo"
            setOnClickListener { takePhoto() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(take)
            addView(results)
        })
    }

    private fun takePhoto() {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photo)
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(capture, CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed capture, or an undecodable file, returns here, so the previous
        // results stay on screen.
        if (requestCode != CAPTURE || resultCode != RESULT_OK) return
        val full = BitmapFactory.decodeFile(photo.path) ?: return
        // centre square, scaled to the N×N crop that Abcde expects
        val side = minOf(full.width, full.height)
        // For a 400×200 photo, side is 200 and the square starts at x 100, y 0.
        val square = Bitmap.createBitmap(full, (full.width - side) / 2, (full.height - side) / 2, side, side)
        val crop = Bitmap.createScaledBitmap(square, Abcde.N, Abcde.N, true)
        val argb = IntArray(Abcde.N * Abcde.N)
        crop.getPixels(argb, 0, Abcde.N, 0, 0, Abcde.N, Abcde.N)
        val result = Abcde.analyse(argb)

        results.removeAllViews()
        for (f in result.flags) {
            results.addView(TextView(this).apply {
                text = "${if (f.on) "● " else "○ "}${f.key} ${f.name} (${f.sub}): ${f.display}"
            })
            results.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                // progress is a 0..1 fraction, scaled to the bar's max (100 by default), so 0.76
                // shows as 76.
                progress = (f.progress * max).toInt()
            })
        }
        results.addView(TextView(this).apply { text = "${result.onCount} of ${result.flags.size} on" })
    }

    private companion object {
        const val CAPTURE = 1
    }
}
