/*
 * Shows one video page by inflating product_video_page and putting the drawable whose resource id
 * came in the IMAGE argument into its image view.
 */
package com.drarolia.consumer.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.drarolia.consumer.R

class ProductVideoPageFragment: Fragment() {
    companion object {
        /**
         * These are argument keys; only IMAGE is read here, and it is read as an Int resource id
         * rather than a string.
         */
        val SUBITTLE = "subtitle";
        val BODY = "body";
        val IMAGE = "image";
        val PRODUCT_NAME = "product_name";
        val ICON1_LABEL = "icon1_label";
        val ICON2_LABEL = "icon2_label";
        val ICON1_RES = "icon1_res";
        val ICON2_RES = "icon2_res";
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // -1 is used when there are no arguments or no IMAGE entry.
        val resId = arguments?.getInt(IMAGE, -1) ?: -1;

        val v = layoutInflater.inflate(R.layout.product_video_page, null);

        val imageView = v.findViewById(R.id.image) as ImageView;
        imageView.setImageResource(resId);

        return v;
    }
}
