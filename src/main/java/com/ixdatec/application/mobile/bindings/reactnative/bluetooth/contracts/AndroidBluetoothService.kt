/*
 * Describes a GATT service by its id and whether it is primary.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts

data class AndroidBluetoothService(var id: UppercaseUUID, var isPrimary: Boolean)
