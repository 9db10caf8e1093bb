package com.ixdatec.application.mobile.bindings.reactnative

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.facebook.react.bridge.JavaOnlyArray
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixdatec.standbystatus.MainActivity
import com.ixdatec.standbystatus.MainApplication
import com.ixdatec.standbystatus.stubs.JsCaller
import com.ixdatec.standbystatus.stubs.Peripheral
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val peripheral = Peripheral("00:11:22:33:44:55", "Gen-1", "ID01SB-1234567".toByteArray())
  private val js = JsCaller(app, activity)
  private val module = js.module
  private val characteristicId = peripheral.characteristic.uuid.toString().uppercase()

  @After
  fun destroyHost() = js.context.onHostDestroy()

  private fun json(event: String): JsonObject = JsonParser.parseString(js.next(event) as String).asJsonObject

  private fun jsonArray(event: String): JsonArray = JsonParser.parseString(js.next(event) as String).asJsonArray

  private fun scanAndConnect(): String {
    peripheral.advertise()
    module.scan(60_000.0, JavaOnlyArray())
    val id = json("deviceDiscovered")["id"].asString
    module.connectToDevice(id)
    assertEquals(id, js.next("deviceConnected"))
    return id
  }

  @Test
  fun stateFollowsTheAdapterAndItsBroadcasts() {
    assertEquals(BluetoothState.ON.ordinal.toDouble(), module.currentState(), 0.0)
    assertTrue(module.isEnabled())
    shadowOf(Peripheral.adapter).setState(BluetoothAdapter.STATE_TURNING_OFF)
    assertEquals(BluetoothState.TURNING_OFF.ordinal.toDouble(), module.currentState(), 0.0)
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
    assertEquals(BluetoothState.OFF.ordinal.toDouble(), js.next("stateUpdate"))
  }

  @Test
  fun requestEnableEmitsTheActivityResult() {
    module.requestEnable("enableResult")
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
    js.context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null)
    assertEquals(true, js.next("enableResult"))
    js.context.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals(false, js.next("enableResult"))
  }

  @Test
  fun scanReportsEachAddressOnceAndStopsAfterTheTimeout() {
    peripheral.advertise()
    peripheral.advertise()
    module.scan(1000.0, JavaOnlyArray())
    assertEquals(true, js.next("isScanningChanged"))
    val device = json("deviceDiscovered")
    assertEquals("Gen-1", device["name"].asString)
    assertEquals(-50, device["rssi"].asInt)
    assertTrue(device["advertisementRecords"].asJsonArray.any { it.asJsonObject["type"].asString == "MANUFACTURER_SPECIFIC_DATA" })
    assertEquals(false, js.next("isScanningChanged"))
    assertFalse(module.isScanning())
    assertTrue(js.events.none { it.first == "deviceDiscovered" })
  }

  @Test
  fun connectRunsTheSetupAndReportsServicesAndCharacteristics() {
    scanAndConnect()
    val service = jsonArray("serviceDiscovered").single().asJsonObject
    assertEquals(peripheral.service.uuid.toString().uppercase(), service["id"].asString)
    assertTrue(service["isPrimary"].asBoolean)
    val characteristic = jsonArray("characteristicDiscovered").single().asJsonObject
    assertEquals(characteristicId, characteristic["id"].asString)
    assertTrue(characteristic["properties"].asJsonObject["notify"].asBoolean)
    assertEquals(517.0, module.getCurrentMtuSize(), 0.0)
  }

  @Test
  fun readWriteAndNotifyReachTheirEvents() {
    scanAndConnect()
    peripheral.characteristic.value = byteArrayOf(1, 2, 3)
    module.readCharacteristic(characteristicId)
    val read = json("characteristicRead")
    assertEquals(characteristicId, read["characteristicId"].asString)
    assertEquals("[1, 2, 3]", read["value"].asString)

    module.writeCharacteristic(characteristicId, JavaOnlyArray.of(4.0, 5.0))
    assertEquals(characteristicId, json("characteristicWrite")["characteristicId"].asString)
    assertEquals(listOf<Byte>(4, 5), shadowOf(peripheral.gatt).latestWrittenBytes.toList())

    module.notifyCharacteristic(characteristicId, true)
    assertEquals(characteristicId, js.next("notificationEnabled"))
    peripheral.send(byteArrayOf(9))
    assertEquals("[9]", json("characteristicRead")["value"].asString)
    module.notifyCharacteristic(characteristicId, false)
    assertEquals(characteristicId, js.next("notificationDisabled"))
  }

  @Test
  fun disconnectAndCleanUpReportTheDevice() {
    val id = scanAndConnect()
    module.disconnectFromDevice()
    assertEquals(id, js.next("deviceDisconnected"))
    module.cleanUpPendingConnection(id)
    assertEquals(peripheral.device.address, js.next("deviceFailedToConnect"))
  }
}
