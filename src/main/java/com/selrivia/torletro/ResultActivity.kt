/*
 * Shows the result held in the companion's JSON object: extractData copies its score, names,
 * family, genus and photo URLs into the d-fields, then updateInfo puts them on screen, loads a
 * Wikipedia page and adds one thumbnail per photo. onCreate must call extractData before
 * updateInfo, because updateInfo only reads the fields. The main image comes from
 * CameraActivity.bitmap. Before each preview is started, ImagePreviewActivity's static fields are
 * set. Once a page finishes loading, injectJS runs a script from the assets inside the WebView,
 * and saveTouched stores the fields as an Item and restarts MainActivity in a new task.
 */
package com.selrivia.torletro

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout

import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_result.*

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * In which results of observation and classification
 * request are shown.
 */
class ResultActivity : AppCompatActivity() {

    /**
     * Stays 0.0 when "combined_score" is missing; any value above 50 raises the success counter in
     * extractData.
     */
    var dscore: Double = 0.0
    var dcommonName = ""
    var dname = ""
    var dfamily = ""
    var dgenus = ""
    /**
     * Medium-size URLs, kept index-aligned with dphotosBig so that a tapped thumbnail can hand
     * over its original-size URL.
     */
    var dphotos: MutableList<String> = ArrayList()
    var dphotosBig: MutableList<String> = ArrayList()

    /**
     * An activity is being created
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        imageMain.clipToOutline = true
        imageMain.setImageBitmap(CameraActivity.bitmap)

        // The preview activity reads previewDrawable from a static field, so it is set before
        // startActivity; "imagePreview" is the shared element name used for the transition.
        imageMain.setOnClickListener {
            val intent = Intent(this@ResultActivity, ImagePreviewActivity::class.java)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@ResultActivity, this@ResultActivity.imageMain, "imagePreview")
            ImagePreviewActivity.previewDrawable = imageMain.drawable
            startActivity(intent, options.toBundle())
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true

        extractData()
        updateInfo()
    }

    /**
     * Show information on the screen
     */
    fun updateInfo() {
        // The percent sign is appended outside the format string, where a bare % would be read as
        // a specifier; for example 87.456 gives "Accuracy score: 87.46%".
        accuracyScore.text = String.format("Accuracy score: %.2f", dscore) + "%"

        familyName.text = "family" + " | " + capitalizeLetters(dfamily)
        genus.text = "genus" + " | " + capitalizeLetters(dgenus)
        scientificName.text = capitalizeLetters(dname)
        commonName.text = capitalizeLetters(dcommonName)

        val url = "https://en.wikipedia.org/wiki/" + dname.toLowerCase()

        // The client is set before loadUrl so that onPageFinished fires for this load; injectJS
        // then runs after every page that finishes in this view.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectJS()
            }
        }
        webView.loadUrl(url)

        Log.i("xxxxxx url", url)

        for (i in dphotos.indices) {
            val imageView = ImageView(this)

            // Each thumbnail is square, with its side equal to the scroll view's layout width, so
            // a MATCH_PARENT or WRAP_CONTENT constant would pass through as both sizes.
            val linearParams = LinearLayout.LayoutParams(scrollView.layoutParams.width,
                    scrollView.layoutParams.width)
            linearParams.setMargins(0, 0, 0, 10)
            imageView.layoutParams = linearParams

            imageView.scaleType = ImageView.ScaleType.CENTER_CROP

            // Picasso loads asynchronously, so a tap before loading finishes hands the preview
            // whatever drawable the view holds at that moment.
            Picasso.get().load(dphotos[i]).into(imageView)

            scrollViewContent.addView(imageView)

            imageView.setOnClickListener{
                val intent = Intent(this@ResultActivity, ImagePreviewActivity::class.java)

                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@ResultActivity, imageView, "imagePreview")
                ImagePreviewActivity.previewDrawable = imageView.drawable
                // Uses the loop index i, which relies on dphotos and dphotosBig staying aligned.
                ImagePreviewActivity.originalUrl = dphotosBig[i]
                startActivity(intent, options.toBundle())
            }
        }
    }

    /**
     * Read data from the stored JSONObject
     */
    fun extractData() {
        // Each lookup is caught on its own, so a missing key leaves its field at the default and
        // the rest of the parsing still runs.
        try {
            dscore = data.getDouble("combined_score")
        } catch (e: JSONException) {

        }

        // The "success" count in the "main" preferences rises each time extractData runs with a
        // score above 50, including when onCreate runs again.
        if (dscore > 50) {
            val sharedPref = getSharedPreferences("main", Context.MODE_PRIVATE)

            val value = sharedPref.getInt("success", 0)
            val editor = sharedPref.edit()

            editor.putInt("success", value + 1)
            editor.apply()
        }
        Log.i("xxxxxx score", dscore.toString())

        // Starts empty, so later lookups throw caught JSONExceptions instead of failing, and the
        // loops below run zero times.
        var taxon = JSONObject()

        try {
            taxon = data.getJSONObject("taxon")
        } catch (e: JSONException) {

        }

        try {
            dcommonName = taxon.getString("preferred_common_name")
        } catch (e: JSONException) {

        }

        try {
            dname = taxon.getString("name")
        } catch (e: JSONException) {

        }

        // With no common name, the scientific name is shown in both places.
        if (dcommonName.equals("")) {
            dcommonName = dname
        }

        Log.i("xxxxxx name", dname)
        Log.i("xxxxxx common name", dcommonName)

        var relatives = JSONArray()

        try {
            relatives = taxon.getJSONArray("ancestors")
        } catch (e: JSONException) {

        }

        var anc: JSONObject
        var rank: String

        // If several ancestors share a rank, the last one in the array wins.
        for (i in 0 .. relatives.length() - 1) {
            anc = relatives.getJSONObject(i)
            rank = ""

            try {
                rank = anc.getString("rank")
            } catch (e: JSONException) {

            }

            if (rank == "family") {
                try {
                    dfamily = anc.getString("name")
                } catch (e: JSONException) {

                }
                Log.i("xxxxxx family", dfamily)
            }

            if (rank == "genus") {
                try {
                    dgenus = anc.getString("name")
                } catch (e: JSONException) {

                }
                Log.i("xxxxxx genus", dgenus)
            }
        }

        var taxonPhotos = JSONArray()

        try {
            taxonPhotos = taxon.getJSONArray("taxon_photos")
        } catch (e: JSONException) {

        }

        // Medium and original URLs are both read before either is added, so index i of dphotos and
        // dphotosBig refers to the same photo.
        for (i in 0 .. taxonPhotos.length() - 1) {
            try {
                // If either URL is missing, the exception is thrown before any add, so that photo
                // is skipped in both lists.
                val medium = taxonPhotos.getJSONObject(i).getJSONObject("photo").getString("medium_url")
                dphotosBig.add(taxonPhotos.getJSONObject(i).getJSONObject("photo").getString("original_url"))
                dphotos.add(medium)
            } catch (e: JSONException) {

            }
        }
        Log.i("xxxxxx photo", dphotos.size.toString())

    }

    /**
     * Back button is touched
     * Closes this activity
     *
     * @param view back button
     */
    fun backTouched(view: View) {
        onBackPressed()
    }

    /**
     * Open a website with more info about specimen
     */
    fun openInBrowser(view: View) {
        val url = "https://en.wikipedia.org/wiki/" + dname.toLowerCase()

        // Opens the same page as the WebView in an app that handles the URL.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    @Throws(IOException::class)
    fun saveTouched(view: View) {
        val db = DatabaseController(applicationContext)

        val item = Item()
        item.commonName = dcommonName
        item.scientificName = dname
        item.family = dfamily
        item.genus = dgenus
        item.score = dscore.toString()
        item.saveBitmapToImage(CameraActivity.bitmap, applicationContext)
        // Only the medium-size URLs are saved with the item.
        item.images = dphotos

        db.saveItem(item)

        val intent = Intent(this, MainActivity::class.java)
        // Together with NEW_TASK, this clears the current task, so MainActivity becomes its only
        // activity and back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun injectJS() {
        var str: String? = null
        try {
            // The script is read again from the assets every time a page finishes loading.
            val ins: InputStream = assets.open("webext.js")

            // read the source of the injected js into a string
            val inputStreamReader = InputStreamReader(ins, Charsets.UTF_8)
            val bufferedReader = BufferedReader(inputStreamReader)
            str = bufferedReader.use { it.readText() }
        } catch (e: Exception) {
        }

        if (str != null) {
            // Newlines are stripped so the source fits into a single javascript: URL, which calls
            // it as (source)().
            str = str.replace("\n", "")

            Log.i("xxxxxx webext", str)
            webView.loadUrl("javascript:(" + str + ")()")
            // The view is made fully opaque only after a script has run; if the asset can't be
            // read, alpha is left as it was.
            webView.alpha = 1f
        }
    }

    fun capitalizeLetters(str: String): String {
        var result = ""

        for (i in 0 .. str.length - 1) {
            // Upper-cases the first character and each character after a space, and copies the
            // rest unchanged, so "passer domesticus" becomes "Passer Domesticus"; an empty string
            // returns "".
            if (i == 0 || (i > 0 && str[i - 1] == ' ')) {
                result += Character.toUpperCase(str[i])
            } else {
                result += str[i]
            }
        }

        return result
    }

    companion object {

        /**
         * Shared by all instances; extractData reads whatever object is here when onCreate runs,
         * and an empty object leaves every field at its default.
         */
        var data = JSONObject()
    }
}
