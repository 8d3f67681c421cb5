/*
 * Holds one saved identification result. At construction, time is set to epoch milliseconds as a
 * string, and that value is both the timestamp and the image file name. images becomes a
 * comma-joined string through imagesString and is parsed back by setImages. saveBitmapToImage
 * writes a JPEG into app-private storage and records its path in image.
 */
package com.selrivia.torletro

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class Item {
    var id = -1
    var commonName = ""
    var scientificName = ""
    var family = ""
    var genus = ""
    var score = ""
    var image = ""
    var images: List<String> = ArrayList()

    var time = ""

    init {
        // Stored as decimal milliseconds because getTimeString parses it back with toLong.
        time = Calendar.getInstance().time.time.toString()
    }

    fun imagesString(): String{
        return images.joinToString(",")
    }

    fun setImages(imageString: String) {
        // Reverses imagesString. "a,b" gives two entries, while an empty string gives a list with
        // one empty entry.
        images = imageString.split(Regex(",")).toMutableList()
    }

    fun getTimeString(): String {
        val date = Date(time.toLong())
        // Date.month is zero-based, so index 2 picks "Mar". Date.year counts from 1900, so 1900 is
        // added back.
        return monthString[date.month] + " " + date.date.toString() + ", " + (date.year + 1900).toString()

    }

    @Throws(IOException::class)
    fun saveBitmapToImage(bm: Bitmap?, context: Context) {
        // A null bitmap returns early and leaves image unchanged.
        if (bm == null)
            return

        val directory = context.getDir("image", Context.MODE_PRIVATE)
        // The file is named after time, so items created in different milliseconds get different
        // files. JPEG quality 100 is the highest setting.
        val filePath = File(directory, "$time.jpeg")
        val fos = FileOutputStream(filePath)
        // Use the compress method on the BitMap object to write image to the OutputStream
        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.close()
        // image is set only after the stream closes. If opening or closing the stream throws,
        // image keeps its old value.
        image = filePath.path
    }

    companion object {

        val monthString = arrayOf(
                "Jan",
                "Feb",
                "Mar",
                "Apr",
                "May",
                "Jun",
                "Jul",
                "Aug",
                "Sep",
                "Oct",
                "Nov",
                "Dec"
        )
    }

}
