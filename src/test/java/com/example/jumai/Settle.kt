package com.example.jumai

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, 10 ms of app time a step, until [condition] holds, for real time up to
 * [timeoutMs]: the app's coroutines on Dispatchers.Main and its IO work both move on meanwhile.
 */
fun settle(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    do {
        // Runs every main-thread message due within 10 ms of app time. That includes coroutines on
        // Dispatchers.Main.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return true
        // Real time for the IO threads. Each step is about 20 ms of real time for 10 ms of app
        // time.
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    // One last check after the deadline, so a state reached during the final sleep still counts.
    return condition()
}

/**
 * Runs a suspending call off the main thread while the main looper keeps running: DataStore runs
 * an edit's transform in its caller's context, which is often the main thread in this app.
 */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    // Runs on IO, not main. Otherwise a DataStore transform would wait on the main looper, which
    // only settle runs.
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    assertTrue(settle { result.isCompleted })
    // If the block failed, getCompleted throws its exception here.
    return result.getCompleted()
}
