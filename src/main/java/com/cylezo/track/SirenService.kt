/*
 * Runs the same looping-siren foreground service as SOSSirenService, but files each alert's IMEI
 * and name under keys chosen by its "type" extra, either parking-violation keys or SOS keys. The
 * name list stored for that type becomes the text of an ongoing notification. That notification
 * reopens MainActivity with the type as "sirenType". MainActivity stops this service when Flutter
 * acknowledges a parking violation, and onDestroy then stops and releases the player.
 */
package com.cylezo.track

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat

class SirenService : Service() {
    lateinit var player: MediaPlayer

    override fun onCreate() {

        // Created once per service instance, and later start commands reuse this player.
        player = MediaPlayer.create(this, R.raw.siren_sound)
        player.setLooping(true)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand: starting siren")

        player.start()

        val imei = intent.getStringExtra("imei")
        val title = intent.getStringExtra("title")
        val body = intent.getStringExtra("body")
        val type = intent.getStringExtra("type")

        // The "body" extra is filed and shown as the alert's name. The notification shows every
        // stored name of that type.
        val names: String? = saveImeiInSharedPrefs(imei, body, type) 

        showServiceNotification(title, names, imei, type)


        // The service is not recreated after the process is killed; only a new explicit start
        // brings the siren back.
        return START_NOT_STICKY
    }


    override fun onDestroy() {
        player.stop()
        player.release()
        stopSelf()
        super.onDestroy()
    }

    /**
     * An "sos" type writes to the same preference keys as SOSSirenService, so both services share
     * that list. Each list gains a value only when it is new: stored "111" and "Van", given "222"
     * and "Van", become "111,222" while the names stay "Van".
     */
    private fun saveImeiInSharedPrefs(
        imei: String?,
        name: String?,
        alertType: String?
    ): String? {

        val sharedPreferences =
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        var imeis: String? = ""
        var names: String? = ""
        var imeiKey: String = ""
        var namesKey = ""


        // The keys follow the alert type; any other type leaves both as "".
        if (alertType == "parking_violation") {
            imeiKey = "flutter.parkingViolationIMEI"
            namesKey = "flutter.parkingViolationNames"
        } else if (alertType == "sos") {
            imeiKey = "flutter.sosIMEI"
            namesKey = "flutter.sosNames"
        }


        imeis = sharedPreferences.getString(imeiKey, "")!!
        names = sharedPreferences.getString(namesKey, "")!!

        val imeiList: MutableList<String?> = ArrayList()
        val namesList: MutableList<String?> = ArrayList()
        // Each list is loaded on its own, so IMEIs saved with an empty name are kept.
        if (!TextUtils.isEmpty(imeis)) imeiList.addAll(imeis.split(",").toTypedArray())
        if (!TextUtils.isEmpty(names)) namesList.addAll(names.split(", ").toTypedArray())
        // A list is written back only when it grew, so repeat alerts for a known device cause no
        // preference writes.
        if (!imeiList.contains(imei)) {
            imeiList.add(imei)
            sharedPreferences.edit()
                .putString(
                    imeiKey,
                    TextUtils.join(",", imeiList)
                ).apply()
        }
        if (!namesList.contains(name)) {
            namesList.add(name)
            sharedPreferences.edit()
                .putString(
                    namesKey,
                    TextUtils.join(", ", namesList)
                ).apply()
        }

        // Returns all stored names joined by ", ", even when nothing new was added.
        return TextUtils.join(", ", namesList)
    }

    private fun showServiceNotification(
        title: String?,
        body: String?,
        imei: String?,
        alertType: String?
    ) {

        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Uses the same channel ID as SOSSirenService. Re-creating it only updates the name and
        // description, leaving importance and vibration as first set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                getString(R.string.channel_name),
                getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = ""
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            notificationChannel.enableVibration(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!notificationManager.getNotificationChannel(getString(R.string.channel_name))
                    .canBypassDnd()
            ) {
            }
        }

        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, getString(R.string.channel_name))


        if (body != null) notificationBuilder.setContentText(body)

        notificationBuilder
            .setColor(Color.BLUE)
            .setContentTitle(title)
            .setDefaults(Notification.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis())
            .setPriority(Notification.PRIORITY_MAX)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_notification))
            .setOngoing(true)

        // MainActivity picks the Flutter alert from this extra in onNewIntent. The flags deliver
        // the intent to an existing activity rather than to a new instance.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra ("sirenType", alertType)

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 matches SOSSirenService, so both share one PendingIntent; each alert
        // updates its "sirenType", and the immutable flag is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        notificationBuilder.setContentIntent(pendingIntent)
        val notification = notificationBuilder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        // The ID is the five characters ending one before the IMEI's last: "000000000054321" gives
        // "05432", so the ID is 5432. The IMEI must be non-null and have at least six characters
        // with digits in that range, or this throws.
        val imei = imei!!.substring(imei.length - 6, imei.length - 1)
        startForeground(imei.toInt(), notification)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        private const val TAG = "SirenService"
    }
}
