/*
 * Shows a bottom sheet that asks the user to confirm before going to the store rating. Cancel only
 * dismisses the sheet, while submit dismisses it and then calls openStoreRating on mainActivity.
 */
package com.selrivia.torletro

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

class RatingConfirmFragment: BottomSheetDialogFragment() {

    var root: View? = null
    /**
     * Never assigned in this class, so the caller must set it before submit is tapped, or the !!
     * throws.
     */
    var mainActivity: MainActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        root = inflater.inflate(R.layout.fragment_rating_confirm, container, false)

        root!!.findViewById<Button>(R.id.ratingConfirmCancel).setOnClickListener {
            dismiss()
        }

        root!!.findViewById<Button>(R.id.ratingConfirmSubmit).setOnClickListener {
            dismiss()
            mainActivity!!.openStoreRating()
        }

        return root
    }

}
