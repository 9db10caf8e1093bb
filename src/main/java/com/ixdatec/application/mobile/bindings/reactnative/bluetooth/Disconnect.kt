/*
 * Bundles a disconnect request for one device with a deferred that a caller can await.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CompletableDeferred

data class Disconnect(
  override val device: BluetoothDevice,
  override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
