/*
 * Contract for asking to enable Bluetooth, with the outcome reported through a callback.
 */
package com.ixdatec.application.mobile.bindings.reactnative

interface IBluetoothService {
  fun requestEnable(enableBluetoothCallback: (isEnabled: Boolean) -> Unit)
}
