package com.talrevia.egas

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the camera app's part: the camera is a device that Robolectric has not. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screen = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    private fun shown() = (screen.getChildAt(1) as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    private fun shownTexts() = shown().filterIsInstance<TextView>().map { it.text.toString() }

    private fun takePhoto(result: Int, width: Int, height: Int) {
        (screen.getChildAt(0) as Button).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val uri = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.talrevia.egas.fileprovider/photos/mole.jpg", uri.toString())
        // a dark blob at the centre of a wide photo of skin, with a dark strip at the left that the crop cuts off
        val photo = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) {
            val dx = x - width / 2; val dy = y - height / 2
            photo.setRGB(x, y, if (x < width / 8 || dx * dx + dy * dy < 4900) 0x402010 else 0xE0B090)
        }
        ImageIO.write(photo, "png", File(activity.cacheDir, "photos/mole.jpg"))
        shadowOf(activity).receiveResult(capture, result, null)
    }

    // one test: FileProvider keeps its roots in a static cache, and Robolectric gives each test another cache dir
    @Test
    fun photoOfAMoleShowsItsFourFlagsAndACancelledCameraKeepsThem() {
        takePhoto(Activity.RESULT_OK, 400, 200)
        val texts = shownTexts()
        println(texts.joinToString("\n"))
        assertEquals(listOf("○ A", "○ B", "○ C", "● D"), texts.take(4).map { it.take(3) })
        assertEquals("● D Diameter (relative size): 69%", texts[3])
        assertEquals("1 of 4 on", texts[4])
        assertEquals(listOf(0, 0, 16, 76), shown().filterIsInstance<ProgressBar>().map { it.progress })
        takePhoto(Activity.RESULT_CANCELED, 200, 200)
        assertEquals(texts, shownTexts())
    }
}
