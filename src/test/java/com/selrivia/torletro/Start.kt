package com.selrivia.torletro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here, where Robolectric is the host: `mvn test -Dtest=Start` launches MainActivity
 * and draws its screen into target/screen.png (native graphics, set in robolectric.properties).
 * Picasso's provider is set up first, as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        hostPicasso()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
