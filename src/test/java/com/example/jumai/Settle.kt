package com.example.jumai

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, 10 ms of app time a step, until [condition] holds, for real time up to
 * [timeoutMs]: the app's coroutines on Dispatchers.Main and its IO work both move on meanwhile.
 */
fun settle(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return true
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    return condition()
}
