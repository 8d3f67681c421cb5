/*
 * Keeps the gallery of saved Items in a SQLite table named gallery, in a database of the same name
 * at version 1. saveItem adds one row, deleteItem removes a row by id, and getItems reads every
 * row back into Item objects, newest first by the time column. The images list is written as one
 * string and parsed back with setImages.
 */
package com.selrivia.torletro

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DatabaseController(val context: Context) : SQLiteOpenHelper(context, "gallery", null, 1){

    override fun onCreate(db: SQLiteDatabase?) {
        if(db != null)
            // Every column except the autoincrement id is TEXT, so score and time are stored and
            // compared as strings.
            db.execSQL("CREATE TABLE IF NOT EXISTS gallery (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "commonName TEXT, scientificName TEXT," +
                    "family TEXT, genus TEXT," +
                    "score TEXT, image TEXT," +
                    "images TEXT,time TEXT)")
        else
            Log.e("xxxxxx database error", "db is null. cannot create table")
    }

    override fun onUpgrade (db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if(db != null)
            db.execSQL("DROP TABLE gallery")
    }

    fun saveItem(item: Item){
        val db = writableDatabase

        val values = ContentValues().apply {
            put("commonName", item.commonName)
            put("scientificName", item.scientificName)
            put("family", item.family)
            put("genus", item.genus)
            put("score", item.score)
            put("image", item.image)
            // The image list is stored as the single string from imagesString(). getItems parses it
            // back with setImages.
            put("images", item.imagesString())
            put("time", item.time)
        }

        // id is not written, so SQLite assigns the next one and the item's own id is ignored here.
        db.insert("gallery", null, values)

        db.close()
    }

    /**
     * Negative ids are skipped without touching the database. An id with no row deletes 0 rows,
     * which is only logged.
     */
    fun deleteItem(id: Int){
        if(id < 0)
            return
        val deleted = writableDatabase.delete("gallery", "id=$id", null)
        Log.i("xxxxxx delete count", deleted.toString())
    }

    fun getItems(): MutableList<Item> {

        val items = mutableListOf<Item>()

        // Because time is TEXT, DESC sorts by string comparison rather than by numeric or date
        // value.
        val cursor = readableDatabase.rawQuery("SELECT * FROM gallery ORDER BY time DESC", null)

        // An empty table skips the loop and returns an empty list; moveToFirst is only called when
        // a row exists.
        if(cursor.count > 0){

            cursor.moveToFirst()

            do{
                // read data from database row

                val item = Item()
                item.id = cursor.getInt(cursor.getColumnIndex("id"))
                item.commonName = cursor.getString(cursor.getColumnIndex("commonName"))
                item.scientificName = cursor.getString(cursor.getColumnIndex("scientificName"))
                item.family = cursor.getString(cursor.getColumnIndex("family"))
                item.genus = cursor.getString(cursor.getColumnIndex("genus"))
                item.score = cursor.getString(cursor.getColumnIndex("score"))
                item.image = cursor.getString(cursor.getColumnIndex("image"))
                item.setImages(cursor.getString(cursor.getColumnIndex("images")))
                item.time = cursor.getString(cursor.getColumnIndex("time"))

                items += item

            }while(cursor.moveToNext())
        }
        cursor.close()

        return items
    }
}
