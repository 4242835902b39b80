/*
 * Runs as a foreground service that keeps an ongoing notification with collapsed and expanded
 * custom layouts, each holding five shortcut buttons. Each button sends a broadcast to
 * BroadcastSender carrying an "intentTo" extra that names its target. onCreate first creates the
 * notification channel, then registers an inner receiver for the action named by the broadcast_id
 * string, and then posts the notification through startForeground. onDestroy unregisters that
 * receiver. The receiver only prints what it gets.
 */
package com.bk8.lite.app.components

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.bk8.lite.app.R
import com.bk8.lite.app.api.receiver.BroadcastSender

class NotificationService : Service(){

    private lateinit var myBroadcastReceiver: MyBroadcastReceiver
    /**
     * Must match the id given to the channel in createNotificationChannel, so that the
     * notification is posted to that channel on API 26 and later.
     */
    private val CHANNEL_ID = "channel_id_01"
    /**
     * Identifier passed to startForeground; a foreground notification id must not be zero.
     */
    private val notificationId = 101


    override fun onCreate() {
        super.onCreate()

        // The channel has to exist before showNotification posts to it.
        this.createNotificationChannel()

        myBroadcastReceiver = MyBroadcastReceiver()

        val filter = IntentFilter().apply {
            addAction(this@NotificationService.getString(R.string.broadcast_id))
        }

        registerReceiver(myBroadcastReceiver, filter)

        this.showNotification()

    }


    private fun createNotificationChannel() {
        // Create the notification channel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Notification Title"
            val descriptionText = "Notification Description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setSound(null, null) // Disable sound for the notification channel
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returning null means clients get no binder and cannot bind to this service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        // Return the communication channel to the service.
        return null
    }

  private fun showNotification(){

      // All five intents target the same receiver class and differ only in the intentTo extra,
      // which tells the receiver which shortcut was tapped.
      var depositIntent = Intent(this, BroadcastSender::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
          putExtra("intentTo", "deposit")
      }

      var transferIntent = Intent(this, BroadcastSender::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
          putExtra("intentTo", "transfer")
      }

      var withdrawIntent = Intent(this, BroadcastSender::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
          putExtra("intentTo", "withdraw")
      }

      var promotionIntent = Intent(this, BroadcastSender::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
          putExtra("intentTo", "promotion")
      }

      var myAccountIntent = Intent(this, BroadcastSender::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
          putExtra("intentTo", "myAccount")
      }


      // Each PendingIntent needs its own request code. Intents that differ only in extras match
      // the same PendingIntent, and with FLAG_UPDATE_CURRENT a shared code would rewrite the
      // extra. With one code for all five, every button would carry "myAccount", the last extra
      // set.
      var depositPendingIntent = PendingIntent.getBroadcast(this, 12001, depositIntent, PendingIntent.FLAG_UPDATE_CURRENT)
      var transferPendingIntent = PendingIntent.getBroadcast(this, 12000, transferIntent, PendingIntent.FLAG_UPDATE_CURRENT)
      var withdrawPendingIntent = PendingIntent.getBroadcast(this, 11999, withdrawIntent, PendingIntent.FLAG_UPDATE_CURRENT)
      var promotionPendingIntent = PendingIntent.getBroadcast(this, 11998, promotionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
      var myAccountPendingIntent = PendingIntent.getBroadcast(this, 11997, myAccountIntent, PendingIntent.FLAG_UPDATE_CURRENT)

      var normalView : RemoteViews
      var bigView : RemoteViews
      var customBuilder : NotificationCompat.Builder

      normalView = RemoteViews(packageName, R.layout.custom_normal_notification)
      bigView = RemoteViews(packageName, R.layout.custom_expanded_notification)
      // setOngoing keeps the notification from being swiped away, and the custom views replace the
      // standard title and text.
      customBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
           .setSmallIcon(R.drawable.ic_stat_lite)
           .setOngoing(true)
           .setCustomContentView(normalView)
           .setCustomBigContentView(bigView)

      // Both layouts get the same five PendingIntents, so a button acts the same whether the
      // notification is collapsed or expanded; each layout must contain these view ids.
      normalView.setOnClickPendingIntent(R.id.deposit, depositPendingIntent)
      normalView.setOnClickPendingIntent(R.id.transfer, transferPendingIntent)
      normalView.setOnClickPendingIntent(R.id.withdraw, withdrawPendingIntent)
      normalView.setOnClickPendingIntent(R.id.promotion, promotionPendingIntent)
      normalView.setOnClickPendingIntent(R.id.myAcc, myAccountPendingIntent)

      bigView.setOnClickPendingIntent(R.id.deposit, depositPendingIntent)
      bigView.setOnClickPendingIntent(R.id.transfer, transferPendingIntent)
      bigView.setOnClickPendingIntent(R.id.withdraw, withdrawPendingIntent)
      bigView.setOnClickPendingIntent(R.id.promotion, promotionPendingIntent)
      bigView.setOnClickPendingIntent(R.id.myAcc, myAccountPendingIntent)

      // Run as a foreground service with the custom notification.
      startForeground(notificationId, customBuilder.build())

  }
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(myBroadcastReceiver)
    }

    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // This method will be called when the broadcast is received.
            if(intent == null){
                return
            }
            // Compares against the same string resource that the receiver's filter in onCreate was
            // built from.
            if (intent.action.equals(this@NotificationService.getString(R.string.broadcast_id))){
                println("Broadcast received by MyBroadcastReceiver. Now, you can perform actions.")
            } else {
                println("Intent is null.")
            }

        }
    }
}
