/*
 * Bundles a descriptor read request: the target device, the descriptor UUID, and a deferred that a
 * caller can await.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import kotlinx.coroutines.CompletableDeferred

/**
 * Each instance gets its own new deferred unless one is passed in.
 */
data class DescriptorRead(
  override val device: BluetoothDevice,
  val descriptorUuid: UppercaseUUID,
  override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
