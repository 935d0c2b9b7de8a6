/*
 * Holds helpers shared with MainActivityTest and checks the two siren services under Robolectric.
 * runSiren builds a service with one alert's extras and runs create plus one start command, as
 * startService would. Later alerts reach the same instance through further start commands. Each
 * test then reads what the service left behind: the player, the alert lists in the Flutter
 * preferences file, and the foreground notification with the intent it opens.
 */
package com.cylezo.track

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The device's part: tells Robolectric's MediaPlayer that the siren sound exists. */
fun knowSirenSound() = ShadowMediaPlayer.addMediaInfo(
    DataSource.toDataSource("android.resource://com.cylezo.track/" + R.raw.siren_sound),
    ShadowMediaPlayer.MediaInfo(1000, 0)
)

/** The extras that the Flutter side starts a siren service with for one alert. */
fun alert(imei: String, name: String, type: String): Intent =
    Intent().putExtra("imei", imei).putExtra("title", "Alert").putExtra("body", name).putExtra("type", type)

/** Starts a siren service for one alert, as Android does on startService. */
fun <T : Service> runSiren(service: Class<T>, alert: Intent) =
    Robolectric.buildService(service, alert).create().startCommand(0, 1)

/**
 * The preferences the Flutter side reads; the services write keys with the "flutter." prefix, as
 * the assertions read them.
 */
fun flutterPrefs() = RuntimeEnvironment.getApplication()
    .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

@RunWith(RobolectricTestRunner::class)
class SirenServiceTest {
    @Before
    fun setUp() = knowSirenSound()

    @Test
    fun sosSirenLoopsGathersAlertsAndRunsInForeground() {
        // Three starts on one instance, with start ids 1 to 3; the last two share an IMEI but
        // differ in name.
        val controller = runSiren(SOSSirenService::class.java, alert("356938035643817", "name A", "sos"))
        controller.withIntent(alert("356938035643809", "name B", "sos")).startCommand(0, 2)
        controller.withIntent(alert("356938035643809", "name C", "sos")).startCommand(0, 3)
        val service = controller.get()

        // The siren loops and is still playing after the third alert.
        assertTrue(service.player.isLooping && service.player.isPlaying)
        // IMEIs are kept once each, in first-seen order, joined with ",": 356938035643817 then
        // 356938035643809; names are all kept and joined with ", ".
        assertEquals("356938035643817,356938035643809", flutterPrefs().getString("flutter.sosIMEI", null))
        assertEquals("name A, name B, name C", flutterPrefs().getString("flutter.sosNames", null))

        val shadow = shadowOf(service)
        val notification = shadow.lastForegroundNotification
        // The foreground notification id is the fixed value 64380.
        assertEquals(64380, shadow.lastForegroundNotificationId)
        assertEquals("Alert", notification.extras.getString(Notification.EXTRA_TITLE))
        // The notification text repeats the joined names.
        assertEquals("name A, name B, name C", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(service.getString(R.string.channel_name), notification.channelId)
        // Tapping opens MainActivity with sirenType set to the alert's type, which
        // MainActivityTest relies on.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("sos", opened.getStringExtra("sirenType"))
    }

    @Test
    fun sirenKeepsAlertsUnderTheKeysOfTheirType() {
        runSiren(SirenService::class.java, alert("356938035643809", "Van", "parking_violation"))
        // A second, separate SirenService with type sos: keys follow the type extra, not the
        // service class, and the parking keys stay as the first service left them.
        val truck = runSiren(SirenService::class.java, alert("356938035643817", "Truck", "sos")).get()

        assertEquals("356938035643809", flutterPrefs().getString("flutter.parkingViolationIMEI", null))
        assertEquals("Van", flutterPrefs().getString("flutter.parkingViolationNames", null))
        assertEquals("356938035643817", flutterPrefs().getString("flutter.sosIMEI", null))
        assertEquals("Truck", flutterPrefs().getString("flutter.sosNames", null))
        val opened = shadowOf(shadowOf(truck).lastForegroundNotification.contentIntent)
        assertEquals("sos", opened.savedIntent.getStringExtra("sirenType"))
        // The content PendingIntent must be immutable.
        assertTrue(opened.isImmutable)
    }

    @Test
    fun destroyedSirenStopsAndReleasesItsPlayer() {
        val controller = runSiren(SirenService::class.java, alert("356938035643809", "Van", "sos"))
        val player = controller.get().player
        // destroy() runs onDestroy; the shadow reaching END shows the player was released, after
        // which it cannot play again.
        controller.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
