/*
 * Bundles a request to turn on notifications for one characteristic, addressed by service and
 * characteristic UUID, plus an awaitable deferred.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import kotlinx.coroutines.CompletableDeferred

/**
 * Default deferreds are distinct objects, so otherwise identical requests are unequal under
 * equals.
 */
data class EnableNotifications(
  override val device: BluetoothDevice,
  val serviceUuid: UppercaseUUID,
  val characteristicUuid: UppercaseUUID,
  override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
