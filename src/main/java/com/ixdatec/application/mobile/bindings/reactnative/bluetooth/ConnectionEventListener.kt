/*
 * Holds one optional callback per connection or GATT event: connection, setup, disconnect and
 * failure for a device, characteristic values, reads and writes, notification toggles, MTU changes
 * and descriptor writes. A consumer sets only the ones it needs, and each callback gets the device
 * the event is about.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * ConnectionManager invokes these on the main looper; a callback left null is skipped.
 */
class ConnectionEventListener {
  var onDeviceConnected: ((BluetoothDevice) -> Unit)? = null
  var onConnectionSetupComplete: ((BluetoothDevice) -> Unit)? = null
  var onDisconnect: ((BluetoothDevice) -> Unit)? = null
  var onConnectionFailed: ((BluetoothDevice) -> Unit)? = null
  /**
   * The changed value is passed as its own array next to the characteristic.
   */
  var onCharacteristicChanged: ((BluetoothDevice, BluetoothGattCharacteristic, ByteArray) -> Unit)? = null
  var onCharacteristicRead: ((BluetoothDevice, BluetoothGattCharacteristic, ByteArray, Int) -> Unit)? = null
  var onCharacteristicWrite: ((BluetoothDevice, BluetoothGattCharacteristic, Int) -> Unit)? = null
  var onNotificationsEnabled: ((BluetoothDevice, BluetoothGattCharacteristic) -> Unit)? = null
  var onNotificationsDisabled: ((BluetoothDevice, BluetoothGattCharacteristic) -> Unit)? = null
  var onMtuChanged: ((BluetoothDevice, Int) -> Unit)? = null
  var onDescriptorWrite: ((BluetoothDevice, BluetoothGattDescriptor) -> Unit)? = null
}
