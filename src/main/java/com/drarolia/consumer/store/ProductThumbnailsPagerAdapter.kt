/*
 * Feeds a view pager with one ThumbPageFragment per product, created on demand from three parallel
 * lists read at the same page position. Each page gets the image, name, id and its own index as
 * arguments, and takes 35% of the pager width so several thumbnails show at once.
 */
package com.drarolia.consumer.store

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ProductThumbnailsPagerAdapter(fragmentManager: FragmentManager, data: MutableList<String>,
                                    productNames: MutableList<String>,
                                    productIds: MutableList<Int>): FragmentStatePagerAdapter(fragmentManager) {
    private val data = data
    private val productNames = productNames
    private val productIds = productIds


    override fun getItem(position: Int): Fragment {
        val f = ThumbPageFragment()
        val args = Bundle()
        args.putString(ThumbPageFragment.IMAGE, data.get(position))
        args.putString(ThumbPageFragment.PRODUCT_NAME, productNames[position])
        args.putInt("pos",position)
        args.putInt(ThumbPageFragment.PRODUCT_ID, productIds[position])
        f.setArguments(args)
        return f
    }

    override fun getCount(): Int {
        // Only data sets the count, so productNames and productIds must be at least as long or
        // getItem throws on the later positions.
        return data.size
    }

    override fun getPageWidth(position: Int): Float {
        return 0.35f
    }

}
