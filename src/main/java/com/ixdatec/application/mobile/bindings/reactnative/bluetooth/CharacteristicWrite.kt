package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import kotlinx.coroutines.CompletableDeferred

/**
 * The write type is one of BluetoothGattCharacteristic's WRITE_TYPE_ values.
 */
data class CharacteristicWrite(
  override val device: BluetoothDevice,
  val serviceUuid: UppercaseUUID,
  val characteristicUuid: UppercaseUUID,
  val writeType: Int,
  val payload: ByteArray,
  override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
