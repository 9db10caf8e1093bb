/*
 * Describes a request to set a Bluetooth device's transmit and receive PHY, and carries a deferred
 * that signals when the request finishes.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CompletableDeferred

/**
 * Each instance gets its own deferred by default, and because that deferred is a constructor
 * property it counts in data-class equality.
 */
data class SetPhy(
    override val device: BluetoothDevice,
    val txPhy: Int,
    val rxPhy: Int,
    override val continuation: CompletableDeferred<Unit> = CompletableDeferred()
) : BleOperationType(), CompletableOperation
