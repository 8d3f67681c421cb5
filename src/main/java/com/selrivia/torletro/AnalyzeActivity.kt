/*
 * Shows a waiting screen while the bitmap left in the companion object is compressed to JPEG,
 * uploaded as a multipart form to an identification server, and then scored by a second request
 * that uses the returned uuid. Both network calls block, so each runs on its own plain thread, and
 * UI work goes back through runOnUiThread. The first scored result whose second ancestor is
 * Arthropoda is stored in ResultActivity.data, and ResultActivity is started; if none matches, a
 * dialog lets the user go back. Network or parse failures go to processError, which checks
 * connectivity to pick a message and restarts MainActivity. The back key works only when allowBack
 * has been set.
 */
package com.selrivia.torletro

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import io.github.lizhangqu.coreprogress.ProgressHelper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AnalyzeActivity : AppCompatActivity() {
    /**
     * Built in onCreate around the AnalyzeView. It must exist before the request body is built,
     * because the body dereferences it with !!.
     */
    var listener: MyListener? = null
    /**
     * Gates onBackPressed. Only the "Try again" button sets it, and onBackPressed clears it again
     * after one use.
     */
    var allowBack = false

    // This class is for waiting screen.
    // Upload image to inaturalist to get insects identification result.

    // Command:
    // $ curl -F "file=@file.jpeg" https://www.inaturalist.org/computer_vision_demo_uploads
    // response: {uuid: "xxxxxx", ...}
    //
    // To get more info about scores (can be many scores in same result)
    // $ curl https://www.inaturalist.org/computer_vision_demo_uploads/xxxxxx/score
    // response: {results: [{taxon: {..., "ancestors": [{...},{"name": "Arthropoda"},...]}, ...}]}

    val client = OkHttpClient()

    /**
     * If bitmap is null, no upload starts and only the pulsing animations run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analyze)

        listener = MyListener(findViewById(R.id.analyzeView))
        // Start the progress ring empty.
        findViewById<AnalyzeView>(R.id.analyzeView).progress = 0.0f
        findViewById<AnalyzeView>(R.id.analyzeView).invalidate()

        // Do jobs
        if (bitmap != null) {

            findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)

            val byteArrayOutputStream = ByteArrayOutputStream()

            // Quality 100 is the highest JPEG quality. The whole image is compressed into memory
            // before it is sent.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)

            val byteArray = byteArrayOutputStream.toByteArray()


            // A single form part named "file", matching the -F example above. ProgressHelper wraps
            // the body so upload progress is reported to listener.
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file.jpeg",
                                 ProgressHelper.withProgress(RequestBody.create(MediaType.parse("image/jpeg"), byteArray), listener!!))
                .build()
            // The idServer system property replaces the base URL when set; otherwise the default
            // host is used.
            val request = Request.Builder()
                .url(System.getProperty("idServer", "https://www.inaturalist.org") + "/computer_vision_demo_uploads")
                .post(requestBody)
                .build()

            // execute() blocks until the response arrives, so the call cannot run on the main
            // thread.
            Thread(Runnable {
                try {
                    val response = client.newCall(request).execute()
                    val result: String? = response.body()?.string()
                    // If the body is null, nothing further happens on this path and the waiting
                    // screen stays.
                    if (result != null) {
                        Log.i("xxxxxx upload complete", result)
                        val jsonObject = JSONObject(result)
                        // getString throws JSONException when "uuid" is missing, and the catch
                        // below sends that case to processError. getDetail is then called from
                        // this worker thread.
                        val uuid = jsonObject.getString("uuid")
                        getDetail(uuid)
                    }
                } catch (e: IOException) { Log.e("xxxxxx upload error", e.message); processError() }
                catch (e: JSONException) { Log.e("xxxxxx upload error", e.message); processError() }
            }).start()
        }


        // Pulse the image while waiting
        val waitingLength = 7000L

        // Scales from 1.0 to 1.5 over 7 seconds. REVERSE makes each repeat run back down, so the
        // image pulses.
        val waitingAnimation = ValueAnimator.ofFloat(1.0f, 1.5f)
        waitingAnimation.interpolator = AccelerateDecelerateInterpolator()
        waitingAnimation.repeatCount = Int.MAX_VALUE
        waitingAnimation.duration = waitingLength
        waitingAnimation.repeatMode = ValueAnimator.REVERSE
        waitingAnimation.addUpdateListener {
            runOnUiThread {
                findViewById<ImageView>(R.id.imageView).scaleX = waitingAnimation.animatedValue as Float
                findViewById<ImageView>(R.id.imageView).scaleY = waitingAnimation.animatedValue as Float
                findViewById<ImageView>(R.id.imageView).invalidate()
            }
        }
        waitingAnimation.start()

        // Three keyframes make alpha fall from 1.0 through 0.7 to 0.2 in 300 ms. With the default
        // restart mode, alpha jumps back to 1.0 on each repeat, which gives a flicker.
        val textWaitingAnimation = ValueAnimator.ofFloat(1.0f, 0.7f, 0.2f)
        textWaitingAnimation.interpolator = AccelerateDecelerateInterpolator()
        textWaitingAnimation.repeatCount = Int.MAX_VALUE
        textWaitingAnimation.duration = 300L
        textWaitingAnimation.addUpdateListener {
            runOnUiThread {
                findViewById<TextView>(R.id.analyzeText).alpha = textWaitingAnimation.animatedValue as Float
                findViewById<TextView>(R.id.analyzeText).invalidate()
            }
        }
        textWaitingAnimation.start()
    }

    /**
     * Runs on the upload thread, then starts its own thread for the GET of the score endpoint for
     * uuid.
     */
    fun getDetail(uuid: String) {
        val request = Request.Builder()
            .url(System.getProperty("idServer", "https://www.inaturalist.org") + "/computer_vision_demo_uploads/" + uuid + "/score")
            .build()

        Thread(Runnable {
            try {
                val response = client.newCall(request).execute()
                val result: String? = response.body()?.string()
                if (result != null) {
                    Log.i("xxxxxx get info", result)

                    // Parsing happens on the UI thread because each outcome either starts an
                    // activity or shows a dialog.
                    runOnUiThread {
                        // Fill the ring from its current value to full over 300 ms.
                        findViewById<AnalyzeView>(R.id.analyzeView).updateProgress(1.0f)

                        // Parse the result
                        val jsonArray: JSONArray
                        // A body that is not JSON or lacks "results" is a server error; the error
                        // dialog's lookup is network work, so it runs on a worker thread.
                        try {
                            jsonArray = JSONObject(result).getJSONArray("results")
                        } catch (e: JSONException) {
                            Thread(Runnable { processError() }).start()
                            return@runOnUiThread
                        }
                        // Parse json array
                        var found = false
                        // When the array is empty, the range 0..-1 has no elements, so found stays
                        // false and the dialog below is shown.
                        for (i in 0..jsonArray.length()-1) {
                            // Only ancestors[1] is checked; the first matching result in server
                            // order wins. A result without it is not an arthropod.
                            val isArthropoda = jsonArray.getJSONObject(i).optJSONObject("taxon")?.optJSONArray("ancestors")?.optJSONObject(1)?.optString("name") == "Arthropoda"
                            if (isArthropoda) {
                                val thisObject = jsonArray.getJSONObject(i)
                                // The chosen result is passed through ResultActivity's static
                                // field, not through the intent.
                                ResultActivity.data = thisObject

                                val intent = Intent(this, ResultActivity::class.java)

                                // The one-second delay outlasts the 300 ms ring animation.
                                // finish() removes this screen, so pressing back from the results
                                // does not return here.
                                Handler().postDelayed({
                                    startActivity(intent)
                                    finish()
                                }, 1000)
                                found = true
                                break
                            }
                        }

                        if (!found) {
                            // The dialog cannot be cancelled, so only its button dismisses it. The
                            // button sets allowBack before calling onBackPressed, which lets
                            // exactly this one back press finish the activity.
                            AlertDialog.Builder(
                                this)
                                .setCancelable(false)
                                .setTitle("This might not be an insect...")
                                .setMessage("We will try to do it better next time.")
                                .setNeutralButton(
                                    "Try again"
                                ) { _, _ -> allowBack = true; onBackPressed()}
                                .show()
                        }
                    }
                }
            } catch (e: IOException) { Log.e("xxxxxx get result", e.message); processError() }
        }).start()
    }

    /**
     * Called from worker threads because isInternetAvailable does a DNS lookup, and Android does
     * not allow network work on the main thread. That is also why the JSON failure branch above
     * starts a thread for it.
     */
    fun processError() {
        var problem = "No internet connection. Please try again later."
        val msg = "This image will be saved and you can try to identify later."

        // If a host name resolves, the network is up, so the failure is blamed on the server.
        if (isInternetAvailable()) {
            problem = "Server maintenance. Please try again later."
        }

        runOnUiThread {
            AlertDialog.Builder(
                this)
                .setCancelable(false)
                .setTitle(problem)
                .setMessage(msg)
                .setNeutralButton(
                    "Got it"
                ) { _, _ ->
                    val intent = Intent(this, MainActivity::class.java)
                    // On Android, FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                    // NEW_TASK. Together they empty the back stack and make MainActivity the root
                    // of a fresh task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                .show()
        }
    }

    /**
     * Returns true when the host name resolves and false when the lookup throws any exception.
     */
    fun isInternetAvailable(): Boolean {
        try {
            val address: InetAddress = InetAddress.getByName("google.com")
            return !address.equals("")
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Back presses are ignored while waiting. The flag is consumed, so each allowed press needs
     * allowBack set again.
     */
    override fun onBackPressed() {
        if (allowBack) {
            allowBack = false
            super.onBackPressed()
        }
    }
    
    companion object {
        /**
         * Must be set before this activity starts. onCreate reads it once to display and upload
         * the image.
         */
        var bitmap: Bitmap? = null
    }
}
