/*
 * Supplies one PageFragment per image URL to a ViewPager and passes the URL under
 * PageFragment.IMAGE and the index under "pos". FragmentStatePagerAdapter may destroy these
 * fragments and recreate them from their arguments as pages scroll. Each page fills the full pager
 * width.
 */
package com.drarolia.consumer.store

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ProductImagesPagerAdapter(fragmentManager: FragmentManager,
                                private val data: List<String>) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        val fragment: Fragment = PageFragment()
        val d = Bundle()
        d.putString(PageFragment.IMAGE, data.get(position))
        d.putInt("pos", position)
        fragment.setArguments(d)

        return fragment
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getPageWidth(position: Int): Float {
        return 1f
    }

}
