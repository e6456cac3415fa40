/*
 * Shows album content as a tabbed pager. It builds two index-aligned lists, one of tab titles and
 * one of child fragments, and hands both to the pager adapter. It then links the tab bar so each
 * tab takes the title at its position. Only one video-filtered AlbumSortFragment is added, so one
 * tab appears.
 */
package com.sellelix.aijian.ui.source.fragment

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mq.kiddo.common.util.MyPager2FragmentStateAdapter
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMFragment
import com.sellelix.aijian.base.BaseViewModel

class AlbumFragment : BaseVMFragment<BaseViewModel>() {

    private val titles = mutableListOf<String>()
    private var fragments = mutableListOf<Fragment>()

    override fun layoutRes(): Int {
        return R.layout.fragment_album
    }

    override fun viewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun initView() {
        super.initView()

        // This title and the fragment below must sit at the same index, because the mediator
        // labels tabs with titles[position].
        titles.add("视频")

        fragments.add(AlbumSortFragment.newInstance(AlbumSortFragment.VIDEO))

        view!!.findViewById<ViewPager2>(R.id.viewpager).adapter =
            MyPager2FragmentStateAdapter(this, fragments, titles)
        // attach() fails if the pager has no adapter yet, which is why the adapter is set first.
        TabLayoutMediator(
            view!!.findViewById<TabLayout>(R.id.tablayout),
            view!!.findViewById<ViewPager2>(R.id.viewpager)
        ) { tab, position: Int ->
            tab.text = titles[position]
        }.attach()
        // Sets the limit to the page count so every page stays alive. The value must be at least
        // one, and the single tab gives exactly one.
        view!!.findViewById<ViewPager2>(R.id.viewpager).offscreenPageLimit = titles.size

    }


}
