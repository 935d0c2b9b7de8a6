/*
 * Plays a looping siren as a foreground service for SOS alerts and posts an ongoing notification
 * that reopens MainActivity. Each start command records the alert's IMEI and name under the SOS
 * keys in Flutter's shared preferences. It then shows the accumulated names as the notification
 * text. The player is made once in onCreate, started on each command, and stopped and released in
 * onDestroy, which runs when MainActivity stops the service.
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
import androidx.core.app.NotificationCompat

class SOSSirenService : Service() {
    lateinit var player: MediaPlayer

    override fun onCreate() {
        player = MediaPlayer.create(this, R.raw.siren_sound)
        player.setLooping(true)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        player.start()

        val imei = intent.getStringExtra("imei")
        val title = intent.getStringExtra("title")
        val body = intent.getStringExtra("body")
        val type = intent.getStringExtra("type")

        // The "body" extra is stored as the alert's name. The returned list of all stored names,
        // not the body alone, becomes the notification text.
        val names: String? = saveImeiInSharedPrefs(imei, body, type) 

        showServiceNotification(title, names, imei, type)


        // If the process is killed, the service is not recreated until another explicit start.
        return START_NOT_STICKY
    }


    override fun onDestroy() {
        player.stop()
        player.release()
        stopSelf()
        super.onDestroy()
    }

    /**
     * Reads the comma-joined SOS IMEI list and the ", "-joined name list, appends each value that
     * is absent, and writes back only a list that grew. With stored "111,222" and "A, B", a call
     * with "333" and "C" stores "111,222,333" and "A, B, C" and returns "A, B, C". A repeated
     * "333" writes nothing.
     */
    private fun saveImeiInSharedPrefs(imei: String?, name: String?, alertType: String?): String? {

        val sharedPreferences =
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        var imeis: String? = ""
        var names: String? = ""


            imeis = sharedPreferences.getString("flutter.sosIMEI", "")!!
            names = sharedPreferences.getString("flutter.sosNames", "")!!

        val imeiList: MutableList<String?> = ArrayList()
        val namesList: MutableList<String?> = ArrayList()
        // Each list is filled on its own, so stored IMEIs with an empty name are kept.
        if (!TextUtils.isEmpty(imeis)) imeiList.addAll(imeis.split(",").toTypedArray())
        if (!TextUtils.isEmpty(names)) namesList.addAll(names.split(", ").toTypedArray())
        if (!imeiList.contains(imei)) {
            imeiList.add(imei)
            sharedPreferences.edit()
                .putString(
                    "flutter.sosIMEI",
                    TextUtils.join(",", imeiList)
                ).apply()
        }
        if (!namesList.contains(name)) {
            namesList.add(name)
            sharedPreferences.edit()
                .putString(
                    "flutter.sosNames",
                    TextUtils.join(", ", namesList)
                ).apply()
        }

        // The joined names are returned even when nothing was added, so each alert shows the full
        // list.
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

        // Re-creating an existing channel ID only updates its name and description, so repeat
        // calls leave the importance and vibration as first set.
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

        // MainActivity reads "sirenType" in onNewIntent. SINGLE_TOP with CLEAR_TOP lets a running
        // activity receive the intent there instead of stacking a new instance.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra ("sirenType", alertType)

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 means every alert shares one PendingIntent; each alert updates its
        // "sirenType", and the immutable flag is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        notificationBuilder.setContentIntent(pendingIntent)
        val notification = notificationBuilder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        // The notification ID is the five characters before the IMEI's last one: "123456789012345"
        // gives "01234", so the ID is 1234. This throws for a null IMEI, fewer than six characters
        // or a non-digit in that range, and startForeground rejects ID 0.
        val imei = imei!!.substring(imei.length - 6, imei.length - 1)
        startForeground(imei.toInt(), notification)
    }

    /**
     * Started only; binding returns no binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
