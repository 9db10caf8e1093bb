/*
 * Bundles a request to turn off notifications for one characteristic, addressed by service and
 * characteristic UUID, plus an awaitable deferred.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import kotlinx.coroutines.CompletableDeferred

/**
 * The default creates a separate deferred for each request.
 */
data class DisableNotifications(
  override val device: BluetoothDevice,
  val serviceUuid: UppercaseUUID,
  val characteristicUuid: UppercaseUUID,
  override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
