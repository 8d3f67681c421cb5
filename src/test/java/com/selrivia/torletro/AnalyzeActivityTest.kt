/*
 * Drives AnalyzeActivity under Robolectric against a local identification server and checks which
 * screen or dialog follows each answer. Before each test, photo() seeds AnalyzeActivity.bitmap and
 * resets ResultActivity.data. Each test then points the idServer property at a server: StandIn
 * with canned results, an HttpServer that answers 502, or a port where nothing listens. It builds
 * the activity and waits with idleUntil for the next started activity or the latest dialog. The
 * rose and insect fragments build candidate results, and their ancestor lists decide which
 * candidate is taken as the insect.
 */
package com.selrivia.torletro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyzeActivityTest {
    /**
     * A plant candidate with the highest score; its ancestors hold no Arthropoda, so it must not
     * be picked.
     */
    private val rose = """{"combined_score": 95, "taxon": {"name": "rosa", "ancestors": [{"name": "Plantae"}, {"name": "Tracheophyta"}]}}"""
    /**
     * An arthropod candidate with the given name at score 80; two of them in one answer check that
     * the first one in the list wins.
     */
    private fun insect(name: String) = """{"combined_score": 80, "taxon": {"name": "$name", "ancestors": [{"name": "Animalia"}, {"name": "Arthropoda"}]}}"""

    @Before
    fun photo() {
        hostPicasso()
        // ResultActivity.data is a shared static, so resetting it keeps a taxon left by an earlier
        // test from satisfying the name assertion.
        ResultActivity.data = JSONObject()
        // 1000 x 750 is the size CameraActivityTest expects after a 2000 x 1500 shot is scaled.
        AnalyzeActivity.bitmap = Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888)
    }

    /**
     * setup() runs create, start and resume, so the request goes out as the activity comes up.
     */
    private fun analyze(): AnalyzeActivity = Robolectric.buildActivity(AnalyzeActivity::class.java).setup().get()

    /**
     * Polls up to idleUntil's 30 s for any dialog; the cast fails if the latest one is not a
     * support AlertDialog.
     */
    private fun dialog(): AlertDialog {
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() != null })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun firstArthropodOpensTheResult() {
        // Only a kingdom and no Arthropoda, so it is skipped even though its score of 90 beats the
        // insects' 80.
        val noAncestry = """{"combined_score": 90, "taxon": {"name": "unplaced", "ancestors": [{"name": "Animalia"}]}}"""
        // Order matters: plant, animal without a phylum, empty object, then two insects; the
        // expected pick is the fourth entry, musca domestica.
        StandIn("[$rose, $noAncestry, {}, ${insect("musca domestica")}, ${insect("apis mellifera")}]").use {
            val activity = analyze()
            assertSame(AnalyzeActivity.bitmap, (activity.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap)
            // Back is pressed while the request is still running, and the activity must stay open.
            activity.onBackPressed()
            assertFalse(activity.isFinishing)

            // Starting ResultActivity happens after the response arrives, so the test polls
            // instead of idling once.
            assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
            assertEquals(ResultActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertEquals("musca domestica", ResultActivity.data.getJSONObject("taxon").getString("name"))
            assertTrue(activity.isFinishing)
            // progress is a fraction where 1f means the ring is full.
            assertEquals(1f, activity.findViewById<AnalyzeView>(R.id.analyzeView).progress)
            // The upload's progress reached the ring's listener on the main thread, up to the whole body.
            assertEquals("1.0", ShadowLog.getLogsForTag("xxxxxxx progress").last().msg.split(" ")[2])
        }
    }

    @Test
    fun noArthropodIsNotAnInsect() {
        // Only the plant comes back, so no candidate has Arthropoda among its ancestors.
        StandIn("[$rose]").use {
            val activity = analyze()
            val dialog = dialog()
            assertTrue(texts(dialog.window!!.decorView).contains("This might not be an insect..."))
            // The neutral button closes the dialog; finishing comes after further looper work,
            // hence the polling.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            assertTrue(idleUntil { activity.isFinishing })
        }
    }

    /**
     * Either text passes, so the two failure tests below do not depend on which message a 502 page
     * or a refused connection yields.
     */
    private fun assertErrorDialog(): AlertDialog {
        val dialog = dialog()
        assertTrue(texts(dialog.window!!.decorView).any { it == "No internet connection. Please try again later." || it == "Server maintenance. Please try again later." })
        return dialog
    }

    @Test
    fun serverErrorPageShowsTheErrorDialog() {
        // Port 0 lets the system choose a free port; every path answers 502 with an HTML body
        // instead of JSON.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(502, 0); it.responseBody.use { body -> body.write("<html>Bad gateway</html>".toByteArray()) } }
        server.start()
        System.setProperty("idServer", "http://127.0.0.1:${server.address.port}")
        analyze()
        assertErrorDialog()
        server.stop(0)
    }

    @Test
    fun networkFailureShowsTheErrorDialog() {
        // Binds a free port and closes it at once, so a connection to that port is expected to be
        // refused.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("idServer", "http://127.0.0.1:$closed")
        val activity = analyze()
        val dialog = assertErrorDialog()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // idleUntil { true } runs the main looper for a single 10 ms step.
        idleUntil { true }
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The error dialog's button returns to MainActivity as a new task that clears the back
        // stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
    }
}
