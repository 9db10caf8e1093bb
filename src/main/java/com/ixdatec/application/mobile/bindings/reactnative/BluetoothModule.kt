/*
 * Bridges Android Bluetooth Low Energy to React Native JavaScript. Calls from JS start and stop
 * scans, connect, discover services, and read, write or subscribe to characteristics, and results
 * go back as named events through emit. A scan fills scanResults, keyed by a UUID derived from
 * each device's address, and that key is the id JS uses to connect. ConnectionManager reports back
 * through connectionEventListener, which sets connectedDevice and starts service discovery;
 * discovery fills the lists that characteristic calls search by id. The listener is registered on
 * host resume, and a foreground service runs while the host is paused with a device connected.
 */
package com.ixdatec.application.mobile.bindings.reactnative

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixdatec.application.mobile.bindings.reactnative.BluetoothStateExtension.Companion.toBluetoothState
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.ConnectionEventListener
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.ConnectionManager
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.callbacks.CharacteristicNotificationChangedCallbackEventArgs
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.callbacks.CharacteristicValueCallbackEventArgs
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.callbacks.CharacteristicValueEventArgs
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.AdvertisementRecordType
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.AndroidBluetoothCharacteristic
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.AndroidBluetoothDevice
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.AndroidBluetoothService
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.decodeProperties
import com.ixdatec.application.mobile.bindings.reactnative.constants.ForegroundServiceConstants
import com.ixdatec.application.mobile.bindings.reactnative.serialization.gsonService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import java.util.UUID

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@ReactModule(name = BluetoothModule.NAME)
class BluetoothModule(private var reactContext: ReactApplicationContext) :
    NativeBluetoothModuleSpec(reactContext), LifecycleEventListener {

  companion object {
    const val NAME = "BluetoothModule"
  }

  /**
   * Set by deviceConnectedHandler, or by deviceConnectionCompleteHandler if still null, and
   * cleared only by the disconnect and failure handlers; every characteristic call and the
   * foreground service do nothing while it is null.
   */
  private var connectedDevice: BluetoothDevice? = null
  private val TAG: String = NAME
  /**
   * Given emit as its callback, so whatever the service reports goes out as a JS event under the
   * name it passes.
   */
  private var _bluetoothService: IBluetoothService =
      BluetoothService(reactContext) { eventName, data -> emit(eventName, data) }
  /**
   * Bound to the looper of the thread that builds the module, and the double bang throws if that
   * thread has none; here it only carries the scan timeout, which runs on that looper.
   */
  private val handler = Handler(Looper.myLooper()!!)
  private val bluetoothAdapter: BluetoothAdapter by lazy {
    val bluetoothManager = reactContext.getSystemService(BluetoothManager::class.java)
    bluetoothManager.adapter
  }
  private val bleScanner: BluetoothLeScanner by lazy { bluetoothAdapter.bluetoothLeScanner }
  /**
   * Delegates.observable runs the callback on every assignment, even when the value does not
   * change, so each set sends isScanningChanged to JS; stopScan with no scan running still emits
   * false.
   */
  private var _isScanning by Delegates.observable(false) { _, _, newValue ->
    isScanningChangedHandler(newValue)
  }
  /**
   * Scanning and connecting need these from Android 12; before it, scanning needs fine location.
   */
  private val bluetoothPermissions =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
          arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
      else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
  // Scan callbacks add on the main thread while scan() clears from the JS thread.
  private val scanResults: MutableMap<UUID, ScanResult> = java.util.concurrent.ConcurrentHashMap()
  /**
   * Replaced wholesale by servicesDiscoveredHandler and searched only by discoverCharacteristics.
   */
  private val discoveredServices = mutableListOf<BluetoothGattService>()
  /**
   * Replaced wholesale by characteristicsDiscoveredHandler; read, write and notify find their
   * characteristic here by a case-insensitive match on the uppercase UUID string, so an id missing
   * from the latest list is ignored without an event.
   */
  private val discoveredCharacteristics = mutableListOf<BluetoothGattCharacteristic>()
  /**
   * Runs on the main thread; with SupervisorJob a failing child such as a rediscovery retry does
   * not cancel the others.
   */
  private val moduleScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  private val scanCallback: ScanCallback =
      object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
          Log.w(TAG, "Scan Callback :: ${result.device.address}")

          // Copies out the entries for this address; only the first advertisement seen per address
          // is stored and reported, so later results with newer RSSI or records are dropped until
          // scan() clears the map.
          val resultLookup: MutableMap<UUID, ScanResult> =
              scanResults.filter { it.value.device.address == result.device.address }.toMutableMap()
          if (resultLookup.keys.firstOrNull() == null) {
            // Get or create UUID for this device
            val deviceAddress = result.device.address
            // A name-based UUID is deterministic, so the same address gives the same id on every
            // scan, and startForegroundService recomputes it the same way to find this entry.
            val deviceUuid = UUID.nameUUIDFromBytes(deviceAddress.toByteArray())
            scanResults[deviceUuid] = result
            deviceDiscoveredHandler(deviceUuid, result)
          }
        }

        override fun onScanFailed(errorCode: Int) {
          Log.e(TAG, "onScanFailed: code $errorCode")
        }
      }
  /**
   * Lazy, so it is built at its first registration in onHostResume; each platform callback is
   * wrapped in typed event args and routed to one handler.
   */
  private val connectionEventListener: ConnectionEventListener by lazy {
    ConnectionEventListener().apply {
      onDeviceConnected = { device -> deviceConnectedHandler(device) }
      onConnectionSetupComplete = { device -> deviceConnectionCompleteHandler(device) }
      onDisconnect = { _ -> deviceDisconnectedHandler() }
      // A notification goes through the read handler with a forced success status, so JS receives
      // changed values as characteristicRead events.
      onCharacteristicChanged = { _, characteristic, value ->
        characteristicValueReadHandler(
            CharacteristicValueCallbackEventArgs(characteristic, BluetoothGatt.GATT_SUCCESS, value))
      }
      onCharacteristicRead = { _, characteristic, value, status ->
        characteristicValueReadHandler(
            CharacteristicValueCallbackEventArgs(characteristic, status, value))
      }
      // A write callback carries no value, so the write events report a null result.
      onCharacteristicWrite = { _, characteristic, status ->
        characteristicValueWriteHandler(
            CharacteristicValueCallbackEventArgs(characteristic, status, null))
      }

      onNotificationsEnabled = { _, characteristic ->
        characteristicNotificationChangedHandler(
            CharacteristicNotificationChangedCallbackEventArgs(characteristic, true))
      }
      onNotificationsDisabled = { _, characteristic ->
        characteristicNotificationChangedHandler(
            CharacteristicNotificationChangedCallbackEventArgs(characteristic, false))
      }
      onConnectionFailed = { device: BluetoothDevice -> deviceConnectionFailedHandler(device) }
    }
  }

  /**
   * ConnectionManager is initialized before the lifecycle listener is added, so it is set up
   * before any onHostResume registers connectionEventListener with it.
   */
  init {
    Log.d(NAME, "Initializing Bluetooth Module")
    // Initialize ConnectionManager
    ConnectionManager.initialize(reactContext)

    // Register lifecycle listener in init block
    reactContext.addLifecycleEventListener(this)
  }

  // Event handlers
  internal fun isScanningChangedHandler(isScanning: Boolean) {
    emit("isScanningChanged", isScanning)
  }

  private fun deviceDiscoveredHandler(id: UUID, result: ScanResult) {
    // Convert ScanResult to AndroidBluetoothDevice and emit as JSON
    val deviceInfo = AndroidBluetoothDevice(id, result)
    Log.d(TAG, "Device Discovered ::: ${deviceInfo.rssi}")
    Log.d(
        TAG,
        "Advertisement Records ::: ${deviceInfo.advertisementRecords.map { it.data?.let { data -> java.util.Arrays.toString(data) } }}")
    emit("deviceDiscovered", gsonService.toJson(deviceInfo))
  }

  /**
   * Only records the device; JS hears of the connection from deviceConnectionCompleteHandler,
   * which also needs the scanned id.
   */
  private fun deviceConnectedHandler(device: BluetoothDevice) {
    Log.d(TAG, "[deviceConnectedHandler] connected to device : ${device.address}")
    // Set connectedDevice immediately
    connectedDevice = device
    // Don't emit deviceConnected here - wait for deviceConnectionCompleteHandler
  }

  private fun deviceConnectionCompleteHandler(device: BluetoothDevice) {
    Log.d(TAG, "[deviceConnectionCompleteHandler] connected to device : ${device.address}")
    // Ensure connectedDevice is set (should already be set from deviceConnectedHandler)
    if (connectedDevice == null) {
      Log.w(
          TAG,
          "[deviceConnectionCompleteHandler] connectedDevice was null, setting it now (race condition handled)")
      connectedDevice = device
    }

    // The id is found by address rather than recomputed, so a device whose entry was removed by a
    // later scan() or onHostDestroy gets no deviceConnected event and no service discovery.
    val id: UUID? =
        scanResults.filter { it.value.device.address == device.address }.toMutableMap().keys.firstOrNull()
    if (id == null) {
      Log.e(
          TAG,
          "[deviceConnectionCompleteHandler] Could not find device id in scanResults for address: ${device.address}")
      return
    }
    Log.d(TAG, "[deviceConnectionCompleteHandler] connected to device : $id | emitting event [deviceConnected]")
    emit("deviceConnected", id.toString())

    Log.d(TAG, "[deviceConnectionCompleteHandler] calling [discoverServices()]")
    // Discovery starts here automatically, so JS need not call discoverServices after
    // deviceConnected.
    discoverServices()
  }

  private fun deviceDisconnectedHandler() {
    // Reads connectedDevice before it is cleared below; with no match id is null, and toString on
    // a nullable gives the string "null", which is what JS receives.
    val id =
        scanResults.filter { it.value.device.address == connectedDevice?.address }.toMutableMap().keys.firstOrNull()
    Log.d(TAG, "[deviceDisconnectedHandler] emitting event [deviceDisconnected] | id: $id | connectedDevice?.address")
    emit("deviceDisconnected", id.toString())
    Log.d(TAG, "[deviceDisconnectedHandler] hasConnectedDevice?: ${connectedDevice != null} | disconnected from device : $id")
    // Must come before connectedDevice is set to null, because stopForegroundService returns early
    // when it is null.
    stopForegroundService()
    connectedDevice = null
  }

  private fun deviceConnectionFailedHandler(device: BluetoothDevice) {
    // Clean up any pending connection attempt
    Log.d(TAG, "[deviceConnectionFailedHandler] calling ConnectionManager.cleanUpPendingConnection()")
    ConnectionManager.cleanUpPendingConnection(device)

    Log.d(TAG, "[deviceConnectionFailedHandler] Connection failed to device : $device")
    // Unlike deviceConnected, this event carries the device address, not the scan UUID.
    emit("deviceFailedToConnect", device.address)
    Log.d(TAG, "[deviceConnectionFailedHandler] hasConnectedDevice?: ${connectedDevice != null} | disconnected from device : ${device.address}")
    stopForegroundService()
    connectedDevice = null
  }

  private fun servicesDiscoveredHandler(services: MutableList<BluetoothGattService>) {
    val ids = services.map { UppercaseUUID(it.uuid) }

    Log.d(TAG, "servicesDiscoveredHandler ${ids.joinToString(", ")}")

    discoveredServices.clear()
    discoveredServices.addAll(services)

    // Only the id and whether the service type is primary are sent; characteristics go out
    // separately through characteristicsDiscoveredHandler.
    val serviceInfo =
        services.map { service ->
          AndroidBluetoothService(
              id = UppercaseUUID(service.uuid),
              isPrimary = service.type == BluetoothGattService.SERVICE_TYPE_PRIMARY)
        }
    emit("serviceDiscovered", gsonService.toJson(serviceInfo))
  }

  private fun characteristicsDiscoveredHandler(
      characteristics: MutableList<BluetoothGattCharacteristic>
  ) {
    val ids = characteristics.map { UppercaseUUID(it.uuid) }
    Log.d(TAG, "[characteristicsDiscoveredHandler] ${ids.joinToString(", ")}")

    discoveredCharacteristics.clear()
    discoveredCharacteristics.addAll(characteristics)

    val characteristicsInfo =
        characteristics.map { characteristic ->
          AndroidBluetoothCharacteristic(
              id = UppercaseUUID(characteristic.uuid),
              serviceId = UppercaseUUID(characteristic.service.uuid),
              properties = characteristic.decodeProperties())
        }
    emit("characteristicDiscovered", gsonService.toJson(characteristicsInfo))
  }

  /**
   * A non-success status only switches the event name; the payload keeps the same shape either
   * way.
   */
  private fun characteristicValueReadHandler(args: CharacteristicValueCallbackEventArgs) {
    val eventName =
        if (args.status != BluetoothGatt.GATT_SUCCESS) "characteristicReadFailed"
        else "characteristicRead"
    // Arrays.toString renders signed bytes, so the bytes 0x01 and 0xFE become "[1, -2]"; a null
    // value stays null in the JSON.
    val result = args.value?.let { java.util.Arrays.toString(it) }
    Log.d(
        TAG,
        "characteristicValueReadHandler : eventName: $eventName with status: ${args.status}")
    emit(
        eventName,
        gsonService.toJson(
            CharacteristicValueEventArgs(args.characteristic?.uuid?.let { UppercaseUUID(it).toString() }, result)))
  }

  private fun characteristicValueWriteHandler(args: CharacteristicValueCallbackEventArgs) {
    val eventName =
        if (args.status != BluetoothGatt.GATT_SUCCESS) "characteristicWriteFailed"
        else "characteristicWrite"
    val result = args.value?.let { java.util.Arrays.toString(it) }
    val data =
        CharacteristicValueEventArgs(
            args.characteristic?.uuid?.let { UppercaseUUID(it).toString() }, result)
    Log.d(TAG, "characteristicValueWriteHandler : eventName: $eventName with result: $result")
    emit(eventName, gsonService.toJson(data))
  }

  private fun characteristicNotificationChangedHandler(
      args: CharacteristicNotificationChangedCallbackEventArgs
  ) {
    val id = args.characteristic?.uuid?.let { UppercaseUUID(it).toString() }
    val eventName = if (!args.enabled) "notificationDisabled" else "notificationEnabled"
    Log.d(
        TAG, "characteristicNotificationChangedHandler : eventName: $eventName with enabled: ${args.enabled}")
    // The template turns a missing characteristic into the string "null".
    emit(eventName, "$id")
  }

  private fun characteristicValueChangedHandler(args: CharacteristicValueCallbackEventArgs) {
    // Not called
    val result = args.value?.let { java.util.Arrays.toString(it) }
    emit("characteristicChanged", result)
  }

  override fun isScanning(): Boolean {
    Log.d(TAG, "isScanning(): ${_isScanning}")
    return _isScanning
  }

  /**
   * Returns the ordinal of the mapped state as a Double, so the numbers JS sees follow the
   * declaration order of that enum and change if it is reordered.
   */
  override fun currentState(): Double {
    return bluetoothAdapter.state.toBluetoothState().ordinal.toDouble()
  }

  override fun getName(): String {
    return NAME
  }

  override fun isEnabled(): Boolean {
    return bluetoothAdapter.isEnabled
  }

  /**
   * Both do nothing; emit sends events whether or not JS has added listeners.
   */
  override fun addListener(eventType: String) {}

  override fun removeListeners(count: Double) {}

  override fun requestPermission(): Double {
    // Without a registered launcher there is nothing to ask with, so the current state is returned.
    val launcher = BluetoothPermission.permissionLauncher ?: return checkPermission()
    // A finished source takes no further result, so a fresh one is put in place for this request.
    if (BluetoothPermission.tcs.task.isComplete) {
      BluetoothPermission.tcs = TaskCompletionSource<Int>()
    }
    val result = BluetoothPermission.tcs.task
    // The launcher starts on the UI thread while this JS thread waits for the callback's result.
    UiThreadUtil.runOnUiThread { launcher.launch(bluetoothPermissions) }
    // Tasks.await blocks the calling thread until the permission callback completes the source,
    // and throws if called on the main thread.
    return Tasks.await(result).toDouble()
  }

  override fun checkPermission(): Double {
    // 0 when all are granted and -1 otherwise: Android's PERMISSION_GRANTED and PERMISSION_DENIED.
    return if (bluetoothPermissions.all {
          reactContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }) 0.0 else -1.0
  }

  override fun getCurrentMtuSize(): Double {
    // With no connected device the fixed value 23 is returned without asking ConnectionManager.
    return connectedDevice?.let { ConnectionManager.getCurrentMtu(it).toDouble() } ?: 23.0
  }

  override fun scan(timeoutMs: Double, serviceIdsToFilter: ReadableArray) {
    // Runs before the scan-or-stop decision, so even a call that only stops a running scan forgets
    // every device found so far, and older ids no longer resolve in connectToDevice.
    scanResults.clear()

    CoroutineScope(Job() + Dispatchers.IO).apply {
      val scanFilters = mutableListOf<ScanFilter>()
      // Each entry becomes a service UUID filter; a string that is not a UUID makes
      // ParcelUuid.fromString throw, and an empty array leaves no filters, so every advertising
      // device is reported.
      serviceIdsToFilter
          .toArrayList()
          .map { ParcelUuid.fromString(it.toString()) }
          .forEach { uuid -> scanFilters.add(ScanFilter.Builder().setServiceUuid(uuid).build()) }
      val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
      // A call made while a scan is running acts as a stop, not a restart, and drops the runnable
      // posted by the earlier call.
      if (!_isScanning) {
        // Posted before the flag is set and run on the handler's looper: with timeoutMs 5000.0 the
        // scan stops and isScanningChanged false is emitted five seconds later, unless stopScan
        // removes it first.
        handler.postDelayed(
            {
              _isScanning = false
              bleScanner.stopScan(scanCallback)
            },
            timeoutMs.toLong(),
        )
        _isScanning = true
        // startScan runs in a coroutine on the IO dispatcher in a fresh scope, while results
        // arrive through scanCallback.
        launch { bleScanner.startScan(scanFilters, scanSettings, scanCallback) }
      } else {
        stopScan()
      }
    }
  }

  override fun stopScan() {
    Log.d(TAG, "stopScan()")
    // The pending timeout goes with the scan, so it cannot stop a later one.
    handler.removeCallbacksAndMessages(null)
    _isScanning = false
    bleScanner.stopScan(scanCallback)
  }

  override fun requestEnable(eventEmitterEventName: String) {
    // Request to enable bluetooth
    try {
      // The result goes out under the event name JS passed in, so JS chooses which listener hears
      // it; an exception sends false under the same name.
      val onEnableResponse: (Boolean) -> Unit = { data -> emit(eventEmitterEventName, data) }
      _bluetoothService.requestEnable(onEnableResponse)
    } catch (e: Exception) {
      // Handle any exceptions
      Log.e(TAG, "[requestEnable] Error: ${e.message}")
      emit(eventEmitterEventName, false)
    }
  }

  override fun connectToDevice(id: String) {
    Log.d(TAG, "connectToDevice: ${id}")
    Log.d(TAG, "connectToDevice: All ScanResult Id's : ${scanResults.keys}")
    // Stops any running scan first; stopScan leaves scanResults intact, so the id can still be
    // resolved on the next line.
    stopScan()
    // UUID.fromString throws on a malformed id; an id not in scanResults does nothing and sends no
    // event.
    scanResults[UUID.fromString(id)]?.device?.let { device ->
      CoroutineScope(Dispatchers.Main).launch {
        // Small delay before connecting
        delay(500)
        // The outcome comes back later through connectionEventListener, not from this call.
        ConnectionManager.connect(device, reactContext)
      }
    }
  }

  override fun disconnectFromDevice() {
    Log.d(TAG, "[disconnectFromDevice] connectedDevice exists: ${connectedDevice != null}")
    // connectedDevice stays set here; it is cleared only when deviceDisconnectedHandler or
    // deviceConnectionFailedHandler runs.
    connectedDevice?.let { device ->
      ConnectionManager.teardownConnection(device)
      CoroutineScope(Dispatchers.Main).launch { delay(1000) }
    }
  }

  override fun cleanUpPendingConnection(id: String) {
    // A malformed id makes UUID.fromString throw; an unknown id only logs.
    val device = scanResults[UUID.fromString(id)]?.device
    if (device != null) {
      Log.d(TAG, "cleanUpPendingConnection: Cleaning up pending connection for device: $device")
      // Handled as a failed connection: ConnectionManager cleanup, deviceFailedToConnect with the
      // address, foreground service stop and connectedDevice cleared.
      deviceConnectionFailedHandler(device)
    } else {
      Log.w(TAG, "cleanUpPendingConnection: Could not find device with id: $id")
    }
  }

  override fun discoverServices() {
    Log.d(TAG, "[discoverServices] connectedDevice exists: ${connectedDevice != null}")
    connectedDevice?.let { device ->
      val services = ConnectionManager.servicesOnDevice(device)
      Log.d(TAG, "\t [discoverServices] services found: ${services?.any()}")
      if (services?.any() == true) {
        servicesDiscoveredHandler(services.toMutableList())

        // Characteristics of all services are flattened into one list, so
        // discoveredCharacteristics covers the whole device until discoverCharacteristics narrows
        // it.
        val characteristics = services.flatMap { it.characteristics }
        Log.d(TAG, "\t [discoverServices] characteristics found: ${characteristics.any()}")
        if (characteristics.any()) {
          characteristicsDiscoveredHandler(characteristics.toMutableList())
        }
      }

      if (services.isNullOrEmpty()) {
        Log.w(TAG, "No Services discovered - requesting rediscover...")
        // Retries a second later on the main thread until a non-empty list comes back or
        // connectedDevice is null.
        moduleScope.launch {
          delay(1000)
          discoverServices()
        }
      }
    }
  }

  /**
   * Always returns an empty string; the value reaches JS later as characteristicRead or
   * characteristicReadFailed. With no device or an unknown id nothing is sent.
   */
  override fun readCharacteristic(characteristicId: String): String {
    Log.d(TAG, "[readCharacteristic] connectedDevice exists: ${connectedDevice != null}")
    connectedDevice?.let { device ->
      val characteristic =
          discoveredCharacteristics.find { UppercaseUUID(it.uuid).toString().equals(characteristicId, true) }
      if (characteristic != null) {
        ConnectionManager.readCharacteristic(device, characteristic)
      }
    }
    return ""
  }

  override fun writeCharacteristic(characteristicId: String, data: ReadableArray) {
    Log.d(TAG, "[writeCharacteristic] connectedDevice exists: ${connectedDevice != null}")
    connectedDevice?.let { device ->
      val characteristic =
          discoveredCharacteristics.find { UppercaseUUID(it.uuid).toString().equals(characteristicId, true) }
      if (characteristic != null) {
        // Write the data to the characteristic with error handling

        try {
          // JS numbers arrive as Double and toByte keeps the low eight bits, so 255.0 becomes -1
          // and 256.0 becomes 0; a non-number element throws ClassCastException and ends in the
          // catch.
          val bytesAsByteArray =
              data.toArrayList().map { (it as Double).toInt().toByte() }.toByteArray()
          ConnectionManager.writeCharacteristic(device, characteristic, bytesAsByteArray)
        } catch (e: Exception) {
          Log.e(
              TAG,
              "[writeCharacteristic] Error: Unable to call ConnectionManager.writeCharacteristic(): $data :: ${e.message}")
          // A failed call reaches JS as characteristicWriteFailed with a null result, the same
          // shape as a failed write callback.
          characteristicValueWriteHandler(
              CharacteristicValueCallbackEventArgs(characteristic, BluetoothGatt.GATT_FAILURE, null))
          return
        }
      }
    }
  }

  override fun notifyCharacteristic(characteristicId: String, enable: Boolean) {
    // Log whether a device is connected
    Log.d(TAG, "[notifyCharacteristic] connectedDevice exists: ${connectedDevice != null}")

    connectedDevice?.let { _ ->
      // Find the characteristic
      val characteristic =
          discoveredCharacteristics.find {
            UppercaseUUID(it.uuid).toString().equals(characteristicId, ignoreCase = true)
          }
      Log.d(
          TAG,
          "\t [notifyCharacteristic] Found ${characteristicId} in discoveredCharacteristics: ${characteristic != null}")
      characteristic?.let {
        // Enable or disable notifications based on the 'enable' flag
        moduleScope.launch {
          try {
            if (enable) {
              ConnectionManager.enableNotifications(connectedDevice!!, it.uuid)
            } else {
              ConnectionManager.disableNotifications(connectedDevice!!, it.uuid)
            }
          } catch (e: Exception) {
            Log.e(
                TAG,
                "Failed to ${if (enable) "enable" else "disable"} notifications for ${characteristicId}",
                e)
          }
        }
      }
    }
  }

  // Helper methods to emit events to React Native
  internal fun emit(eventName: String, data: Any?) {
    // Any failure to reach the JS module is logged and swallowed, so a handler that calls emit
    // never throws because of the bridge.
    try {
      Log.d(TAG, "Event Name::: $eventName")

      // Send event to Typescript code
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(eventName, data)
    } catch (e: Exception) {
      Log.e(TAG, "Emit.catch::: ${e.message}")
    }
  }

  /**
   * Called on host pause; the service starts only while a device is connected.
   */
  private fun startForegroundService() {
    try {
      if (connectedDevice == null) return
      val context = reactContext.applicationContext
      val foregroundService = Intent(context, ForegroundService::class.java)
      // Same derivation as in scanCallback, so the lookup finds the entry stored when the device
      // was scanned.
      val activeDeviceId = UUID.nameUUIDFromBytes(connectedDevice!!.address.toByteArray())
      val scanResult = scanResults[activeDeviceId]
      // This throws if the connected address is absent from scanResults. The catch below turns
      // that into a log line. Without manufacturer data the device name is used.
      val deviceInfo = AndroidBluetoothDevice(activeDeviceId, scanResult!!)
      // The manufacturer record is decoded with the platform default charset and the ten
      // characters from index 4 are taken; a record shorter than fourteen characters throws, and
      // the service is not started.
      val manufacturerAddress: String? =
          deviceInfo.advertisementRecords
              .firstOrNull { it.type == AdvertisementRecordType.MANUFACTURER_SPECIFIC_DATA }
              ?.data
              ?.let { String(it).substring(4).substring(0, 10) }
      foregroundService.putExtra(ForegroundServiceConstants.DEVICE_NAME, manufacturerAddress ?: deviceInfo.name)
      // The service receives the React context before it is started.
      ForegroundService.setContext(reactContext)
      reactContext.applicationContext.startService(foregroundService)
    } catch (e: Exception) {
      Log.e(TAG, "[startForegroundService] ::: $e")
    }
  }

  private fun stopForegroundService() {
    try {
      // Stop the foreground service
      if (connectedDevice == null) return
      val context = reactContext.applicationContext
      val foregroundService = Intent(context, ForegroundService::class.java)
      context.stopService(foregroundService)
    } catch (e: Exception) {
      Log.e(TAG, "[stopForegroundService] ::: $e")
    }
  }

  /**
   * Runs on every resume: the foreground service stops and the listener is registered again.
   */
  override fun onHostResume() {
    Log.d(TAG, "onHostResume")
    stopForegroundService()
    ConnectionManager.registerListener(connectionEventListener)
  }

  override fun onHostPause() {
    Log.d(TAG, "onHostPause")
    startForegroundService()
  }

  override fun onHostDestroy() {
    try {
      Log.d(TAG, "[onHostDestroy] Disconnecting from device and clearing scan results")
      // ConnectionManager cleanup runs before the listener is removed, and scanResults is cleared
      // last so no earlier id resolves afterwards; the first exception skips every step after it.
      ConnectionManager.cleanup()
      ConnectionManager.unregisterListener(connectionEventListener)
      stopForegroundService()
      scanResults.clear()
    } catch (e: Exception) {
      Log.e(TAG, "[onHostDestroy] Error during cleanup: ${e.message}")
    } finally {
      Log.d(TAG, "[onHostDestroy] Finished cleanup")
    }
  }

  /**
   * Replaces discoveredCharacteristics with this one service's characteristics, so reads, writes
   * and notifications for other services stop matching until discoverServices runs again.
   */
  override fun discoverCharacteristics(serviceId: String) {
    // An id that matches no discovered service emits nothing.
    discoveredServices
        .find { UppercaseUUID(it.uuid).toString().equals(serviceId, true) }
        ?.let { characteristicsDiscoveredHandler(it.characteristics.toMutableList()) }
  }
}
