package com.ixdatec.application.mobile.bindings.reactnative

import android.bluetooth.BluetoothAdapter

class BluetoothStateExtension {
  companion object {
    /**
     * Extension function used to convert the state from a Bluetooth state change event to a bluetooth state value.
     **/
    fun Int.toBluetoothState(): BluetoothState {
      // Connection states are reported as ON. Any other value, including the -1 default, becomes
      // UNKNOWN.
      return when (this@toBluetoothState) {
        BluetoothAdapter.STATE_OFF -> BluetoothState.OFF
        BluetoothAdapter.STATE_ON -> BluetoothState.ON
        BluetoothAdapter.STATE_TURNING_OFF -> BluetoothState.TURNING_OFF
        BluetoothAdapter.STATE_TURNING_ON -> BluetoothState.TURNING_ON
        BluetoothAdapter.STATE_CONNECTED -> BluetoothState.ON
        BluetoothAdapter.STATE_CONNECTING -> BluetoothState.ON
        BluetoothAdapter.STATE_DISCONNECTED -> BluetoothState.ON
        BluetoothAdapter.STATE_DISCONNECTING -> BluetoothState.ON
        else -> BluetoothState.UNKNOWN
      }
    }
  }
}
