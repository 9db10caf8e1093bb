/*
 * Bundles a request to set a device's MTU to the given size, with a deferred that a caller can
 * await.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CompletableDeferred

data class MtuRequest(
  override val device: BluetoothDevice,
  val mtu: Int,
  override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
