/*
 * Exercises MainActivity's gallery, selection and deletion, the support menu and the rating prompt
 * through Robolectric. Items are written with saveItem through the app's DatabaseController, so
 * the tests see the same rows that the gallery reads. The static ResultOpenActivity.item is reset
 * before each test. Bottom sheets are looked up by fragment tag, and the support path posts to a
 * StandIn server whose feedback() returns what the app sent. The rating tests tie ResultActivity
 * and MainActivity together through the preferences file main: a success counter that a good
 * result raises, and a stop review flag that ends the prompts.
 */
package com.selrivia.torletro

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.support.design.widget.BottomSheetDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        hostPicasso()
        // ResultOpenActivity.item is static, so an item opened in one test would otherwise carry
        // over into the next.
        ResultOpenActivity.item = Item()
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun grid(activity: MainActivity) = activity.findViewById<GridView>(R.id.galleryView)

    /**
     * performItemClick gets a null view, and only the position matters; idling then lets the
     * click's effects run.
     */
    private fun tap(activity: MainActivity, position: Int) {
        grid(activity).performItemClick(null, position, 0)
        idleUntil { true }
    }

    @Test
    fun galleryShowsSavedItemsNewestFirst() {
        // Day 2 is older than day 17, so the newer item comes first; only that one has a photo,
        // which lets the reuse check below see the photo dropped.
        saveItem(context, "older", 2)
        saveItem(context, "domestica", 17, photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val activity = start()

        val first = grid(activity).getChildAt(0)
        // The common name is used as stored, the scientific name is title-cased, family and genus
        // are capitalised behind labels, and the stored time shows as month, day and year.
        assertEquals(listOf("domestica fly", "Musca Domestica", "Family: Muscidae", "Genus: Musca", "Dec 17, 2026"), texts(first))
        // The photo is loaded asynchronously through Picasso, so the test polls for the drawable.
        assertTrue(idleUntil { first.findViewById<ImageView>(R.id.galleryImage).drawable != null })
        assertEquals("older fly", texts(grid(activity).getChildAt(1))[0])
        // A row scrolled out and reused for an item without a photo shows none.
        grid(activity).adapter.getView(1, first, grid(activity))
        assertNull(first.findViewById<ImageView>(R.id.galleryImage).drawable)
    }

    @Test
    fun tapOpensTheSavedItem() {
        // Two image URLs should give two tiles on the opened screen.
        saveItem(context, "domestica", 17, images = listOf("file:///a.jpg", "file:///b.jpg"))
        val main = start()
        tap(main, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ResultOpenActivity::class.java.name, intent.component!!.className)

        // The started intent is fed into a new ResultOpenActivity, as Android would do.
        val activity = Robolectric.buildActivity(ResultOpenActivity::class.java, intent).setup().get()
        // Here the common name is title-cased, 87.456 is shown with two decimals as 87.46%, and
        // each rank is printed as rank | Name.
        assertEquals(listOf("Accuracy score: 87.46%", "Domestica Fly", "Musca Domestica", "family | Muscidae", "genus | Musca"), shown(activity))
        // Save is hidden because the item is already stored.
        assertEquals(View.INVISIBLE, activity.findViewById<Button>(R.id.saveButton).visibility)
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.scrollViewContent).childCount)
        // The article URL is built from the lowercase scientific name, with the space left as it
        // is.
        assertArticle(activity, "https://en.wikipedia.org/wiki/musca domestica")
        click(activity, "Back")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun selectedItemsAreDeleted() {
        // a, b and c get days 1 to 3, so newest first puts c at position 0, b at 1 and a at 2.
        listOf("a", "b", "c").forEachIndexed { day, name -> saveItem(context, name, day + 1) }
        val activity = start()
        val select = activity.findViewById<ImageButton>(R.id.homeSelectButton)
        val delete = activity.findViewById<ImageButton>(R.id.deleteButton)
        select.performClick()
        assertEquals(R.drawable.select_button_active, shadowOf(select.drawable).createdFromResId)

        // Taps toggle, so position 1 is selected and then unselected, leaving c and a; that is why
        // the dialog counts 2 and only b survives.
        tap(activity, 0)
        tap(activity, 1)
        tap(activity, 1)
        tap(activity, 2)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to delete 2 item(s)?", shadowOf(dialog).message)
        // The negative button confirms the deletion; the neutral one cancels, as
        // cancelLeavesSelectMode shows.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { true }

        assertEquals(listOf("b fly"), DatabaseController(context).getItems().map { it.commonName })
        assertEquals(1, grid(activity).adapter.count)
        // After the deletion, select mode ends: the delete button hides and the select icon
        // resets.
        assertEquals(View.GONE, delete.visibility)
        assertEquals(R.drawable.select_button, shadowOf(select.drawable).createdFromResId)
    }

    @Test
    fun cancelLeavesSelectMode() {
        saveItem(context, "a", 1)
        val activity = start()
        activity.findViewById<ImageButton>(R.id.homeSelectButton).performClick()
        tap(activity, 0)
        activity.findViewById<ImageButton>(R.id.deleteButton).performClick()
        // Neutral cancels: nothing is deleted, select mode is still left, and so a later tap opens
        // the item again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleUntil { true }

        assertEquals(1, DatabaseController(context).getItems().size)
        assertEquals(View.GONE, activity.findViewById<ImageButton>(R.id.deleteButton).visibility)
        assertEquals(R.drawable.select_button, shadowOf(activity.findViewById<ImageButton>(R.id.homeSelectButton).drawable).createdFromResId)
        tap(activity, 0)
        assertEquals(ResultOpenActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun supportMenu(activity: MainActivity, item: Int) {
        // The support dialog lists its entries by index; 0 reports a problem and 1 shares the
        // link.
        click(activity, "Support")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Insect Id v1.0", shadowOf(dialog).title)
        shadowOf(dialog).clickOnItem(item)
        idleUntil { true }
    }

    /**
     * Returns null when no fragment has the tag, which the final rating assertion relies on.
     */
    private fun sheet(activity: MainActivity, tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as BottomSheetDialogFragment?

    private fun showing(activity: MainActivity, tag: String) = sheet(activity, tag)?.dialog?.isShowing == true

    @Test
    fun reportAProblemReachesTheFeedbackServer() {
        // The server gets an empty result list, since only its feedback channel is used here.
        StandIn("[]").use { server ->
            val activity = start()
            supportMenu(activity, 0)
            val support = sheet(activity, "SupportFragment") as SupportFragment
            assertEquals("Please let us know the problem so we can fix it immediately.", support.root!!.findViewById<TextView>(R.id.supportTitle).text.toString())
            // An email without a message: submitting keeps the support sheet open and sends
            // nothing.
            support.root!!.findViewById<EditText>(R.id.supportEmail).setText("me@example.org")
            support.root!!.findViewById<Button>(R.id.supportSubmit).performClick()
            idleUntil { true }
            assertTrue(showing(activity, "SupportFragment"))

            support.root!!.findViewById<EditText>(R.id.supportMessage).setText("It crashed")
            support.root!!.findViewById<Button>(R.id.supportSubmit).performClick()
            idleUntil { true }
            assertTrue(showing(activity, "ThankyouFragment"))
            // The posted form has rate 0 for a report, the email tagged with the app name, and the
            // message prefixed with 1.0.
            assertEquals("""{"rate": "0", "email": "me@example.org [Insect Id Android]", "message": "1.0 It crashed"}""", server.feedback())
        }
    }

    @Test
    fun cancelledReportShowsSorry() {
        val activity = start()
        supportMenu(activity, 0)
        (sheet(activity, "SupportFragment") as SupportFragment).root!!.findViewById<Button>(R.id.supportCancel).performClick()
        idleUntil { true }
        assertFalse(showing(activity, "SupportFragment"))
        assertTrue(showing(activity, "SorryFragment"))
    }

    @Test
    fun shareCopiesTheStoreLink() {
        val activity = start()
        supportMenu(activity, 1)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clip holds appStoreUri as a URI item, and a toast confirms the copy.
        assertEquals(activity.appStoreUri, clip.getItemAt(0).uri.toString())
        assertEquals("App link is copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    /**
     * These are the same file and keys that ResultActivity and the rating flow use.
     */
    private fun preferences() = context.getSharedPreferences("main", Context.MODE_PRIVATE)

    private fun succeed() {
        // 87.5 is above 50, so opening this result counts one success;
        // missingFieldsKeepTheirDefaults shows that 50 counts none.
        ResultActivity.data = org.json.JSONObject("""{"combined_score": 87.5}""")
        Robolectric.buildActivity(ResultActivity::class.java).setup()
    }

    /** A result scored above 50 counts a success; the next start of MainActivity asks for a rating. */
    private fun rate(stars: Float): MainActivity {
        succeed()
        // Exactly 1 is expected here, because each test begins with an empty preferences file.
        assertEquals(1, preferences().getInt("success", 0))
        val activity = start()
        val rating = sheet(activity, "RatingFragment") as RatingFragment
        assertTrue(showing(activity, "RatingFragment"))
        rating.root!!.findViewById<RatingBar>(R.id.ratingBar).rating = stars
        rating.root!!.findViewById<Button>(R.id.ratingSubmit).performClick()
        idleUntil { true }
        // Submitting any rating resets the success counter to 0.
        assertEquals(0, preferences().getInt("success", -1))
        return activity
    }

    @Test
    fun fiveStarsOpenTheStore() {
        val activity = rate(5f)
        (sheet(activity, "RatingConfirmFragment") as RatingConfirmFragment).root!!.findViewById<Button>(R.id.ratingConfirmSubmit).performClick()
        idleUntil { true }
        assertEquals(activity.appStoreUri, shadowOf(activity).nextStartedActivity.data.toString())
        assertTrue(showing(activity, "ThankyouFragment"))
        assertTrue(preferences().getBoolean("stop review", false))
    }

    @Test
    fun fewerStarsAskForSuggestions() {
        val four = rate(4f)
        // Four stars lead to the suggestion form instead and leave future prompts enabled.
        assertTrue(showing(four, "SupportFragment"))
        assertEquals("Would you like to give us some suggestion to improve the app?",
                (sheet(four, "SupportFragment") as SupportFragment).root!!.findViewById<TextView>(R.id.supportTitle).text.toString())
        assertFalse(preferences().getBoolean("stop review", false))

        // A three-star rating that follows the four-star one sets stop review; after that, a new
        // success no longer brings up the rating sheet.
        rate(3f)
        assertTrue(preferences().getBoolean("stop review", false))
        succeed()
        assertNull(sheet(start(), "RatingFragment"))
    }
}
