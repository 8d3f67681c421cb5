/*
 * Runs the camera screen: a CameraKit preview that either captures a photo or takes one picked
 * from the device, scales it to 1000 pixels wide and starts AnalyzeActivity. Both paths put the
 * scaled bitmap in the companion field and in AnalyzeActivity.bitmap before that start. The
 * preview starts in onResume and stops in onPause, and each resume sets the flash back to off.
 * takingPicture marks a pending capture and blocks importing meanwhile.
 */
package com.selrivia.torletro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageButton
import com.wonderkiln.camerakit.CameraKit
import com.wonderkiln.camerakit.CameraKitEventCallback
import com.wonderkiln.camerakit.CameraKitImage
import com.wonderkiln.camerakit.CameraView
import java.io.IOException
import kotlinx.android.synthetic.main.activity_camera.*

class CameraActivity : AppCompatActivity() {

    // Set in takePicture and cleared only in the capture callback or in onCreate.
    var takingPicture = false

    // Shared by all instances; a 1x1 placeholder until the first capture or import replaces it.
    companion object {
        var bitmap : Bitmap
        init {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    fun takePicture(view: View){


        takingPicture = true

        // Torch, the other state flashTouched sets, becomes auto for the shot, while off stays
        // off. The flash stays on auto afterwards, so the next flashTouched turns it off.
        if(cameraView.flash != CameraKit.Constants.FLASH_OFF){
            cameraView.flash = CameraKit.Constants.FLASH_AUTO
        }

        cameraView.captureImage(
                object: CameraKitEventCallback<CameraKitImage> {
                    override fun callback(image: CameraKitImage?) {

                        // save a copy of the photo to the media store
                        val saveURL = MediaStore.Images.Media.insertImage(contentResolver,
                                image!!.getBitmap(),
                                "Insect",
                                "Insect from Insect Identification")
                        // insertImage gives null when saving fails, and analysis goes ahead
                        // anyway.
                        Log.i("xxxxxx saved photo", saveURL ?: "not saved")

                        takingPicture = false

                        // analyze the photo

                        val analyzeIntent : Intent = Intent(this@CameraActivity, AnalyzeActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                        }

                        // Width becomes 1000 and height keeps the proportion with integer
                        // division: 3024x4032 gives 1000 * 4032 / 3024 = 1333.3, so 1000x1333.
                        // Filtering is off.
                        bitmap = Bitmap.createScaledBitmap(image.getBitmap(), 1000, 1000 * image.getBitmap().height / image.getBitmap().width, false)
                        // Both fields refer to this one bitmap, set before the activity starts.
                        AnalyzeActivity.bitmap = bitmap
                        startActivity(analyzeIntent)

                    }
                }
        )
    }

    fun backButtonTouched(view: View){
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        takingPicture = false

        requestPermission()
    }

    override fun onResume() {
        super.onResume()
        // The preview restarts on every resume, and the flash and its icon are forced back to off.
        cameraView.start()
        cameraView.flash = CameraKit.Constants.FLASH_OFF
        flashButton.setImageResource(R.drawable.flash_off)
    }

    override fun onPause() {
        cameraView.stop()
        super.onPause()
    }

    // Any state other than off, including the auto left by a capture, goes to off, and off goes to
    // torch. The icon follows.
    fun flashTouched(view: View){
        if(cameraView.flash == CameraKit.Constants.FLASH_OFF){
            cameraView.flash = CameraKit.Constants.FLASH_TORCH
            flashButton.setImageResource(R.drawable.flash_on)
        }else{
            cameraView.flash = CameraKit.Constants.FLASH_OFF
            flashButton.setImageResource(R.drawable.flash_off)
        }
    }

    // Opens a chooser for openable image content; the pick returns to onActivityResult with
    // request code 0.
    fun importPhotoTouched(view: View){
        if(takingPicture)
            return

        val intent  = Intent(Intent.ACTION_GET_CONTENT).apply { addCategory(Intent.CATEGORY_OPENABLE) }
        intent.setType("image/*")

        startActivityForResult( Intent.createChooser(intent, "Select Photo"), 0)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 matches importPhotoTouched. Only a picked image (RESULT_OK with a uri) goes
        // on to analysis.
        if(requestCode == 0 && resultCode == RESULT_OK && data?.data != null){

            Log.i("xxxxxx result code", resultCode.toString())

            val imageUri: Uri? = data.data

            // An image that can't be read or decoded leaves the camera screen as it is.
            var image = try { MediaStore.Images.Media.getBitmap(contentResolver, imageUri) } catch (e: IOException) { null } ?: return

            // Same scaling as the capture path: a 1200x800 image gives 1000 * 800 / 1200 = 666, so
            // 1000x666.
            bitmap = Bitmap.createScaledBitmap(image, 1000, 1000 * image.height / image.width, false)
            AnalyzeActivity.bitmap = bitmap

            val intent = Intent(this, AnalyzeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
            startActivity(intent)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode == 1){
            // Only the first result, write, is checked. A denial asks again, so the prompt repeats
            // until it is granted, unless the user chose not to be asked again. An empty result is
            // a cancelled request and is not repeated.
            if(grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                requestPermission()
            }
        }
    }

    // Requests both storage permissions with code 1 when either is missing, and does nothing when
    // both are granted.
    fun requestPermission(){


        val permissionCheckWrite = ContextCompat.checkSelfPermission(this@CameraActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionCheckRead = ContextCompat.checkSelfPermission(this@CameraActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        if(permissionCheckWrite != PackageManager.PERMISSION_GRANTED || permissionCheckRead != PackageManager.PERMISSION_GRANTED){

            ActivityCompat.requestPermissions(this@CameraActivity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE) ,1)

        }
    }



}
