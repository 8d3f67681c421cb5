/*
 * Checks how ResultActivity shows an identification held in the static ResultActivity.data, how
 * Save puts it into the database and gallery, and how the image preview works. photo() fills
 * CameraActivity.bitmap and a full taxon with four ranked ancestors and two taxon photos. Those
 * photos' URLs point at local PNG files of 20 x 20 and 60 x 40, so the medium and original images
 * can be told apart by width. RefusingMediaStore is registered partway through a test so that a
 * later preview save fails.
 */
package com.selrivia.torletro

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * file: URIs that Picasso can load without a network; the different widths show which of the
     * two was loaded.
     */
    private val medium = pictureFile(20, 20).toURI().toString()
    private val original = pictureFile(60, 40).toURI().toString()

    @Before
    fun photo() {
        hostPicasso()
        // ResultActivity shows this bitmap as its main image, which the test checks by identity.
        CameraActivity.bitmap = Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888)
        // Kingdom and phylum are present, but only the family and genus ranks are shown and saved.
        ResultActivity.data = JSONObject("""{"combined_score": 87.456, "taxon": {"name": "musca domestica", "preferred_common_name": "house fly",
            "ancestors": [{"name": "animalia", "rank": "kingdom"}, {"name": "arthropoda", "rank": "phylum"}, {"name": "muscidae", "rank": "family"}, {"name": "musca", "rank": "genus"}],
            "taxon_photos": [{"photo": {"medium_url": "$medium", "original_url": "$original"}}, {"photo": {"medium_url": "$medium", "original_url": "$original"}}]}}""")
    }

    private fun result(): ResultActivity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()

    @Test
    fun resultIsShownAndSaved() {
        val activity = result()
        assertEquals(listOf("Accuracy score: 87.46%", "House Fly", "Musca Domestica", "family | Muscidae", "genus | Musca"), shown(activity))
        assertSame(CameraActivity.bitmap, (activity.findViewById<ImageView>(R.id.imageMain).drawable as BitmapDrawable).bitmap)
        // One tile per taxon photo.
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.scrollViewContent).childCount)
        assertArticle(activity, "https://en.wikipedia.org/wiki/musca domestica")

        click(activity, "Save")
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        val saved = DatabaseController(context).getItems().single()
        // The score is stored as the raw text 87.456, not the rounded display value, and the names
        // stay lowercase.
        assertEquals(listOf("house fly", "musca domestica", "muscidae", "musca", "87.456"), listOf(saved.commonName, saved.scientificName, saved.family, saved.genus, saved.score))
        // Only the medium URLs are stored, one per photo.
        assertEquals(listOf(medium, medium), saved.images)
        // The main photo is written to a file, and that file's path is stored in image.
        assertTrue(File(saved.image).length() > 0)
        // Starting MainActivity with the same intent shows the new row first in the gallery.
        val gallery = Robolectric.buildActivity(MainActivity::class.java, main).setup().get().findViewById<GridView>(R.id.galleryView)
        assertEquals("house fly", texts(gallery.getChildAt(0))[0])
    }

    @Test
    fun missingFieldsKeepTheirDefaults() {
        // No taxon at all: the name fields stay empty, the rank labels remain, no tiles appear,
        // and a score of exactly 50 does not count as a success.
        ResultActivity.data = JSONObject("""{"combined_score": 50}""")
        val activity = result()
        assertEquals(listOf("Accuracy score: 50.00%", "", "", "family | ", "genus | "), shown(activity))
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.scrollViewContent).childCount)
        assertEquals(0, context.getSharedPreferences("main", Context.MODE_PRIVATE).getInt("success", 0))
    }

    @Test
    fun previewShowsTheTappedImage() {
        val activity = result()
        val photo = activity.findViewById<ImageView>(R.id.imageMain)
        // Tapping the main image hands the same drawable object to the preview.
        photo.performClick()
        val preview = Robolectric.buildActivity(ImagePreviewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val image = preview.findViewById<ImageView>(R.id.imagePreview)
        assertSame(photo.drawable, image.drawable)
        click(preview, "Save")
        assertEquals("Saved photo to gallery", ShadowToast.getTextOfLatestToast())
        assertEquals("Insect", shadowOf(preview.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // From here on, inserts return null, so the second save reports a failure.
        Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)
        click(preview, "Save")
        assertEquals("Could not save photo", ShadowToast.getTextOfLatestToast())
        click(preview, "Close")
        assertTrue(preview.isFinishing)

        // The second tile's image loads asynchronously, so the test waits for it before tapping.
        val tile = activity.findViewById<LinearLayout>(R.id.scrollViewContent).getChildAt(1) as ImageView
        assertTrue(idleUntil { tile.drawable != null })
        tile.performClick()
        val preview2 = Robolectric.buildActivity(ImagePreviewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val image2 = preview2.findViewById<ImageView>(R.id.imagePreview)
        // The preview starts with the tile's 20 px medium image.
        assertEquals(20, image2.drawable.intrinsicWidth)
        // Android ends the shared element's enter transition; the original photo then loads.
        preview2.onTransitionEnd(preview2.window.sharedElementEnterTransition)
        // After the transition ends, the 60 px original replaces it.
        assertTrue(idleUntil { image2.drawable?.intrinsicWidth == 60 })
    }
}

/** A media store that takes no new image, as when the app may not write to it. */
class RefusingMediaStore : ContentProvider() {
    /**
     * Returning true reports the provider as created, so Robolectric can register it.
     */
    override fun onCreate() = true
    /**
     * A null uri from insert is what makes the preview report Could not save photo.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    /**
     * There is never anything to delete or update, so both report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
