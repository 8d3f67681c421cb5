/*
 * Shows an image handed over through the companion fields, then offers to save it to the gallery
 * or to close the screen. In onCreate, previewDrawable is shown at once. originalUrl is loaded
 * with Picasso only after the shared-element enter transition ends. Each field is cleared after
 * use, so the caller must set it before each launch.
 */
package com.selrivia.torletro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.transition.Transition
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.squareup.picasso.Picasso

class ImagePreviewActivity : AppCompatActivity(), Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition?) {
        // An empty string means nothing is pending. Clearing the URL after loading stops any later
        // end event from loading it again.
        if (originalUrl != "") {
            Picasso.get().load(originalUrl).into(findViewById<ImageView>(R.id.imagePreview))
            originalUrl = ""
        }
    }

    override fun onTransitionCancel(transition: Transition?) {

    }

    override fun onTransitionPause(transition: Transition?) {

    }

    override fun onTransitionResume(transition: Transition?) {

    }

    override fun onTransitionStart(transition: Transition?) {

    }

    companion object {

        var previewDrawable: Drawable? = null
        var originalUrl = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        // The drawable is shown right away so the shared element has content during the
        // transition. The static field is then nulled so it does not keep the drawable alive.
        if (previewDrawable != null) {
            findViewById<ImageView>(R.id.imagePreview).setImageDrawable(previewDrawable!!)
            previewDrawable = null
        }

        // Registering here is what makes onTransitionEnd load originalUrl.
        window.sharedElementEnterTransition.addListener(this)


    }

    fun closeImagePreview(view: View) {
        onBackPressed()
    }

    fun saveImagePrevew(view: View) {
        val resolver = contentResolver
        val imageView = findViewById<ImageView>(R.id.imagePreview)

        val drawable = imageView.drawable
        // insertImage returns a content URI string on success or null on failure, and that null
        // picks the toast text.
        val url = MediaStore.Images.Media.insertImage(resolver, convertToBitmap(drawable), "Insect", "Insect from Insect Identification")
        Log.i("xxxxxx saved photo", url ?: "not saved")
        Toast.makeText(this, if (url != null) "Saved photo to gallery" else "Could not save photo", Toast.LENGTH_LONG).show()
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap. setBounds is needed
     * because draw paints into the current bounds. For example, 800 by 600 gives 800*600*4 =
     * 1,920,000 bytes.
     */
    fun convertToBitmap(drawable: Drawable): Bitmap {
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bmp
    }

}
