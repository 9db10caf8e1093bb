package com.ixdatec.application.mobile.bindings.reactnative

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.ixdatec.application.mobile.bindings.reactnative.BluetoothStateExtension.Companion.toBluetoothState

/**
 * Used to monitor Bluetooth events and relay them to subscribers via an event emitter.
 **/
class BluetoothService(
  reactContext: ReactApplicationContext,
  eventBus: (event: String, data: Any) -> Unit,
) : IBluetoothService {
  private lateinit var _activity: AppCompatActivity
  private val TAG = "ReactNativeTurboModule-BluetoothService"

  /**
   * Identifies this request's result in onActivityResult.
   */
  val REQUEST_ENABLE_BT = 100

  private var _reactContext = reactContext
  private var _context: Context = _reactContext

  /**
   * Relays adapter state changes as "stateUpdate" with the BluetoothState ordinal as a Double;
   * STATE_ON becomes ON and is sent as 0.0.
   */
  private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
        // A missing extra defaults to -1, which maps to UNKNOWN.
        val state: BluetoothState = intent.getIntExtra(
          BluetoothAdapter.EXTRA_STATE,
          -1
        ).toBluetoothState()

        eventBus("stateUpdate", state.ordinal.toDouble())
      }
    }
  }

  init {
    val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    // Each instance registers its own receiver, so every BluetoothService created sends its own
    // events.
    _reactContext.registerReceiver(broadcastReceiver, filter)
  }

  override fun requestEnable(enableBluetoothCallback: (Boolean) -> Unit) {
    try {
      val baseActivityEventListener: ActivityEventListener =
        object : BaseActivityEventListener() {
          override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            intent: Intent?
          ) {
            // Results with other request codes are ignored; anything but RESULT_OK, including
            // cancelling, reports false. The listener answers one request and is then removed.
            if (requestCode == REQUEST_ENABLE_BT) {
              _reactContext.removeActivityEventListener(this)
              if (resultCode == Activity.RESULT_OK) {
                enableBluetoothCallback(true)
              } else {
                enableBluetoothCallback(false)
              }
            }
          }
        }

      val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
      // The listener is added before the activity starts so its result is not missed. If the
      // activity cannot start, or anything throws, the callback reports false.
      _reactContext.addActivityEventListener(baseActivityEventListener)
      if (!_reactContext.startActivityForResult(intent, REQUEST_ENABLE_BT, Bundle.EMPTY)) {
        _reactContext.removeActivityEventListener(baseActivityEventListener)
        enableBluetoothCallback(false)
      }
    } catch (e: Exception) {
      Log.d("BluetoothService", e.message.toString())
      enableBluetoothCallback(false)
    }
  }
}
