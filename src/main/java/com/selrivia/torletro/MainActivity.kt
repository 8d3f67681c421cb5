/*
 * Runs the home screen, a grid of saved items read from DatabaseController and reloaded in every
 * onStart. In select mode a tap toggles that item's selection; otherwise the item goes to
 * ResultOpenActivity. The bottom-sheet fragments hold a reference to this activity and call back
 * into its public methods, which chain into further sheets. A rating prompt is controlled by the
 * "success" and "stop review" keys in the "main" SharedPreferences. Feedback is posted on a
 * background thread through FeedbackRunnable.
 */
package com.selrivia.torletro

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageButton
import android.widget.Toast
import okhttp3.MultipartBody
import okhttp3.Request

class MainActivity : AppCompatActivity() {
    /**
     * The adapter and sheets are created once with the activity and reused on every show.
     */
    val galleryAdapter = GalleryAdapter(this)

    val bottomSheet = SupportFragment()
    val bottomSheetSorry = SorryFragment()
    val bottomSheetThankyou = ThankyouFragment()
    val bottomSheetRating = RatingFragment()

    /**
     * The same store link is copied by "Share this app" and opened by openStoreRating.
     */
    val appStoreUri = "https://play.google.com/store/apps/details?id=com.example.torletro"

    val bottomSheetRatingConfirm = RatingConfirmFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val db = DatabaseController(applicationContext)

        galleryAdapter.setItemsValues(db.getItems())
        findViewById<GridView>(R.id.galleryView).adapter = galleryAdapter

        findViewById<GridView>(R.id.galleryView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Toggles the flag at position i and redraws. The delete button is visible only
                // while at least one item is selected.
                if (galleryAdapter.enableSelect) {
                    galleryAdapter.select[i] = !galleryAdapter.select[i]
                    galleryAdapter.notifyDataSetChanged()

                    if (galleryAdapter.selectCount() > 0)
                        findViewById<ImageButton>(R.id.deleteButton).visibility = View.VISIBLE
                    else
                        findViewById<ImageButton>(R.id.deleteButton).visibility = View.GONE

                } else {
                    // The tapped item is handed over through a static property, not intent extras.
                    ResultOpenActivity.item = galleryAdapter.items[i]
                    val intent = Intent(this@MainActivity, ResultOpenActivity::class.java)
                    startActivity(intent)
                }
            }

        }

        // These sheets call back into this activity, for example positiveRating and submitFeedback.
        bottomSheet.mainActivity = this
        bottomSheetRating.mainActivity = this
        bottomSheetRatingConfirm.mainActivity = this
    }

    override fun onStart() {
        super.onStart()
        val db = DatabaseController(applicationContext)
        // Reloading on each start picks up items saved while other activities were in front. On
        // first launch this repeats the load done in onCreate.
        galleryAdapter.setItemsValues(db.getItems())


        val preferences = getSharedPreferences("main", Context.MODE_PRIVATE)
        val success = preferences.getInt("success", 0)
        val stopReview = preferences.getBoolean("stop review", false)
        Log.i("xxxxxx success", success.toString() + " " + stopReview.toString())

        // The rating sheet appears on every start while success is positive. This stops once
        // stopReview sets the flag or resetSuccess sets the counter to 0.
        if (success > 0 && !stopReview) {
            bottomSheetRating.show(supportFragmentManager, "RatingFragment")
        }
    }

    fun cameraTouched(view: View) {
        startActivity(Intent(this, CameraActivity::class.java))
    }

    fun homeSelectTouched(view: View) {
        // Switching mode either way clears all selections and hides delete, and the button icon
        // shows the new mode.
        galleryAdapter.enableSelect = !galleryAdapter.enableSelect
        galleryAdapter.clearSelect()
        findViewById<ImageButton>(R.id.deleteButton).visibility = View.GONE

        if (galleryAdapter.enableSelect)
            findViewById<ImageButton>(R.id.homeSelectButton).setImageResource(R.drawable.select_button_active)
        else
            findViewById<ImageButton>(R.id.homeSelectButton).setImageResource(R.drawable.select_button)
    }

    fun deleteTouched(view: View) {
        AlertDialog.Builder(this)
                .setTitle("Delete Confirm")
                .setMessage("Are you sure you want to delete " + galleryAdapter.selectCount().toString() + " item(s)?")
                .setNegativeButton("Delete", object : DialogInterface.OnClickListener {
                    // Resets the select icon and hides delete before the adapter removes the
                    // selected items through a new DatabaseController.
                    override fun onClick(di: DialogInterface, i: Int) {
                        Log.i("xxxxxx delete", "yes")
                        findViewById<ImageButton>(R.id.homeSelectButton).setImageResource(R.drawable.select_button)
                        findViewById<ImageButton>(R.id.deleteButton).visibility = View.GONE
                        galleryAdapter.proceedDelete(DatabaseController(applicationContext))
                    }
                })
                .setNeutralButton("Cancel", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        Log.i("xxxxxx delete", "no")
                        // Cancel goes through homeSelectTouched, which flips select mode and
                        // clears every selection.
                        homeSelectTouched(view)
                    }

                })
                .show()
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun supportTouched(view: View) {
        // getPackageInfo can throw NameNotFoundException, hence the @Throws on this method.
        AlertDialog.Builder(this)
                .setTitle("Insect Id v" + packageManager.getPackageInfo(packageName, 0).versionName)
                .setItems(arrayOf("Report a problem", "Share this app")) { dialogInterface: DialogInterface, i: Int ->
                    if (i == 0) {
                        showFeedbackDialog()
                    }
                    // Item 0 opens the feedback sheet and item 1 copies the store link to the
                    // clipboard.
                    if (i == 1) {
                        Toast.makeText(this, "App link is copied to clipboard", Toast.LENGTH_LONG).show()
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.primaryClip = ClipData.newRawUri("Insect Id", Uri.parse(appStoreUri))
                    }
                }
                .setNeutralButton("Close", null)
                .show()
    }


    fun showFeedbackDialog() {
        bottomSheet.show(supportFragmentManager, "SupportFragment")
        // Passes true here while negativeRating passes false. Both set resetOnNextResume
        // afterwards.
        bottomSheet.resetState(true)
        bottomSheet.resetOnNextResume = true
    }

    fun submitFeedback(email: String, message: String) {
        // rate is fixed at "0", and the app label is appended to the email. The message is
        // prefixed with the version name, so version "1.2" and "crash" send "1.2 crash".
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("rate", "0")
                .addFormDataPart("email", "$email [Insect Id Android]")
                .addFormDataPart("message", packageManager.getPackageInfo(packageName, 0).versionName + " " + message)
                .build()

        val request = Request.Builder()
                .url(System.getProperty("feedbackServer", "https://reviews.example/plantid/review"))
                .post(body)
                .build()

        // The request runs off the main thread because Android forbids network calls there. The
        // thank-you sheet shows at once, without waiting for the result.
        Thread(FeedbackRunnable(request)).start()

        bottomSheetThankyou.show(supportFragmentManager, "ThankyouFragment")
    }

    fun showSorryDialog() {
        bottomSheetSorry.show(supportFragmentManager, "SorryFragment")
    }

    fun showThankyouDialog() {
        bottomSheetThankyou.show(supportFragmentManager, "ThankyouFragment")
    }

    fun positiveRating() {
        bottomSheetRatingConfirm.show(supportFragmentManager, "RatingConfirmFragment")
    }

    fun negativeRating() {
        bottomSheet.show(supportFragmentManager, "SupportFragment")
        bottomSheet.resetState(false)
        bottomSheet.resetOnNextResume = true
    }

    /**
     * After opening the store page it sets the stop flag, so onStart stops showing the rating
     * sheet.
     */
    fun openStoreRating() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUri))
        startActivity(intent)
        showThankyouDialog()
        stopReview()
    }

    fun stopReview() {
        val editor = getSharedPreferences("main", Context.MODE_PRIVATE).edit()
        editor.putBoolean("stop review", true)
        editor.apply()
    }

    fun resetSuccess() {
        val editor = getSharedPreferences("main", Context.MODE_PRIVATE).edit()
        editor.putInt("success", 0)
        editor.apply()
    }

}
