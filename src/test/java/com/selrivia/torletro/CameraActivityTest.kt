/*
 * Checks how CameraActivity turns a camera shot or an imported picture into the bitmap that
 * AnalyzeActivity reads. It also covers the storage permission requests and the flash toggle. The
 * camerakit.photo property points at a 2000 x 1500 picture, which a shot yields as a 1000 x 750
 * bitmap. Imported pictures come from streams registered on the content resolver. Every successful
 * path ends in assertAnalyzes, which reads both the started activity and the shared
 * AnalyzeActivity.bitmap, so that bitmap is cleared before each test.
 */
package com.selrivia.torletro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageButton
import com.wonderkiln.camerakit.CameraKit
import com.wonderkiln.camerakit.CameraView
import java.io.FileInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import torletro.cryptosoft.com.torletro.CameraMaskView

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    @Before
    fun host() {
        hostPicasso()
        // Cleared so that assertAnalyzes cannot pass on a bitmap left over from another test.
        AnalyzeActivity.bitmap = null
        System.setProperty("camerakit.photo", pictureFile(2000, 1500).path)
    }

    /** The photo goes on 1000 px wide; Robolectric's media store hands out square pictures. */
    private fun assertAnalyzes(activity: CameraActivity, height: Int) {
        assertEquals(AnalyzeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Width is fixed at 1000 and height follows the aspect ratio: 2000 x 1500 becomes 1000 x
        // 750, and 500 x 500 becomes 1000 x 1000.
        assertEquals(listOf(1000, height), listOf(AnalyzeActivity.bitmap!!.width, AnalyzeActivity.bitmap!!.height))
    }

    @Test
    fun shotIsSavedScaledAndAnalyzed() {
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        val activity = controller.get()
        // Both storage permissions are requested, in this order, as soon as setup brings the
        // activity up.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Drops anything started during start-up, so later nextStartedActivity reads see only what
        // the shot launches.
        shadowOf(activity).clearNextStartedActivities()

        // The mask view sits directly after the camera view in the same parent, at index 1.
        assertTrue((activity.findViewById<CameraView>(R.id.cameraView).parent as ViewGroup).getChildAt(1) is CameraMaskView)
        val flash = activity.findViewById<ImageButton>(R.id.flashButton)
        // Each click toggles between torch and off and swaps the button's drawable to match.
        flash.performClick()
        assertEquals(CameraKit.Constants.FLASH_TORCH, activity.findViewById<CameraView>(R.id.cameraView).flash)
        assertEquals(R.drawable.flash_on, shadowOf(flash.drawable).createdFromResId)
        flash.performClick()
        assertEquals(CameraKit.Constants.FLASH_OFF, activity.findViewById<CameraView>(R.id.cameraView).flash)
        assertEquals(R.drawable.flash_off, shadowOf(flash.drawable).createdFromResId)

        click(activity, "Shoot")
        assertAnalyzes(activity, 750)
        // A shot is also written to the media store under the display name Insect.
        assertEquals("Insect", shadowOf(activity.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        // While paused, a shot starts nothing; after resume, Back finishes the activity.
        controller.pause()
        click(activity, "Shoot")
        assertNull(shadowOf(activity).nextStartedActivity)
        controller.resume()
        click(activity, "Back")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun importedPhotoIsScaledAndAnalyzed() {
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        shadowOf(activity).clearNextStartedActivities()
        // Import clicked while the shot is still being handled starts no picker; after idling, the
        // analyzed bitmap is the shot's 1000 x 750 one.
        viewWithText(activity, "Shoot").performClick()
        viewWithText(activity, "Import").performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        idleUntil { true }
        assertAnalyzes(activity, 750)

        // With nothing pending, Import opens a chooser whose wrapped intent asks for any image
        // type.
        click(activity, "Import")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        val content = picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(content.action, content.type))
        val uri = Uri.parse("content://media/external/images/media/7")
        // Content at this uri reads as a 500 x 500 PNG.
        shadowOf(activity.contentResolver).registerInputStream(uri, FileInputStream(pictureFile(500, 500)))
        shadowOf(activity).clearNextStartedActivities()
        // A cancelled result and an OK result without data both start nothing; only OK with a uri
        // leads to analysis, here at 1000 x 1000.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, Intent().setData(uri))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent())
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        assertAnalyzes(activity, 1000)
    }

    /** Android answers the permission request the way a picker answers: with the names and the grants. */
    private fun deny(activity: CameraActivity) = shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(-1, -1)))

    @Test
    fun deniedPermissionIsAskedAgainUnlessNeverAskAgain() {
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        // Recreating runs creation again, so the new instance makes its own permission request,
        // which the test then answers.
        controller.recreate()
        val activity = controller.get()
        val asked = shadowOf(activity).lastRequestedPermission
        // With a rationale to show, a denial produces a fresh request object.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        deny(activity)
        val askedAgain = shadowOf(activity).lastRequestedPermission
        assertNotSame(asked, askedAgain)

        // Without a rationale, as after never ask again, a denial asks nothing more and the last
        // request stays the same instance.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)
        deny(activity)
        assertSame(askedAgain, shadowOf(activity).lastRequestedPermission)
    }
}
