package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanRecord
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.AdvertisementRecord
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.AdvertisementRecordType
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.CharacteristicPropertyType
import java.util.EnumSet

fun BluetoothGattCharacteristic.isReadable(): Boolean =
    properties and BluetoothGattCharacteristic.PROPERTY_READ != 0

fun BluetoothGattCharacteristic.isWritable(): Boolean =
    properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0

fun BluetoothGattCharacteristic.isWritableWithoutResponse(): Boolean =
    properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0

/**
 * The property types whose bits are set in properties.
 */
fun BluetoothGattCharacteristic.decodeProperties(): EnumSet<CharacteristicPropertyType> =
    EnumSet.noneOf(CharacteristicPropertyType::class.java).apply {
      addAll(CharacteristicPropertyType.values().filter { properties and it.type != 0 })
    }

/**
 * The advertising data's length-type-data structures in order. A zero length ends the data, as
 * does a structure that runs past its end; a type code with no constant becomes UNKNOWN.
 */
fun ScanRecord.getAdvertisementRecords(): MutableList<AdvertisementRecord> {
  val records = mutableListOf<AdvertisementRecord>()
  var index = 0
  while (index < bytes.size) {
    val length = bytes[index].toInt() and 0xFF
    if (length == 0 || index + length >= bytes.size) break
    val type = AdvertisementRecordType.from(bytes[index + 1].toInt() and 0xFF)
    records.add(
        AdvertisementRecord(
            type ?: AdvertisementRecordType.UNKNOWN, bytes.copyOfRange(index + 2, index + length + 1)))
    index += length + 1
  }
  return records
}
