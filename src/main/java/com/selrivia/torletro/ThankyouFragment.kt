/*
 * Shows a bottom sheet inflated from fragment_thankyou; tapping thankyouDismiss closes it and
 * nothing else happens, because this class holds no other state and no other listeners.
 */
package com.selrivia.torletro

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

class ThankyouFragment : BottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView and null until then.
     */
    var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_thankyou, container, false)

        root!!.findViewById<Button>(R.id.thankyouDismiss).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        return root
    }
}
