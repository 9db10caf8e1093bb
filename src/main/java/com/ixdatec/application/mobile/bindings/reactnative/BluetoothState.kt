/*
 * Bluetooth states whose integer codes equal their declaration order.
 */
package com.ixdatec.application.mobile.bindings.reactnative

enum class BluetoothState(val state: Int) {
  ON(0),
  OFF(1),
  TURNING_OFF(2),
  TURNING_ON(3),
  UNKNOWN(4),
}
