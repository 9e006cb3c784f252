/*
 * Hosts the tabs in R.id.fragmentContainer, switched by the bottom navigation; the wizard and the
 * report details are put into the same container by openWizard and openDetails.
 */
package com.tcc.staff.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tcc.staff.R
import com.tcc.staff.ui.main.fragment.DashboardFragment
import com.tcc.staff.ui.main.fragment.HistoryFragment
import com.tcc.staff.ui.main.fragment.ReportFragment
import com.tcc.staff.ui.main.fragment.SettingsFragment

/**
 * Each selection builds a fresh fragment, so a tab never keeps view state from an earlier visit.
 * An item id not listed here returns false, and the navigation view then leaves its selection as
 * it was.
 */
class DashboardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnItemSelectedListener { item ->
            val tab = when (item.itemId) {
                R.id.nav_dashboard -> DashboardFragment()
                R.id.nav_report -> ReportFragment()
                R.id.nav_history -> HistoryFragment()
                R.id.nav_settings -> SettingsFragment()
                else -> return@setOnItemSelectedListener false
            }
            show(tab); true
        }
        // This runs only on a first creation. After a recreation the fragment manager restores the
        // shown fragment itself, and calling show here would replace it with a new dashboard.
        if (savedInstanceState == null) show(DashboardFragment())
    }

    private fun show(tab: Fragment) {
        // Popping every back-stack entry first, inclusively from the bottom, means Back after a
        // tab switch cannot return to a screen that was added before the switch.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, tab).commit()
    }
}
