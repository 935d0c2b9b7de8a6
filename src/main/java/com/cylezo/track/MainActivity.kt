/*
 * Hosts the Flutter UI and links it to the siren services over one method channel. Flutter calls
 * in to stop a siren, set the default locale, or request garbage collection and storage trimming.
 * Siren notifications reopen this activity with a "sirenType" extra, and onNewIntent sends the
 * stored IMEIs and names back to Flutter. That needs configureFlutterEngine to have run first,
 * because it sets the channel.
 */
package com.cylezo.track

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.lang.reflect.Method
import java.util.Locale

class MainActivity : FlutterActivity() {

    private val TAG = "MainActivity"

    private lateinit var methodChannel: MethodChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        GeneratedPluginRegistrant.registerWith(flutterEngine)

        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, getString(R.string.channel_name))

        methodChannel.setMethodCallHandler {
            call, _ ->
            when (call.method) {


                "sosAlertAcknowledged" -> {
                    // Stopping the service runs its onDestroy, which stops and releases the
                    // looping siren player.
                    stopService(
                        Intent(
                            applicationContext,
                            SOSSirenService::class.java
                        )
                    )
                }

                "parkingViolationAcknowledged" -> {
                    stopService(
                        Intent(
                            applicationContext,
                            SirenService::class.java
                        )
                    )
                }

                "changeLanguage" -> {
                    // A missing "lang" argument throws at the !!. The value is taken as a bare
                    // language code, such as "de".
                    val locale = Locale(call.argument<String>("lang")!!)
                    Locale.setDefault(locale)
                    val config = Configuration()
                    config.setLocale(locale)
                    baseContext.createConfigurationContext(config)
                }


                "collectGarbage" -> {
                    System.gc()
                    Runtime.getRuntime().gc()
                    clearCache()
                }

            }
        }
    }

    private fun clearCache() {
        // Finds a "freeStorage" method on the package manager's runtime class by reflection and
        // invokes the first match, asking for 8L*1024*1024*1024 = 8,589,934,592 bytes. Any
        // exception it throws is ignored. The Long literal keeps the product from overflowing Int.
        val methods: Array<Method> = packageManager.javaClass.getDeclaredMethods()
        for (method in methods) {
            if (method.name == "freeStorage") {
                try {
                    method.invoke(packageManager, 8L * 1024 * 1024 * 1024, null)
                } catch (e: Exception) {
                }
                break
            }
        }
    }

    override fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode {
        return FlutterActivityLaunchConfigs.BackgroundMode.transparent
    }

    /**
     * Reached when a tapped siren notification brings this activity back under SINGLE_TOP with
     * CLEAR_TOP. The payload is "imei;names", for example "111,222;Car A, Car B", and missing
     * preferences give empty halves.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)


        val alertType = intent.getStringExtra("sirenType")

        Log.i(TAG, "onNewIntent: $alertType")

        val sharedPreferences =
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        // Any other or missing "sirenType" sends nothing to Flutter.
        if (alertType == "parking_violation") {
            val imei = sharedPreferences.getString("flutter.parkingViolationIMEI", "")
            val names = sharedPreferences.getString("flutter.parkingViolationNames", "")
            methodChannel.invokeMethod("showParkingViolationAlert", "$imei;$names")
        } else if (alertType == "sos") {
            val imei = sharedPreferences.getString("flutter.sosIMEI", "")
            val names = sharedPreferences.getString("flutter.sosNames", "")
            methodChannel.invokeMethod("showSosAlert", "$imei;$names")
        } 
    }
}
