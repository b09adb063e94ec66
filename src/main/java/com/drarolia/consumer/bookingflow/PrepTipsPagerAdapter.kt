package com.drarolia.consumer.bookingflow

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Builds one PageFragment per tip. bodies must be at least as long as labels, since the count
 * comes from labels alone.
 */
class PrepTipsPagerAdapter(fragmentManager: FragmentManager, private val labels: List<String>, private val bodies: List<String>) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        val fragment: PageFragment = PageFragment()
        val args: Bundle = Bundle()

        args.putString(PageFragment.LABEL, labels[position])
        args.putString(PageFragment.BODY, bodies[position])

        fragment.arguments = args

        return fragment
    }

    override fun getCount(): Int {
        return labels.size
    }
}
