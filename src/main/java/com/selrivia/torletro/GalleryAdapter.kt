/*
 * Adapts a list of Items to gallery_item views and adds a selection mode for deleting them. select
 * holds one flag per item at the same index. setItemsValues and proceedDelete rebuild it whenever
 * items change, and getView reads it when enableSelect is on. proceedDelete removes flagged rows
 * through DatabaseController, then reloads items and leaves selection mode.
 */
package com.selrivia.torletro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.io.File

class GalleryAdapter (private val mContext: Context) : BaseAdapter() {

    var items = listOf<Item>()
    /**
     * Must stay as long as items, since getView indexes it by position; assigning items directly
     * does not resize it.
     */
    var select = mutableListOf<Boolean>()
    var enableSelect = false

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return 0
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view: View
        // A recycled view keeps its old contents, so every field below is set again for the
        // current position.
        if (convertView == null) {

            view = LayoutInflater.from(mContext).inflate(R.layout.gallery_item, null)

        } else {
            view = convertView
        }

         val galleryTitle = view.findViewById<TextView>(R.id.galleryTitle)
        galleryTitle.setText( items[position].commonName)

        val galleryScientific = view.findViewById<TextView>(R.id.galleryScientific)
        galleryScientific.setText(capitalizeLetters(items[position].scientificName))

        val galleryFamily = view.findViewById<TextView>(R.id.galleryFamily)
        galleryFamily.setText("Family: " + capitalizeLetters(items[position].family))

        val galleryGenus = view.findViewById<TextView>(R.id.galleryGenus)
        galleryGenus.setText("Genus: " + capitalizeLetters(items[position].genus))

        val galleryDate = view.findViewById<TextView>(R.id.galleryDate)
        galleryDate.setText(items[position].getTimeString())

        // An empty path means no image. Paths to files that no longer exist are skipped. A recycled
        // view drops the previous item's picture and any load still pending for it.
        Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.galleryImage))
        view.findViewById<ImageView>(R.id.galleryImage).setImageDrawable(null)
        if(items[position].image != ""){
            val file = File(items[position].image)

            if(file.exists())
                Picasso.get().load( file ).into(view.findViewById<ImageView>(R.id.galleryImage))
        }

        // In selection mode the circle is shown, filled and ticked when the item is flagged;
        // otherwise it is hidden.
        if(enableSelect){
            view.findViewById<FrameLayout>(R.id.itemSelect).visibility = View.VISIBLE
            if(select[position]){
                view.findViewById<FrameLayout>(R.id.itemSelect).setBackgroundResource(R.drawable.circle_select_active)
                view.findViewById<ImageView>(R.id.itemSelectTick).visibility = View.VISIBLE
            }else{
                view.findViewById<FrameLayout>(R.id.itemSelect).setBackgroundResource(R.drawable.circle_select)
                view.findViewById<ImageView>(R.id.itemSelectTick).visibility = View.INVISIBLE
            }
        }else{
            view.findViewById<FrameLayout>(R.id.itemSelect).visibility = View.INVISIBLE
        }

        return view

    }

    fun setItemsValues(items: List<Item>){
        this.items = items

        select.clear()

        // With an empty list the range 0..-1 is empty and select stays empty.
        for(i in 0..items.size - 1)
            select.add(false)

        notifyDataSetChanged()
    }

    /**
     * Clears every flag but leaves enableSelect as it is.
     */
    fun clearSelect(){
        for(i in 0..items.size - 1)
            select[i] = false
        notifyDataSetChanged()
    }

    fun selectCount(): Int{

        var count = 0
        for(i in 0..select.size - 1){
            if(select[i])
                count++
        }

        return count
    }

    /**
     * Deletes by each flagged item's id, then reloads from the database, which returns rows newest
     * first, so positions may change. All flags reset to false and selection mode ends.
     */
    fun proceedDelete(db: DatabaseController){

        for(i in 0..select.size - 1){
            if(select[i])
                db.deleteItem(items[i].id)
        }

        // update items
        items = db.getItems()

        // update select list
        select.clear()
        for(i in 0..items.size - 1)
            select.add(false)

        enableSelect = false

        notifyDataSetChanged()

    }

    /**
     * Uppercases the first character and every character after a space, so "apis mellifera"
     * becomes "Apis Mellifera". Other characters are kept, and an empty string returns empty.
     */
    fun capitalizeLetters(s: String): String {
        var converted = ""

        for(i in 0..s.length-1){
            if(i == 0 || (i >0 && s[i-1] == ' ')){
                converted = converted + s[i].toUpperCase()
            }else{
                converted = converted + s[i]
            }
        }

        return converted
    }


}
