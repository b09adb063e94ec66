package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.drarolia.consumer.R

/**
 * One prep-tip page showing a label and body from its arguments. The other keys are declared here
 * but not read by this fragment.
 */
class PageFragment : Fragment() {

    companion object {
        val LABEL = "label"
        val BODY = "body"
        val IMAGE = "image"
        val PRODUCT_NAME = "product_name"
        val ICON1_LABEL = "icon1_label"
        val ICON2_LABEL = "icon2_label"
        val ICON1_RES = "icon1_res"
        val ICON2_RES = "icon2_res"
        val PRODUCT_ID = "product_id"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = layoutInflater.inflate(R.layout.prep_tips_fragment, null)

        // A missing key falls back to an empty string, and missing arguments leave the text null.
        layout.findViewById<TextView>(R.id.tipLabel).text = arguments?.getString(LABEL, "")
        layout.findViewById<TextView>(R.id.tipBody).text = arguments?.getString(BODY, "")

        return layout
    }


}
