/*
 * Where server calls run: blocking work on background threads, results back on the main thread.
 */
package com.tcc.staff.data

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ApiTasks {
    val executor: ExecutorService = Executors.newCachedThreadPool()
    val main = Handler(Looper.getMainLooper())
}
