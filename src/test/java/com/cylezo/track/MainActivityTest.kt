/*
 * Drives MainActivity the way Flutter would. Method calls come in through the handler the activity
 * registers on the binary messenger, and calls it makes toward Dart collect in that messenger's
 * sentToDart list. Alerts reach it the way a tapped siren notification does, by delivering the
 * notification's saved intent through newIntent.
 */
package com.cylezo.track

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the engine exists and the channel handler is
     * registered before any test; the controller is kept to deliver new intents.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor.binaryMessenger
    /**
     * The channel name comes from a string resource; the siren notifications use the same string
     * as their channel id.
     */
    private val channel = activity.getString(R.string.channel_name)

    /**
     * Siren services open a MediaPlayer on the siren sound, which Robolectric must know before
     * openAlert starts one.
     */
    @Before
    fun setUp() = knowSirenSound()

    /**
     * With no handler under the channel name, callFromDart does nothing, so a missing registration
     * shows only in the assertions.
     */
    private fun callFromDart(method: String, arguments: Any? = null) =
        dart.callFromDart(channel, MethodCall(method, arguments))

    /** Runs a siren service for one alert, then taps its notification. */
    private fun <T : Service> openAlert(service: Class<T>, type: String) {
        val running = runSiren(service, alert("356938035643809", "Van", type)).get()
        // The content intent carries a sirenType extra; handing its saved intent to newIntent
        // plays the part of the user's tap.
        controller.newIntent(shadowOf(shadowOf(running).lastForegroundNotification.contentIntent).savedIntent)
    }

    @Test
    fun startRegistersChannelAndMakesWindowTransparent() {
        assertTrue(dart.handlers.containsKey(channel))
        // The base activity sets a transparent background only when getBackgroundMode returns
        // transparent.
        assertEquals(Color.TRANSPARENT, (activity.window.decorView.background as ColorDrawable).color)
    }

    @Test
    fun acknowledgementsStopTheirSirens() {
        callFromDart("sosAlertAcknowledged")
        // Each acknowledgement stops the service of its own alert type; nextStoppedService yields
        // stops in the order they happened.
        assertEquals(SOSSirenService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        callFromDart("parkingViolationAcknowledged")
        assertEquals(SirenService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun changeLanguageSetsDefaultLocale() {
        callFromDart("changeLanguage", mapOf("lang" to "de"))
        // Locale.GERMAN is the "de" locale, so the lang argument sets the process-wide default.
        assertEquals(Locale.GERMAN, Locale.getDefault())
    }

    /**
     * Passes as long as no exception escapes the handler.
     */
    @Test
    fun collectGarbageSwallowsItsOwnFailure() = callFromDart("collectGarbage")

    @Test
    fun sosNotificationShowsAlertInDart() {
        openAlert(SOSSirenService::class.java, "sos")
        // single() also fails if the tap sent nothing or more than one call.
        val sent = dart.sentToDart.single()
        assertEquals("showSosAlert", sent.method)
        // The argument is the IMEI and the device name joined by ";", taken from the alert
        // openAlert started.
        assertEquals("356938035643809;Van", sent.arguments)
    }

    @Test
    fun parkingNotificationShowsItsAlertAndOtherTypesNothing() {
        openAlert(SirenService::class.java, "parking_violation")
        // An unknown sirenType and an intent without one must send nothing, which single() below
        // checks.
        controller.newIntent(Intent().putExtra("sirenType", "other"))
        controller.newIntent(Intent())
        val sent = dart.sentToDart.single()
        assertEquals("showParkingViolationAlert", sent.method)
        assertEquals("356938035643809;Van", sent.arguments)
    }
}
