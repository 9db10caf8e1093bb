/*
 * Runs a foreground service that keeps a connected-device notification showing. setContext must be
 * called before the service starts, because the React context lives in a static field; without it,
 * onStartCommand only logs an error. Each start creates the channel, builds a notification titled
 * with the device name passed as an intent extra, and promotes the service to the connected-device
 * foreground type.
 */
package com.ixdatec.application.mobile.bindings.reactnative

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.ixdatec.application.mobile.bindings.reactnative.constants.ForegroundServiceConstants

public class ForegroundService : Service() {
  companion object {
    private const val TAG = "ForegroundService"

    /**
     * Shared by all instances, and used only for its application context when the icon is
     * resolved.
     */
    private var _reactContext: ReactApplicationContext? = null

    fun setContext(reactContext: ReactApplicationContext) {
      _reactContext = reactContext
    }
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int
  ): Int {
    if (_reactContext != null) {
      try {
        createNotificationChannel()

        // Tapping the notification opens the app's launcher activity.
        val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)!!
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
        // each start.
        val pendingIntent = PendingIntent.getActivity(
          this, 0,
          notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val deviceName = intent?.getStringExtra(ForegroundServiceConstants.DEVICE_NAME)
        val notification = NotificationCompat.Builder(
          this,
          ForegroundServiceConstants.NOTIFICATION_CHANNEL_ID
        )
          .setContentTitle(getString(R.string.connected_to_device, deviceName))
          .setSmallIcon(
            getResourceIdForResourceName(
              _reactContext!!.applicationContext,
              "ic_launcher"
            )
          )
          .setContentIntent(pendingIntent)
          .build()

        // Any failure up to this point, such as a missing launch intent or a refused foreground
        // start, is only logged by the catch below.
        startForeground(
          ForegroundServiceConstants.NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
      } catch (e: Exception) {
        Log.e(TAG, e.stackTraceToString())
      }
    } else {
      Log.e(
        TAG,
        "React Context is null, you need to set React Context with method @`setContext`."
      )
    }

    // START_STICKY lets the system restart a killed service with a null intent, which leaves
    // deviceName null.
    return START_STICKY
  }

  /**
   * Creating a channel whose ID already exists does nothing harmful, so this runs on every start.
   */
  private fun createNotificationChannel() {
    val channel = NotificationChannel(
      ForegroundServiceConstants.NOTIFICATION_CHANNEL_ID,
      getString(R.string.notification_channel),
      NotificationManager.IMPORTANCE_DEFAULT
    )
    val service = getSystemService(NotificationManager::class.java)
    service?.createNotificationChannel(channel)
  }

  /**
   * Looks for the name among drawables, then among mipmaps. getIdentifier returns 0 when the name
   * is absent, and the system Bluetooth icon is the final fallback.
   */
  private fun getResourceIdForResourceName(context: Context, resourceName: String): Int {
    var resourceId = context.resources.getIdentifier(resourceName, "drawable", context.packageName)
    if (resourceId == 0) {
      resourceId = context.resources.getIdentifier(resourceName, "mipmap", context.packageName)
    }

    if (resourceId == 0) {
      resourceId = android.R.drawable.stat_sys_data_bluetooth
    }

    return resourceId
  }
}
