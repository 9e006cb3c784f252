/*
 * Initializes Session with the Application once, when the process starts.
 */
package com.tcc.staff.data

import android.app.Application

class StaffApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.initialize(this)
    }
}
