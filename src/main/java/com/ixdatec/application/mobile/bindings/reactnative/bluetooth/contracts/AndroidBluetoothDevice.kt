/*
 * Wraps a scan result under an id and reads its name, signal strength, connectability and
 * advertisement records once, at construction. A missing Bluetooth permission yields default
 * values instead of an exception.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts

import android.bluetooth.le.ScanResult
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.getAdvertisementRecords
import java.util.UUID

class AndroidBluetoothDevice(
    val id: UUID,
    private val scanResult: ScanResult
) {
    /**
     * A null device and a null name both give an empty string.
     */
    val name = withPermission("") { scanResult.device?.name ?: "" }
    val rssi = withPermission(0) { scanResult.rssi }
    val isConnectable = withPermission(false) { scanResult.isConnectable }
    /**
     * Records come from the scan record, or an empty list when there is no scan record.
     */
    val advertisementRecords = withPermission(mutableListOf<AdvertisementRecord>()) {
        scanResult.scanRecord?.getAdvertisementRecords() ?: mutableListOf()
    }

    /**
     * Only SecurityException is caught, so any other exception still escapes from construction.
     */
    private fun <T> withPermission(defaultValue: T, block: () -> T): T {
        return try {
            block()
        } catch (ex: SecurityException) {
            // Bluetooth permission not granted
            defaultValue
        }
    }
}
