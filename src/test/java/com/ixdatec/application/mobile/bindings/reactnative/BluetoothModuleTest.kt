/*
 * Drives BluetoothModule through its JS-facing methods under Robolectric and checks the events it
 * emits back. The devices are stub peripherals with a service and a notifying characteristic.
 * JUnit builds a new instance per test, so each test gets a fresh activity, peripheral and module.
 * discover and scanAndConnect give the usual start: scan until the peripheral is found, then
 * connect to it. The host is destroyed after every test so that connections and scans do not carry
 * over into the next one.
 */
package com.ixdatec.application.mobile.bindings.reactnative

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.react.bridge.JavaOnlyArray
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixdatec.application.mobile.bindings.reactnative.constants.ForegroundServiceConstants
import com.ixdatec.standbystatus.MainActivity
import com.ixdatec.standbystatus.MainApplication
import com.ixdatec.standbystatus.stubs.JsCaller
import com.ixdatec.standbystatus.stubs.Peripheral
import java.util.UUID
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

/**
 * Robolectric supplies the Android framework, including the Bluetooth adapter shadows that the
 * stub peripheral is built on.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothModuleTest {
  /**
   * Robolectric's application is the app's own MainApplication, cast so tests can send broadcasts
   * and start services through it.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * setup() takes the activity through create, start and resume, so the permission launcher
   * registered in onCreate is ready.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * The manufacturer data here is the text that the pause test later finds, in part, in the
   * notification title.
   */
  private val peripheral = Peripheral("00:11:22:33:44:55", "Gen-1", "ID01SB-1234567".toByteArray())
  private val js = JsCaller(app, activity)
  private val module = js.module
  /**
   * Characteristic ids cross the bridge as uppercase UUID text, so tests pass and compare them in
   * that form.
   */
  private val characteristicId = peripheral.characteristic.uuid.toString().uppercase()

  /**
   * Destroying the host closes any GATT client and forgets scan results, as
   * hostDestroyClosesTheConnectionAndForgetsScanResults checks.
   */
  @After
  fun destroyHost() = js.context.onHostDestroy()

  /**
   * Payloads that describe objects arrive as JSON text; serviceDiscovered and
   * characteristicDiscovered carry arrays.
   */
  private fun json(event: String): JsonObject = JsonParser.parseString(js.next(event) as String).asJsonObject

  private fun jsonArray(event: String): JsonArray = JsonParser.parseString(js.next(event) as String).asJsonArray

  /** Scans until the peripheral is discovered and returns its id. */
  private fun discover(): String {
    // Advertising comes first so the scan that starts next finds the peripheral.
    peripheral.advertise()
    // The timeout is large enough for the scan to outlive the test's steps; an empty array means
    // no service filter.
    module.scan(60_000.0, JavaOnlyArray())
    // The id comes from the JSON payload and is what connectToDevice and cleanUpPendingConnection
    // take; deviceFailedToConnect reports the address instead.
    return json("deviceDiscovered")["id"].asString
  }

  private fun scanAndConnect(): String {
    val id = discover()
    module.connectToDevice(id)
    // deviceConnected carries the plain id, not JSON.
    assertEquals(id, js.next("deviceConnected"))
    return id
  }

  @Test
  fun stateFollowsTheAdapterAndItsBroadcasts() {
    // States cross the bridge as the BluetoothState ordinal in a Double; the shadow adapter starts
    // out ON.
    assertEquals(BluetoothState.ON.ordinal.toDouble(), module.currentState(), 0.0)
    assertTrue(module.isEnabled())
    // No broadcast is sent here, yet currentState follows the shadow's new state, so it reads the
    // adapter and not a value kept from broadcasts.
    shadowOf(Peripheral.adapter).setState(BluetoothAdapter.STATE_TURNING_OFF)
    assertEquals(BluetoothState.TURNING_OFF.ordinal.toDouble(), module.currentState(), 0.0)
    // A state-changed broadcast produces a stateUpdate event carrying the new state's ordinal.
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
    assertEquals(BluetoothState.OFF.ordinal.toDouble(), js.next("stateUpdate"))
  }

  @Test
  fun requestEnableEmitsEachRequestsOwnActivityResult() {
    // The argument names the event that will carry this request's result.
    module.requestEnable("enableResult")
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
    // Feeding the result through the React context routes it to the module's activity listener;
    // RESULT_OK becomes true.
    js.context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null)
    assertEquals(true, js.next("enableResult"))
    // The second request is answered with the first request's code, and the answer still reaches
    // the name passed last.
    module.requestEnable("secondResult")
    js.context.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals(false, js.next("secondResult"))
    // enableResult was emitted exactly once, so the first request's name got no second answer.
    assertTrue(js.events.none { it.first == "enableResult" })
  }

  @Test
  fun scanReportsEachAddressOnceAndStopsAfterTheTimeout() {
    // Two advertisements from one address must still give a single deviceDiscovered event.
    peripheral.advertise()
    peripheral.advertise()
    // A short timeout so the scan ends by itself within the test.
    module.scan(1000.0, JavaOnlyArray())
    assertEquals(true, js.next("isScanningChanged"))
    val device = json("deviceDiscovered")
    // The payload carries the scan result's name, RSSI and parsed advertisement records.
    assertEquals("Gen-1", device["name"].asString)
    assertEquals(-50, device["rssi"].asInt)
    assertTrue(device["advertisementRecords"].asJsonArray.any { it.asJsonObject["type"].asString == "MANUFACTURER_SPECIFIC_DATA" })
    // The timeout alone ends the scan and emits false.
    assertEquals(false, js.next("isScanningChanged"))
    assertFalse(module.isScanning())
    assertTrue(js.events.none { it.first == "deviceDiscovered" })
  }

  @Test
  fun aServiceFilterNarrowsTheScanAndAScanCallWhileScanningOrStopScanStopsIt() {
    // A second peripheral, advertising with a random UUID, that the service filter must exclude.
    Peripheral("66:77:88:99:AA:BB", "Other", byteArrayOf(1, 2), UUID.randomUUID()).advertise()
    peripheral.advertise()
    // Filter entries are service UUIDs in the text form UUID.toString gives.
    module.scan(60_000.0, JavaOnlyArray.of(peripheral.service.uuid.toString()))
    assertEquals(true, js.next("isScanningChanged"))
    assertEquals("Gen-1", json("deviceDiscovered")["name"].asString)
    // Calling scan while a scan runs stops it instead of starting another, so false follows and
    // nothing more is discovered.
    module.scan(60_000.0, JavaOnlyArray())
    assertEquals(false, js.next("isScanningChanged"))
    assertTrue(js.events.none { it.first == "deviceDiscovered" })
    // A scan after that starts afresh, and the new scan reports the peripheral again.
    module.scan(60_000.0, JavaOnlyArray())
    assertEquals(true, js.next("isScanningChanged"))
    js.next("deviceDiscovered")
    module.stopScan()
    assertEquals(false, js.next("isScanningChanged"))
    assertFalse(module.isScanning())
    // stopScan also ends the scan in the shadow scanner, not only the module's flag.
    assertTrue(shadowOf(Peripheral.adapter.bluetoothLeScanner).activeScans.isEmpty())
    // Scanning can start again after stopScan.
    module.scan(60_000.0, JavaOnlyArray())
    assertEquals(true, js.next("isScanningChanged"))
  }

  @Test
  fun connectRunsTheSetupAndReportsServicesAndCharacteristics() {
    // Before any connection the MTU reads as the default 23; after connection setup it reads 517.
    assertEquals(23.0, module.getCurrentMtuSize(), 0.0)
    scanAndConnect()
    // Setup discovers services by itself, emitting one array of services and one of
    // characteristics with no discoverServices call.
    val service = jsonArray("serviceDiscovered").single().asJsonObject
    assertEquals(peripheral.service.uuid.toString().uppercase(), service["id"].asString)
    assertTrue(service["isPrimary"].asBoolean)
    val characteristic = jsonArray("characteristicDiscovered").single().asJsonObject
    assertEquals(characteristicId, characteristic["id"].asString)
    // Properties arrive as an object of flags by name.
    assertTrue(characteristic["properties"].asJsonObject["notify"].asBoolean)
    assertEquals(517.0, module.getCurrentMtuSize(), 0.0)
  }

  @Test
  fun discoverServicesBeforeAnyAreFoundTriesAgainLater() {
    // With no services, the discovery done during setup finds nothing.
    peripheral.services.clear()
    module.connectToDevice(discover())
    js.settle(1000)
    module.discoverServices()
    shadowOf(peripheral.gatt).addDiscoverableService(peripheral.service)
    // The test triggers discovery itself, and the serviceDiscovered event comes from this later
    // callback, so a request made before services exist is answered once they appear.
    peripheral.gatt.discoverServices()
    assertEquals(peripheral.service.uuid.toString().uppercase(), jsonArray("serviceDiscovered").single().asJsonObject["id"].asString)
  }

  @Test
  fun readWriteAndNotifyReachTheirEvents() {
    scanAndConnect()
    // Setting the shadow characteristic's value gives the read something to return.
    peripheral.characteristic.value = byteArrayOf(1, 2, 3)
    module.readCharacteristic(characteristicId)
    val read = json("characteristicRead")
    assertEquals(characteristicId, read["characteristicId"].asString)
    // Byte values are sent as the text of a list, not as a JSON array.
    assertEquals("[1, 2, 3]", read["value"].asString)

    // Bytes arrive from JS as numbers in a bridge array.
    module.writeCharacteristic(characteristicId, JavaOnlyArray.of(4.0, 5.0))
    assertEquals(characteristicId, json("characteristicWrite")["characteristicId"].asString)
    // The shadow records the bytes actually written through the client.
    assertEquals(listOf<Byte>(4, 5), shadowOf(peripheral.gatt).latestWrittenBytes.toList())

    module.notifyCharacteristic(characteristicId, true)
    assertEquals(characteristicId, js.next("notificationEnabled"))
    // A notified value reaches JS as a characteristicRead event too.
    peripheral.send(byteArrayOf(9))
    assertEquals("[9]", json("characteristicRead")["value"].asString)
    module.notifyCharacteristic(characteristicId, false)
    assertEquals(characteristicId, js.next("notificationDisabled"))
  }

  @Test
  fun aRefusedConnectionFailsAfterTheRetryThatStatus133Gets() {
    // Successive connection attempts get these statuses in turn: the one with 133 is retried, and
    // the authentication failure is not.
    peripheral.connectionStatuses.addAll(listOf(133, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION))
    module.connectToDevice(discover())
    // The failure event carries the device address and is given up to 10000 to arrive.
    assertEquals(peripheral.device.address, js.next("deviceFailedToConnect", 10_000))
    // Two GATT clients were opened, one for each attempt.
    assertEquals(2, shadowOf(peripheral.device).bluetoothGatts.size)
    assertTrue(js.events.none { it.first == "deviceConnected" })
  }

  @Test
  fun discoverAgainReportsServicesAndOneServicesCharacteristics() {
    val battery = BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val level = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    battery.addCharacteristic(BluetoothGattCharacteristic(level, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
    // Added before connecting, so setup discovers this second service with its read-only
    // characteristic.
    peripheral.services.add(battery)
    scanAndConnect()
    // Clearing events drops the ones from setup, so the counts below come from the explicit call.
    js.events.clear()
    module.discoverServices()
    // Discovery reports every service and every characteristic, two of each here.
    assertEquals(2, jsonArray("serviceDiscovered").size())
    assertEquals(2, jsonArray("characteristicDiscovered").size())
    // When limited to one service, only that service's characteristic is reported.
    module.discoverCharacteristics(battery.uuid.toString().uppercase())
    assertEquals(level.toString().uppercase(), jsonArray("characteristicDiscovered").single().asJsonObject["id"].asString)
    // An unknown service id emits nothing.
    module.discoverCharacteristics(UUID.randomUUID().toString())
    js.settle(100)
    assertTrue(js.events.none { it.first == "characteristicDiscovered" })
  }

  @Test
  fun pauseWithADeviceConnectedStartsTheForegroundServiceAndResumeStopsIt() {
    scanAndConnect()
    // Pausing the host while connected starts the foreground service. Robolectric only records the
    // intent, so the test builds the service from it.
    js.context.onHostPause()
    val intent = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).get()
    // The foreground notification names the connected device and opens MainActivity when tapped.
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Connected to SB-1234567", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(ForegroundServiceConstants.NOTIFICATION_CHANNEL_ID, notification.channelId)
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    // Resuming the host stops the service.
    js.context.onHostResume(activity)
    assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun hostDestroyClosesTheConnectionAndForgetsScanResults() {
    val id = scanAndConnect()
    js.context.onHostDestroy()
    assertTrue(shadowOf(peripheral.gatt).isClosed)
    // Unlike after a disconnect, cleaning up an id from before the destroy emits no failure,
    // consistent with the scan results being forgotten.
    module.cleanUpPendingConnection(id)
    assertTrue(js.events.none { it.first == "deviceFailedToConnect" })
  }

  @Test
  fun checkPermissionFollowsTheGrants() {
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    // -1.0 and 0.0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED, passed as
    // Doubles.
    assertEquals(-1.0, module.checkPermission(), 0.0)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals(0.0, module.checkPermission(), 0.0)
  }

  @Test
  fun requestPermissionReturnsTheActivitysAnswer() {
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals(-1.0, requestPermissionAnswered(PackageManager.PERMISSION_DENIED))
    assertEquals(0.0, requestPermissionAnswered(PackageManager.PERMISSION_GRANTED))
  }

  /** Calls requestPermission from a JS thread and answers the activity's request with [grant]. */
  private fun requestPermissionAnswered(grant: Int): Double? {
    val before = shadowOf(activity).lastRequestedPermission
    var result: Double? = null
    // requestPermission does not return until the activity is answered, so it runs on its own
    // thread while this one answers.
    val jsThread = Thread { result = module.requestPermission() }.apply { start() }
    var request = before
    // Polls until the module's request reaches the activity; comparing by identity tells the new
    // request from an earlier one.
    while (request === before) {
      js.settle(10)
      request = shadowOf(activity).lastRequestedPermission
    }
    // Answers every requested permission with the same grant.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { grant })
    // The join is bounded; if the call never returns, result stays null and the assertion fails.
    jsThread.join(5000)
    return result
  }

  @Test
  fun aLinkThatDropsWithAnErrorStatusIsADisconnect() {
    val id = scanAndConnect()
    // An error status with a disconnected state on an established link counts as a disconnect, not
    // as a failed connection.
    shadowOf(peripheral.gatt).gattCallback.onConnectionStateChange(peripheral.gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
    assertEquals(id, js.next("deviceDisconnected"))
    assertTrue(js.events.none { it.first == "deviceFailedToConnect" })
  }

  @Test
  fun aReconnectIgnoresTheLateDisconnectOfTheClientItReplaced() {
    peripheral.connectionStatuses.add(133)
    val id = scanAndConnect()
    val old = peripheral.gatt
    // Connecting again while connected replaces the client, and the wait below sees the new one.
    module.connectToDevice(id)
    js.waitUntil { peripheral.gatt !== old }
    // A late disconnect from the replaced client must not be reported.
    shadowOf(old).gattCallback.onConnectionStateChange(old, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    assertEquals(id, js.next("deviceConnected"))
    assertTrue(js.events.none { it.first == "deviceDisconnected" })
    // The replaced client has been closed.
    assertTrue(shadowOf(old).isClosed)
  }

  @Test
  fun aConnectThatTimesOutLeavesTheDeviceFreeToConnectAgain() {
    peripheral.connectionStatuses.add(null)
    val id = discover()
    module.connectToDevice(id)
    js.waitUntil { shadowOf(peripheral.device).bluetoothGatts.isNotEmpty() }
    val unanswered = peripheral.gatt
    // Up to 40000 is allowed for the unanswered client to be closed; no callback arrives, so only
    // the module's own timeout can do this.
    js.waitUntil(40_000) { shadowOf(unanswered).isClosed }
    js.settle(100)
    // After the timeout the device is free again, and a new connect succeeds.
    module.connectToDevice(id)
    assertEquals(id, js.next("deviceConnected"))
  }

  @Test
  fun disconnectAndCleanUpReportTheDevice() {
    val id = scanAndConnect()
    // disconnectFromDevice takes no id; it reports the connected device and also stops the
    // foreground service.
    module.disconnectFromDevice()
    assertEquals(id, js.next("deviceDisconnected"))
    assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // After a disconnect, cleaning up the id reports a failure carrying the device address.
    module.cleanUpPendingConnection(id)
    assertEquals(peripheral.device.address, js.next("deviceFailedToConnect"))
  }
}
