package com.cylezo.track

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The host's part at app start: launches MainActivity as Android does (created, started, resumed).
 * Run it with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // setup() takes the activity through create, start and resume, so MainActivity's channel
        // setup runs.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity is running: ${activity.title}, Flutter channel ${activity.getString(R.string.channel_name)}")
    }
}
