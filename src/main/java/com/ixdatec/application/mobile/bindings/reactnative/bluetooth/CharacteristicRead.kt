package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import kotlinx.coroutines.CompletableDeferred

/**
 * The value read reaches listeners through onCharacteristicRead, not through the deferred.
 */
data class CharacteristicRead(
  override val device: BluetoothDevice,
  val serviceUuid: UppercaseUUID,
  val characteristicUuid: UppercaseUUID,
  override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
