package com.mq.kiddo.common.util

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/** Pages over a fixed fragment list; titles[i] names fragments[i]. */
class MyPager2FragmentStateAdapter(
    fragment: Fragment,
    private val fragments: List<Fragment>,
    val titles: List<String>
) : FragmentStateAdapter(fragment) {

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int) = fragments[position]
}
