/*
 * Feeds a view pager with one ProductVideoPageFragment per drawable resource id in data. Each page
 * gets the id under IMAGE and its page index under "pos", and takes 70% of the pager width so part
 * of the next page shows beside the current one.
 */
package com.drarolia.consumer.store

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ProductVideosPagerAdapter(fragmentManager: FragmentManager, data: MutableList<Int>): FragmentStatePagerAdapter(fragmentManager) {
    private val data = data;

    override fun getItem(position: Int): Fragment {
        val f = ProductVideoPageFragment();
        val args = Bundle();
        args.putInt(ProductVideoPageFragment.IMAGE, data.get(position))
        args.putInt("pos",position)
        f.setArguments(args);
        return f;
    }

    override fun getCount(): Int {
        return data.size;
    }

    override fun getPageWidth(position: Int): Float {
        return 0.7f;
    }
}
