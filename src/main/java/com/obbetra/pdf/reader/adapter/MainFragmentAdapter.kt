/*
 * Feeds a ViewPager from two parallel lists, one fragment and one tab title per page, filled in
 * order through addFragment.
 */
package com.obbetra.pdf.reader.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MainFragmentAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    val lstFragment: ArrayList<Fragment> = ArrayList()
    val lstTitle: ArrayList<String> = ArrayList()

    override fun getItem(position: Int): Fragment = lstFragment[position]

    override fun getCount(): Int = lstFragment.size

    override fun getPageTitle(position: Int): CharSequence = lstTitle[position]

    /**
     * Adding to both lists together keeps index i of each pointing at the same page.
     */
    fun addFragment(fragment: Fragment, title: String) {
        lstFragment.add(fragment)
        lstTitle.add(title)
    }
}
