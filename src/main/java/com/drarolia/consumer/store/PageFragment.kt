/*
 * Shows one product photo as a pager page. The URL comes in the fragment arguments under IMAGE,
 * and Picasso loads it into the ImageView of the inflated product_image_page layout.
 */
package com.drarolia.consumer.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.drarolia.consumer.R

class PageFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {

        // With no arguments bundle the URL is null. With a bundle that lacks IMAGE, the empty
        // default is used.
        val imageUrl = arguments?.getString(IMAGE, "")

        val rootView: View = layoutInflater.inflate(R.layout.product_image_page, null)
        Picasso.with(context).load(imageUrl).into(rootView.findViewById<ImageView>(R.id.image))

        return rootView
    }

    companion object {
        val SUBITTLE: String = "subtitle"
        val BODY: String = "body"
        val IMAGE: String = "image"
        val ICON1_LABEL: String = "icon1_label"
        val ICON2_LABEL: String = "icon2_label"
        val ICON1_RES: String = "icon1_res"
        val ICON2_RES: String = "icon2_res"
    }

}
