package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import kotlinx.coroutines.CompletableDeferred

/**
 * The context is the one connectGatt is called with; each attempt gets its own deferred.
 */
data class Connect(
  override val device: BluetoothDevice,
  val context: Context,
  override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
