/*
 * Supplies one ModalityPageFragment for each entry of data, copying that entry's values into the
 * fragment's argument bundle under the fragment's own keys. Each page reports 80% of the pager
 * width, so the neighbouring pages show at the edges. Every page also receives preselect, so only
 * the page whose position matches it starts selected.
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

class ModalitySelectorPagerAdapter(
        fragmentManager: FragmentManager,
        val pager: ViewPager,
        private  val data: List<Map<String, Any>>,
        private val preselect: Int = -1
): FragmentPagerAdapter(fragmentManager) {

    public var onPageSelected = {int: Int ->}

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE tells ViewPager that every current page is gone when the data set changes.
        return POSITION_NONE
    }

    override fun getPageWidth(position: Int): Float {
        return 0.8f
    }

    override fun getItem(position: Int): Fragment {
        val fragment = ModalityPageFragment()

        val bundle = Bundle()
        bundle.putInt(ModalityPageFragment.INDEX, position)
        // Each entry must hold a String under each text key and an Int under each resource key; a
        // missing key or a value of another type makes the cast throw.
        bundle.putString(ModalityPageFragment.SUBITTLE, data.get(position).get(ModalityPageFragment.SUBITTLE) as String)
        bundle.putString(ModalityPageFragment.BODY, data.get(position).get(ModalityPageFragment.BODY) as String)
        bundle.putString(ModalityPageFragment.ICON1_LABEL, data.get(position).get(ModalityPageFragment.ICON1_LABEL) as String)
        bundle.putString(ModalityPageFragment.ICON2_LABEL, data.get(position).get(ModalityPageFragment.ICON2_LABEL) as String)
        bundle.putInt(ModalityPageFragment.ICON1_RES, data.get(position).get(ModalityPageFragment.ICON1_RES) as Int)
        bundle.putInt(ModalityPageFragment.ICON2_RES, data.get(position).get(ModalityPageFragment.ICON2_RES) as Int)
        bundle.putInt(ModalityPageFragment.IMAGE, data.get(position).get(ModalityPageFragment.IMAGE) as Int)
        // "pos" duplicates INDEX and is the value the fragment compares with "preselect" and with
        // 4 for its padding.
        bundle.putInt("pos", position)
        bundle.putInt("preselect", preselect)
        fragment.setArguments(bundle)
        return fragment
    }

    override fun getCount(): Int {
        return data.size
    }
}
