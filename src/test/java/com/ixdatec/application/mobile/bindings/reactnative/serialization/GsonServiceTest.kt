/*
 * Checks the shared gsonService: a device built from a real scan result serializes with its id,
 * name and parsed advertisement records, and UppercaseUUID round-trips as uppercase text.
 */
package com.ixdatec.application.mobile.bindings.reactnative.serialization

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.google.gson.JsonParser
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.AndroidBluetoothDevice
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import com.ixdatec.standbystatus.stubs.Peripheral
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GsonServiceTest {
  @Test
  fun deviceFromScanResultSerializesIdNameAndManufacturerData() {
    val peripheral = Peripheral("00:11:22:33:44:55", "Gen-1", "ID01SB-1234567".toByteArray())
    peripheral.advertise()
    var scanResult: ScanResult? = null
    // The shadow scanner delivers the advertisement during startScan, so scanResult is already set
    // when it returns.
    Peripheral.adapter.bluetoothLeScanner.startScan(object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) { scanResult = result }
    })
    val id = UUID.randomUUID()
    // AndroidBluetoothDevice takes an explicit UUID as its id, apart from the device address.
    val json = JsonParser.parseString(gsonService.toJson(AndroidBluetoothDevice(id, scanResult!!))).asJsonObject
    assertEquals(id.toString(), json["id"].asString)
    assertEquals("Gen-1", json["name"].asString)
    val manufacturer = json["advertisementRecords"].asJsonArray.map { it.asJsonObject }
        .single { it["type"].asString == "MANUFACTURER_SPECIFIC_DATA" }
    // Manufacturer data comes out as a JSON array of signed bytes, the advertised bytes unchanged.
    assertEquals("ID01SB-1234567".toByteArray().toList(), manufacturer["data"].asJsonArray.map { it.asByte })
  }

  @Test
  fun uppercaseUuidIsWrittenAsUppercaseTextAndReadBack() {
    val uuid = UppercaseUUID(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
    val json = gsonService.toJson(uuid)
    // Lowercase input is written uppercase, and reading it back gives an equal value.
    assertEquals("\"6E400001-B5A3-F393-E0A9-E50E24DCCA9E\"", json)
    assertEquals(uuid, gsonService.fromJson(json, UppercaseUUID::class.java))
  }
}
