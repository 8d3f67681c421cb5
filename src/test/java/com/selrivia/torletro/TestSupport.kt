package com.selrivia.torletro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/* What the tests share: the host's parts that Robolectric leaves out, and the stand-in server. */

/** Android creates the manifest's providers before the app starts; Robolectric does not. */
fun hostPicasso() {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
}

/** Lets the main looper and its clock run, 10 ms at a time, until [done] or 30 s have passed. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 30000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

fun texts(root: View): List<String> = when (root) {
    is TextView -> listOf(root.text.toString())
    is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    else -> listOf()
}

/** The view that shows [text]. */
fun viewWithText(activity: Activity, text: String): View {
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    return find(activity.window.decorView)!!
}

/** Clicks the view that shows [text], as a user would. */
fun click(activity: Activity, text: String) {
    viewWithText(activity, text).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The score, names, family and genus that a result screen shows. */
fun shown(activity: Activity) = listOf(R.id.accuracyScore, R.id.commonName, R.id.scientificName, R.id.familyName, R.id.genus)
        .map { activity.findViewById<TextView>(it).text.toString() }

/** A result screen loads [url] in its web view, injects webext.js once the page has finished and opens [url] in the browser. */
fun assertArticle(activity: Activity, url: String) {
    val view = activity.findViewById<WebView>(R.id.webView)
    assertEquals(url, shadowOf(view).lastLoadedUrl)
    shadowOf(view).webViewClient.onPageFinished(view, url)
    assertTrue(shadowOf(view).lastLoadedUrl.startsWith("javascript:(function"))
    assertEquals(1f, view.alpha)
    click(activity, "Open in browser")
    val browser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)
    assertEquals(url, browser.data.toString())
}

/** Saves an identification through the app's own database code, dated Dec [day], 2026. */
fun saveItem(context: Context, name: String, day: Int, images: List<String> = listOf(), photo: Bitmap? = null) {
    val item = Item()
    item.commonName = "$name fly"
    item.scientificName = "musca $name"
    item.family = "muscidae"
    item.genus = "musca"
    item.score = "87.456"
    item.images = images
    item.time = GregorianCalendar(2026, 11, day).timeInMillis.toString()
    item.saveBitmapToImage(photo, context)
    DatabaseController(context).saveItem(item)
}

/** A picture file of [width] x [height] for the stand-in camera and the picker. */
fun pictureFile(width: Int, height: Int): File {
    val file = File.createTempFile("picture", ".png")
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The stand-in server of stubs/ on loopback, answering with [results]; the app is pointed at it. */
class StandIn(results: String) : Closeable {
    private val process: Process
    private val output: BufferedReader

    init {
        val file = File.createTempFile("results", ".json")
        file.writeText(results)
        process = ProcessBuilder("python3", "stubs/server.py", file.path).start()
        output = process.inputStream.bufferedReader()
        val port = output.readLine().removePrefix("port ")
        System.setProperty("idServer", "http://127.0.0.1:$port")
        System.setProperty("feedbackServer", "http://127.0.0.1:$port/review")
    }

    /** The next feedback form that the server got, as a line of JSON. */
    fun feedback(): String = output.readLine()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
