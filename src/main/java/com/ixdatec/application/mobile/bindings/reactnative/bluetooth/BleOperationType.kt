package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice

/**
 * An operation that ConnectionManager queues and runs one at a time against its device.
 */
abstract class BleOperationType {
  abstract val device: BluetoothDevice
}
