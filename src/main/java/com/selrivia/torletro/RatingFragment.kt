/*
 * Shows a bottom sheet that collects a star rating and passes the result to mainActivity. Cancel
 * only dismisses. Submit sends five stars to positiveRating, and anything lower to negativeRating.
 * Below four stars it also calls stopReview.
 */
package com.selrivia.torletro

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar

class RatingFragment: BottomSheetDialogFragment() {

    var root: View? = null
    var mainActivity: MainActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        root = inflater.inflate(R.layout.fragment_rating, container, false)

        root!!.findViewById<Button>(R.id.ratingCancel).setOnClickListener {
            dismiss()
        }

        root!!.findViewById<Button>(R.id.ratingSubmit).setOnClickListener {
            dismiss()

            // Anything under five stars is negative; under four also stops further review prompts
            val ratingBar = view!!.findViewById<RatingBar>(R.id.ratingBar)
            // For example, 3.5 stars calls negativeRating and then stopReview, and 4.0 calls only
            // negativeRating.
            if (ratingBar.rating < 5) {
                mainActivity!!.negativeRating()

                if (ratingBar.rating < 4) {
                    mainActivity!!.stopReview()
                }
            } else {
                mainActivity!!.positiveRating()
            }
        }

        return root
    }

    override fun onPause() {
        super.onPause()

        // Runs on every pause, whether or not a button was tapped. mainActivity must therefore be
        // set before the sheet is shown.
        mainActivity!!.resetSuccess()
    }

}
