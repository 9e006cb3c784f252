/*
 * Supplies the four daily-report step pages to a ViewPager2 hosted by a fragment, creating a new
 * step fragment each time the pager asks for a position.
 */
package com.tcc.staff.main.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.tcc.staff.main.fragment.Step1LabourFragment
import com.tcc.staff.main.fragment.Step2WorkProgressFragment
import com.tcc.staff.main.fragment.Step3MaterialFragment
import com.tcc.staff.main.fragment.Step4ImagesFragment

class DailyReportPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = 4

    /**
     * Any position past 2, including one out of range, falls through to the images step.
     */
    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> Step1LabourFragment()
        1 -> Step2WorkProgressFragment()
        2 -> Step3MaterialFragment()
        else -> Step4ImagesFragment()
    }
}
