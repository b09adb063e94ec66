/*
 * Shows one product thumbnail page: it reads a product name, image URL and product id from its
 * argument bundle, fills a label and an image through Picasso, and passes a tap on the page to the
 * hosting ProductDetailsActivity with that id.
 */
package com.drarolia.consumer.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.drarolia.consumer.R

class ThumbPageFragment : Fragment() {

    /**
     * These are the keys for the argument bundle; onCreateView reads only IMAGE, PRODUCT_NAME and
     * PRODUCT_ID.
     */
    companion object {
        val SUBITTLE = "subtitle"
        val BODY = "body"
        val IMAGE = "image"
        val PRODUCT_NAME = "product_name"
        val ICON1_LABEL = "icon1_label"
        val ICON2_LABEL = "icon2_label"
        val ICON1_RES = "icon1_res"
        val ICON2_RES = "icon2_res"
        val PRODUCT_ID = "product_id"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A missing, null or empty image argument loads no image.
        val url = arguments?.getString(IMAGE, "")
        val view = layoutInflater.inflate(R.layout.product_image_thumb, null)
        val label = view.findViewById<TextView>(R.id.label)
        label.text = arguments?.getString(PRODUCT_NAME, "")

        Picasso.with(context).load(url?.ifEmpty { null }).into(view.findViewById<ImageView>(R.id.image))

        // A tap requires the fragment to sit in a ProductDetailsActivity and to have arguments, or
        // the cast or the !! throws; a missing PRODUCT_ID is read as 0.
        view.setOnClickListener {
            (activity as ProductDetailsActivity).onProductClicked(arguments!!.getInt(PRODUCT_ID))
        }
        
        return view
    }
}
