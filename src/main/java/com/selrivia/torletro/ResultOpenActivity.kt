/*
 * Displays one identification result, read entirely from the shared companion `item`, which must
 * be assigned before this activity starts. onCreate loads the local main image, configures the
 * WebView and calls updateInfo. updateInfo fills the score and names, loads the Wikipedia page and
 * adds one square image per URL. When a page finishes loading, injectJS runs the bundled script.
 * Tapping any image stores its drawable in ImagePreviewActivity.previewDrawable and opens that
 * activity with a shared-element transition named "imagePreview".
 */
package com.selrivia.torletro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.io.File

class ResultOpenActivity : AppCompatActivity() {

    companion object {
        /**
         * Static and shared by every instance, so a result assigned here stays visible to any
         * later launch until it is replaced.
         */
        var item = Item()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        val imageView = findViewById<ImageView>(R.id.imageMain)
        imageView.clipToOutline = true

        // `image` is a local file path; an empty string or a missing file leaves the view without
        // a loaded image.
        if (ResultOpenActivity.item.image != "") {
            val file = File(ResultOpenActivity.item.image)
            if (file.exists()) {
                Picasso.get().load(file).into(imageView)
            }
        }

        findViewById<ImageView>(R.id.imageMain).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@ResultOpenActivity, ImagePreviewActivity::class.java)
                val view = findViewById<ImageView>(R.id.imageMain)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@ResultOpenActivity,
                        view, "imagePreview")
                // The drawable is handed over through a static field, not through the intent, and
                // must be set before startActivity so the preview can read it.
                ImagePreviewActivity.previewDrawable = view.drawable
                startActivity(intent, options.toBundle())
            }
        })

        // INVISIBLE hides the button but keeps its layout space, unlike GONE.
        findViewById<Button>(R.id.saveButton).visibility = View.INVISIBLE

        // JavaScript must be enabled for the javascript: URL that injectJS loads to run; the last
        // two settings make the page zoom out to fit the view width.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.defaultTextEncodingName = "utf-8"
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        // Runs after the settings above so the first page load already uses them.
        updateInfo()
    }

    fun updateInfo()
    {
        // Two decimals, then "%" on the next line: a score of 87.456 shows as "Accuracy score:
        // 87.46%".
        val str = String.format("Accuracy score: %.2f", ResultOpenActivity.item.score.toDouble())
        findViewById<TextView>(R.id.accuracyScore).text = "$str%"

        findViewById<TextView>(R.id.familyName).text = "family | " + capitalizeLetters(ResultOpenActivity.item.family)
        findViewById<TextView>(R.id.genus).text = "genus | " + capitalizeLetters(ResultOpenActivity.item.genus)
        findViewById<TextView>(R.id.scientificName).text = capitalizeLetters(ResultOpenActivity.item.scientificName)
        findViewById<TextView>(R.id.commonName).text = capitalizeLetters(ResultOpenActivity.item.commonName)

        // The lowercased scientific name becomes the page title, e.g. "Quercus robur" gives
        // ".../wiki/quercus robur"; openInBrowser builds the same URL.
        val url = "https://en.wikipedia.org/wiki/" + ResultOpenActivity.item.scientificName.toLowerCase()
        // The client is set before loadUrl so this load reports completion; injectJS then runs
        // after every finished page, including pages reached through links.
        findViewById<WebView>(R.id.webView).webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectJS()
            }
        }
        findViewById<WebView>(R.id.webView).loadUrl(url)
        Log.i("xxxxxx url", url)

        // Every call appends views again, so calling updateInfo twice duplicates the gallery.
        for (index in 0 until ResultOpenActivity.item.images.size) {
            val imageUrl = ResultOpenActivity.item.images[index]
            // Blank or whitespace-only entries get no view.
            if (imageUrl.trim() == "") continue
            val imageView = ImageView(this)
            val scrollView = findViewById<ScrollView>(R.id.scrollView)
            val imageWidth = scrollView.layoutParams.width
            // The scroll view's layout-params width is used for both sides, giving square images.
            val params = LinearLayout.LayoutParams(imageWidth, imageWidth)
            params.setMargins(0, 0, 0, 10)
            imageView.layoutParams = params
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP

            Picasso.get().load(imageUrl).into(imageView)
            findViewById<LinearLayout>(R.id.scrollViewContent).addView(imageView)

            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(this@ResultOpenActivity, ImagePreviewActivity::class.java)
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@ResultOpenActivity,
                            imageView, "imagePreview")
                    // Picasso loads asynchronously, so the drawable is whatever the view shows at
                    // tap time.
                    ImagePreviewActivity.previewDrawable = imageView.drawable
                    startActivity(intent, options.toBundle())
                }
            })
        }
    }

    fun backTouched(view: View)
    {
        onBackPressed()
    }

    fun openInBrowser(view: View)
    {
        val url = "https://en.wikipedia.org/wiki/" + ResultOpenActivity.item.scientificName.toLowerCase()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * Leaves the screen exactly as the back action does.
     */
    fun saveTouched(view: View)
    {
        onBackPressed()
    }

    // Runs the bundled webext.js script on the loaded page and reveals the web view.
    private fun injectJS() {
        // Stays null if the asset cannot be opened or read; then nothing is injected and the
        // WebView's alpha is left unchanged.
        var script: String? = null
        try {
            val inputStream = this.assets.open("webext.js")
            script = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) { }

        if (script != null) {
            // The script is sent as one javascript: URL, wrapped in parentheses and called, so the
            // asset must be a single function expression. It must not depend on line breaks, such
            // as // comments or automatic semicolons.
            script = script.replace("\n", "")
            Log.i("xxxxxx webext", script)
            findViewById<WebView>(R.id.webView).loadUrl("javascript:($script)()")
            findViewById<WebView>(R.id.webView).alpha = 1.0f
        }
    }

    /**
     * Uppercases the first character and every character that follows a space, leaving the rest
     * unchanged: "quercus robur" becomes "Quercus Robur", and "" stays "".
     */
    fun capitalizeLetters(str: String): String {
        var result = ""
        for (i in str.indices) {
            if (i == 0 || str[i - 1] == ' ') result += Character.toUpperCase(str[i])
            else result += str[i]
        }
        return result
    }
}
