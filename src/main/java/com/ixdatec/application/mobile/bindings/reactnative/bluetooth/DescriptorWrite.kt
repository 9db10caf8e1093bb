/*
 * Bundles a descriptor write request: the target device, the descriptor UUID, the bytes to write,
 * and an awaitable deferred.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import kotlinx.coroutines.CompletableDeferred

/**
 * Because the value is a ByteArray, the generated equals and hashCode compare it by reference, not
 * by contents.
 */
data class DescriptorWrite(
  override val device: BluetoothDevice,
  val descriptorUuid: UppercaseUUID,
  val value: ByteArray,
  override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
