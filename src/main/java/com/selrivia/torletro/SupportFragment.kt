/*
 * Bottom sheet that collects feedback in either report mode or suggestion mode. Submit passes the
 * email and message to mainActivity.submitFeedback. Cancel dismisses the sheet and calls
 * showSorryDialog. mainActivity must be set before either button is tapped.
 */
package com.selrivia.torletro

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class SupportFragment : BottomSheetDialogFragment() {

    /**
     * When set, the next onResume clears the form once and then resets this flag.
     */
    var resetOnNextResume = false

    var root: View? = null
    var fromReport = false
    var mainActivity: MainActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_support, container, false)

        root!!.findViewById<Button>(R.id.supportCancel).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
                mainActivity!!.showSorryDialog()
            }
        })

        root!!.findViewById<Button>(R.id.supportSubmit).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val message = root!!.findViewById<EditText>(R.id.supportMessage).text.toString()
                // An empty message keeps the sheet open and sends nothing; the email may be empty.
                if (message != "") {
                    dismiss()
                    mainActivity!!.submitFeedback(root!!.findViewById<EditText>(R.id.supportEmail).text.toString(), message)
                }
            }
        })
        return root
    }

    /**
     * Sets the title for the mode and clears both fields.
     */
    fun resetState(reportMode: Boolean) {
        fromReport = reportMode
        // Before onCreateView only the mode is recorded; the caller can set resetOnNextResume so
        // onResume applies it.
        if (root == null) return
        if (fromReport) {
            root!!.findViewById<TextView>(R.id.supportTitle).text = "Please let us know the problem so we can fix it immediately."
        } else {
            root!!.findViewById<TextView>(R.id.supportTitle).text = "Would you like to give us some suggestion to improve the app?"
        }
        root!!.findViewById<EditText>(R.id.supportEmail).setText("")
        root!!.findViewById<EditText>(R.id.supportMessage).setText("")
    }

    override fun onResume() {
        super.onResume()
        if (resetOnNextResume) {
            resetOnNextResume = false
            resetState(fromReport)
        }
    }
}
