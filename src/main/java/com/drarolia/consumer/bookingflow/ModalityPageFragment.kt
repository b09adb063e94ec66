/*
 * Builds one page of the modality pager from its argument bundle, filling a ComplexFullCard with
 * the subtitle, body, image and two icon-and-label pairs. Tapping the card walks the ViewPager
 * children attached in the hosting MassageDetailsActivity and selects only this card. The card's
 * onCardSelected callback scrolls the pager to this page's INDEX. ModalitySelectorPagerAdapter
 * supplies the arguments and sets "pos" equal to INDEX; the page starts selected when "preselect"
 * equals "pos".
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.drarolia.consumer.R
import com.drarolia.consumer.components.ComplexFullCard

class ModalityPageFragment: Fragment() {
    companion object {
        /**
         * These argument keys are shared with ModalitySelectorPagerAdapter, which also uses them
         * to read each entry of its data map.
         */
        val INDEX = "index"
        val SUBITTLE = "subtitle"
        val BODY = "body"
        val IMAGE = "image"
        val ICON1_LABEL = "icon1_label"
        val ICON2_LABEL = "icon2_label"
        val ICON1_RES = "icon1_res"
        val ICON2_RES = "icon2_res"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val subtitle = arguments?.getString(SUBITTLE)
        val body = arguments?.getString(BODY)
        // IMAGE falls back to -1 when its key is absent, while the icon keys fall back to Bundle's
        // default of 0 and reach -1 only when there are no arguments at all.
        val image = arguments?.getInt(IMAGE, -1) ?: -1
        val icon1Label = arguments?.getString(ICON1_LABEL)
        val icon2Label = arguments?.getString(ICON2_LABEL)
        val icon1Res = arguments?.getInt(ICON1_RES) ?: -1
        val icon2Res = arguments?.getInt(ICON2_RES) ?: -1

        // Inflated with no parent, so the root's layout params are not resolved against the
        // container.
        val view = getLayoutInflater().inflate(R.layout.modality_selector_page, null)
        val card = view.findViewById<ComplexFullCard>(R.id.card)
        card.findViewById<TextView>(R.id.subtitle).setText(subtitle)
        card.findViewById<TextView>(R.id.body).setText(body)
        card.findViewById<ImageView>(R.id.image).setBackground(null)
        card.findViewById<ImageView>(R.id.image).setImageResource(image)
        card.findViewById<TextView>(R.id.icon1Label).setText(icon1Label)
        card.findViewById<TextView>(R.id.icon2Label).setText(icon2Label)
        card.findViewById<ImageView>(R.id.icon1).setImageResource(icon1Res)
        card.findViewById<ImageView>(R.id.icon2).setImageResource(icon2Res)
        card.findViewById<TextView>(R.id.icon2Label).setText(icon2Label)

        // Tapping a card marks only this page's card selected among the pager's attached children;
        // each attached child's card is compared with this card.
        card.setOnClickListener {
            val activity = getActivity() as MassageDetailsActivity
            val pager = activity.findViewById<ViewPager>(R.id.modalitySelector)

            for (i in 0 until pager.childCount) {
                val childCard = pager.getChildAt(i).findViewById<ComplexFullCard>(R.id.card)
                childCard.select(childCard === card)
            }
        }

        // Only position 4 gets right padding, and setPadding takes pixels, so this is 32 px rather
        // than 32 dp.
        if (arguments?.getInt("pos") == 4) {
            view.setPadding(0, 0, 32, 0)
        }


        // Scrolls the pager to this page's INDEX, or to page 0 if the key is missing.
        card.onCardSelected = {
            val activity = getActivity() as MassageDetailsActivity
            val pager = activity.findViewById<ViewPager>(R.id.modalitySelector)
            pager.setCurrentItem(arguments?.getInt(INDEX, 0) ?: 0)
        }

        // With the adapter's default preselect of -1, no page matches, because positions start at
        // 0; with no arguments, both sides are null and equal, so the card starts selected.
        if (arguments?.getInt("preselect") == arguments?.getInt("pos")){
            card.select(true)
        } else {
            card.select(false)
        }

        return view;
    }
}
