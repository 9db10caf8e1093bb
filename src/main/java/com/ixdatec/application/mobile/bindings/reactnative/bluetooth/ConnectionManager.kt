/*
 * Serializes every GATT request made through the React Native bindings. Requests go into one
 * unlimited channel, and a single coroutine on a dedicated high-priority thread drains it. For
 * each request, handleOperation starts it on the device's BluetoothGatt and suspends on the
 * operation's continuation until a BluetoothGattCallback method, a timeout job or a cancel path
 * completes it, so only one request is outstanding at a time. Public methods mostly enqueue work;
 * results come back through the continuations callers await or through weakly held
 * ConnectionEventListener instances, which are always called on the main thread. A successful link
 * starts a setup chain that the callbacks drive (PHY on API 34+, then an MTU of 517, then service
 * discovery), and discovery fills the characteristic cache that later reads, writes and
 * subscriptions look up. Nothing is processed until initialize launches the consumer, and cleanup
 * stops it, so initialize must run again afterwards.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi
import com.facebook.react.bridge.ReactApplicationContext
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.UppercaseUUID
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

object ConnectionManager {

  /**
   * Tracks which of the three post-connect setup steps have finished for one device. An entry
   * exists in connectionSetupStates from the moment the Connect branch calls connectGatt until
   * service discovery ends or setup fails. Callbacks treat its presence as meaning that a PHY or
   * MTU result belongs to setup rather than to a standalone request.
   */
  private data class ConnectionSetupState(
      val device: BluetoothDevice,
      val connectOperation: Connect,
      var phyStepComplete: Boolean = false,
      var mtuStepComplete: Boolean = false,
      var servicesStepComplete: Boolean = false
  ) {
    fun allStepsComplete(): Boolean {
      return phyStepComplete && mtuStepComplete && servicesStepComplete
    }
  }

  private var connectedDevice: BluetoothDevice? = null

  /**
   * The Bluetooth SIG Client Characteristic Configuration Descriptor (0x2902), which is written to
   * turn notifications or indications on and off; onDescriptorWrite compares against it to route
   * subscription results.
   */
  private val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

  /**
   * Minimum gap in milliseconds between runs of queued lambdas in cccdWriteQueue; processCccdQueue
   * delays the next run by whatever is left of it.
   */
  private val minCccdWriteInterval = 200L

  /**
   * Holds the current client for each device. Presence here is all isConnected checks, and
   * onConnectionStateChange only closes any client that is not the one stored here. Connect
   * inserts its entry right after connectGatt, before the link is actually up.
   */
  private val deviceGattMap: ConcurrentHashMap<BluetoothDevice, BluetoothGatt> = ConcurrentHashMap()
  /**
   * Last MTU reported with GATT_SUCCESS by onMtuChanged; getCurrentMtu falls back to 23 when there
   * is none.
   */
  private val deviceMtuMap: ConcurrentHashMap<BluetoothDevice, Int> = ConcurrentHashMap()
  /**
   * Characteristics from the last successful service discovery, keyed by characteristic UUID only,
   * so if two services expose the same UUID the one iterated later wins. Notification and
   * descriptor operations look only here, while reads and writes fall back to a fresh
   * gatt.getService lookup.
   */
  private val characteristicCache: ConcurrentHashMap<BluetoothDevice, Map<UUID, BluetoothGattCharacteristic>> = ConcurrentHashMap()
  /**
   * Entries are set only by onDescriptorWrite after a successful enable and are removed on disable
   * or device cleanup, so a true value means the peripheral confirmed the CCCD write.
   */
  private val subscriptionState: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap() // "$address:SUBSCRIBE:$charUuid" to true
  private val connectionSetupStates: ConcurrentHashMap<BluetoothDevice, ConnectionSetupState> = ConcurrentHashMap()
  /**
   * Index of the attempt currently running in startConnectionWithRetry, starting at 0;
   * onConnectionStateChange compares it with the per-device limit to decide whether a failure
   * message says "will retry".
   */
  private val connectionRetryCount: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
  private val lastConnectionAttempt: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
  /**
   * Status of the last retriable connect failure; getMaxRetriesForDevice reads it to pick the
   * retry limit.
   */
  private val lastConnectionError: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
  /**
   * Addresses with a running connect retry loop; connect refuses a second call while the address
   * is here.
   */
  private val pendingConnections: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /**
   * Addresses whose dequeued operations handleOperation rejects until a Disconnect for the address
   * runs and removes the mark.
   */
  private val disconnectingDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /**
   * Every listener call and both CCCD queue timers run on the main looper through this handler.
   */
  private val mainHandler: Handler = Handler(Looper.getMainLooper())

  /**
   * The buffer is unlimited, so trySend in enqueueOperation fails only after cleanup has closed
   * the channel; it is a var because initialize replaces it after cleanup.
   */
  private var operationChannel = Channel<BleOperationType>(Channel.UNLIMITED)

  /**
   * Backed by a single thread, so the consumer loop, timeout jobs and retry loops run one at a
   * time and interleave only at suspension points such as await and delay.
   */
  private var bleDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor(java.util.concurrent.ThreadFactory { runnable ->
    Thread(runnable, "BLE-Dispatcher").apply { priority = Thread.MAX_PRIORITY }
  }).asCoroutineDispatcher()

  /**
   * The SupervisorJob keeps one failing child, such as a retry loop or a timeout job, from
   * cancelling the consumer loop and its siblings.
   */
  private var scope = CoroutineScope(SupervisorJob() + bleDispatcher)

  /**
   * Holds the operation whose GATT callback is awaited. Callbacks on binder threads, timeout jobs
   * and cancel paths race to clear it, so it is swapped with getAndSet or compareAndSet wherever
   * the outcome matters.
   */
  private val currentOperation = AtomicReference<BleOperationType?>(null)

  /**
   * Timeout job for each started CompletableOperation; each path that finishes an operation
   * removes and cancels its entry.
   */
  private val operationCompletionTimeouts = ConcurrentHashMap<BleOperationType, Job>()

  /**
   * Holds weak references, so the manager never keeps a listener alive; a caller must hold its own
   * strong reference or events stop once the listener is collected.
   */
  private var listeners: MutableSet<WeakReference<ConnectionEventListener>> = mutableSetOf()

  // CCCD Queue
  private val cccdWriteQueue = ArrayDeque<() -> Unit>()
  /**
   * True from the moment processCccdQueue schedules a run until 50 ms after that run, so at most
   * one run is pending at a time.
   */
  private var isProcessingCccdQueue = false
  /**
   * Wall-clock time of the last run; starting at 0 makes the first run happen at once.
   */
  private var lastCccdWriteTime = 0L


  private fun getListenersAsSet(): Set<WeakReference<ConnectionEventListener>> {
    // Always create a snapshot to avoid concurrent modification exceptions
    return listeners.toSet()
  }

  /**
   * Returns null when no client is stored for the device; otherwise returns whatever that client
   * has discovered, which is empty before service discovery finishes.
   */
  fun servicesOnDevice(device: BluetoothDevice): List<BluetoothGattService>? {
    return deviceGattMap[device]?.services
  }

  /**
   * Launches the only consumer of operationChannel. After cleanup the scope is cancelled, so the
   * channel, thread and scope are rebuilt here. Each call also registers another bond-state
   * receiver and launches another consumer loop, so calling it once per cleanup cycle keeps a
   * single consumer.
   */
  fun initialize(context: Context) {
    listenToBondStateChanges(context)

    // Ensure scope and channel are active
    if (!scope.isActive) {
      Log.w("ConnectionManager", "Scope is cancelled, reinitializing...")
      operationChannel = Channel(Channel.UNLIMITED)
      bleDispatcher = Executors.newSingleThreadExecutor(java.util.concurrent.ThreadFactory { runnable ->
        Thread(runnable, "BLE-Dispatcher").apply { priority = Thread.MAX_PRIORITY }
      }).asCoroutineDispatcher()
      scope = CoroutineScope(SupervisorJob() + bleDispatcher)
    }

    // Process queued operations one at a time
    scope.launch {
      // Runs until the channel is closed. Each handleOperation call suspends until its operation
      // is completed, timed out or cancelled, which is what keeps one GATT request outstanding at
      // a time.
      for (operation in operationChannel) {
        // Failing operations throw out of handleOperation; catching here keeps the loop alive for
        // the next one, and the waiter learns the outcome from the continuation.
        try {
          handleOperation(operation)
        } catch (e: Exception) {
          Log.e("ConnectionManager", "[initialize] Operation failed: ${e.message}")
        }
      }
    }
  }

  /**
   * Listeners count as duplicates when their classes share a simpleName, so a second instance of
   * an already registered listener class is ignored rather than added. After a listener is added,
   * references whose listener was collected are pruned.
   */
  fun registerListener(listener: ConnectionEventListener) {
    // Check by class name to avoid duplicates
    val existingListener = listeners.find { reference ->
      reference.get()?.let { it::class.simpleName } == listener::class.simpleName
    }
    if (existingListener != null) {
      return
    }

    listeners.add(WeakReference(listener))

    // Clean up any null references
    listeners = listeners.filter { it.get() != null }.toMutableSet()
  }

  /**
   * Removes by equality with the referent, so it needs the same instance that was registered.
   */
  fun unregisterListener(listener: ConnectionEventListener) {
    listeners.removeAll { it.get() == listener }
  }

  /**
   * Tears everything down: operations still in the channel are dropped with it, and every stored
   * client is disconnected and closed. initialize is needed before the manager processes anything
   * again.
   */
  fun cleanup() {
    // Cancel scope and close channel
    scope.cancel()
    operationChannel.close()
    (bleDispatcher.executor as ExecutorService).shutdownNow()

    // Cancel all timeout jobs
    operationCompletionTimeouts.values.forEach { it.cancel() }
    operationCompletionTimeouts.clear()

    // A failure while closing one client is only logged, so the remaining clients still get
    // closed.
    deviceGattMap.values.forEach {
      try {
        it.disconnect()
        it.close()
      } catch (e: Exception) {
        Log.w("ConnectionManager", "Failed to close GATT cleanly: ${e.message}")
      }
    }

    // 1. Clear Maps
    deviceGattMap.clear()
    characteristicCache.clear()

    // 2. Clear listeners
    listeners.clear()

    // 3. Reset subscription state
    subscriptionState.clear()
    subscriptionInFlight.clear()

    // 4. Clear connection state
    connectionSetupStates.clear()
    connectionRetryCount.clear()
    lastConnectionAttempt.clear()
    lastConnectionError.clear()
    pendingConnections.clear()
    disconnectingDevices.clear()


    // 5. Clear CCCD queue
    cccdWriteQueue.clear()
    isProcessingCccdQueue = false
    lastCccdWriteTime = 0L

    // 6. Reset connected device
    connectedDevice = null
  }

  /**
   * Returns at once; connect attempts run in a coroutine. A call for an address that already has a
   * retry loop is ignored. If a client is already stored, it is disconnected and its state wiped
   * first, and the new attempt then starts from the BLE dispatcher rather than the caller's
   * thread.
   */
  fun connect(device: BluetoothDevice, context: ReactApplicationContext) {
    Log.i("ConnectionManager", "connect: Connecting to ${device.address}")

    if (pendingConnections.contains(device.address)) {
      Log.w("ConnectionManager", "connect: Connection already pending for ${device.address}")
      return
    }

    // Check for existing GATT connection BEFORE attempting new one
    val existingGatt = deviceGattMap[device]
    if (existingGatt != null) {
      Log.i("ConnectionManager", "connect: Cleaning up existing GATT connection for ${device.address}")

      // Force disconnect and cleanup existing connection
      forceDisconnectAndCleanup(device, existingGatt)

      // Reconnect from the BLE dispatcher
      scope.launch {
        startConnectionWithRetry(device, context)
      }
    } else {
      Log.d("ConnectionManager", "connect: Starting connection to ${device.address}")
      startConnectionWithRetry(device, context)
    }
  }

  /**
   * Cleans up any pending connection attempt for the specified device.
   *
   * The cleanup includes:
   * - Removing the device from pendingConnections set
   * - Cancelling the device's current operation and its timeout job
   * - Clearing all cached state for the device
   *
   * @param device The Bluetooth device to clean up pending connections for
   */
  fun cleanUpPendingConnection(device: BluetoothDevice) {
    Log.d("ConnectionManager", "cleanUpPendingConnection: Cleaning up pending connection for $device")

    // Does nothing unless a retry loop registered the address. Only the in-flight operation is
    // cancelled; operations still queued for the device stay in the channel.
    if (pendingConnections.contains(device.address)) {
      Log.d("ConnectionManager", "cleanUpPendingConnection: Remove ${device.address} from the list")
      pendingConnections.remove(device.address)
      cancelOperationsForDevice(device)
      clearDeviceState(device)
      Log.i("ConnectionManager", "cleanUpPendingConnection: Pending connection cancelled for ${device.address}")
    }
  }

  // Method to clear cached services and force fresh discovery
  fun forceResetDevice(device: BluetoothDevice) {
    // Unlike teardownConnection, this enqueues no Disconnect and tells no listener; the client is
    // refreshed and closed directly on the caller's thread.
    val deviceAddress = device.address
    Log.w("ConnectionManager", "Force resetting device state for $deviceAddress")

    // 1. Cancel all pending operations for this device
    flushOperationQueueForDevice(device)

    // 2. Clear all cached state, keeping the GATT client to refresh and close below
    val gattToReset = deviceGattMap[device]
    // The client is read before clearDeviceState removes it from deviceGattMap; otherwise there
    // would be nothing left to refresh and close.
    clearDeviceState(device)

    // 3. Try to clear GATT cache if possible
    gattToReset?.let { gatt ->
      try {
        // refresh is not part of the public BluetoothGatt API, so it is looked up by name. If the
        // lookup or the call fails, a warning is logged and the close below still happens.
        val refreshMethod = gatt.javaClass.getMethod("refresh")
        refreshMethod.invoke(gatt)
        Log.d("ConnectionManager", "Successfully cleared GATT cache for $deviceAddress")
      } catch (e: Exception) {
        Log.w("ConnectionManager", "Could not clear GATT cache: ${e.message}")
      }

      // 4. Force close the GATT connection
      try {
        gatt.disconnect()
        gatt.close()
      } catch (e: Exception) {
        Log.w("ConnectionManager", "Exception during force close: ${e.message}")
      }
    }

    // 5. Reset connection retry count
    connectionRetryCount.remove(deviceAddress)
  }


  /**
   * The limit applies to the attempt index in connectionRetryCount. With status 133 stored,
   * indices up to 2 can be retried, so at most four attempts are made. With any other status or
   * none stored, indices up to 4 can be retried, so at most six attempts are made.
   */
  private fun getMaxRetriesForDevice(deviceAddress: String): Int {
    return when (lastConnectionError[deviceAddress]) {
      133 -> 3 // Less aggressive for GATT 133
      else -> 5
    }
  }

  /**
   * Runs a loop that enqueues a fresh Connect for each attempt and waits on its continuation. That
   * continuation succeeds as soon as the link comes up, before the PHY, MTU and service steps, and
   * success ends the loop. The address stays in pendingConnections until clearDeviceState or
   * Disconnect removes it, so connect is refused meanwhile. A failure is retried only when its
   * message contains "will retry". onConnectionStateChange adds that text only for statuses 8 and
   * 133 while under the limit, so timeouts, cancellations and plain disconnects end the loop.
   */
  private fun startConnectionWithRetry(device: BluetoothDevice, context: ReactApplicationContext) {
    val deviceKey = device.address
    Log.d("ConnectionManager", "startConnectionWithRetry: Adding ${device.address} to pendingConnections")
    // Add to pending connections
    pendingConnections.add(deviceKey)

    // Rebuilds the consumer if cleanup cancelled the scope, so a connect made after cleanup is
    // still processed.
    if (!scope.isActive) {
      Log.e("ConnectionManager", "startConnectionWithRetry: Scope is not active! Reinitializing...")
      initialize(context)
    }
    Log.w("ConnectionManager", "startConnectionWithRetry: scope is Active: ${scope.isActive}")
    // Use coroutine to handle retry logic with delays
    scope.launch {
      var attempt = 0
      while (true) {
        // Recorded before enqueueing, so the callback sees the index of the attempt it is
        // handling.
        connectionRetryCount[deviceKey] = attempt
        lastConnectionAttempt[deviceKey] = System.currentTimeMillis()
        val connectOperation = Connect(device, context)
        enqueueOperation(connectOperation)
        try {
          connectOperation.continuation.await()
          connectionRetryCount.remove(deviceKey)
          return@launch
        } catch (e: Exception) {
          // Example with status 133 stored: a failure at index 2 leaves attempt at 3, which is not
          // above the limit of 3, so a fourth try follows after calculateRetryDelay(3).
          attempt++
          if (e.message?.contains("will retry") != true || attempt > getMaxRetriesForDevice(deviceKey)) {
            Log.e("ConnectionManager", "startConnectionWithRetry: Giving up on $deviceKey: ${e.message}")
            pendingConnections.remove(deviceKey)
            return@launch
          }
          // Suspends only this loop on the dispatcher; the channel consumer keeps serving other
          // operations while it waits.
          delay(calculateRetryDelay(attempt))
        }
      }
    }
  }

  /**
   * Doubles from 800 ms: attempt 1 gives 800, attempt 2 gives 1600 and attempt 3 gives 3200.
   * Attempt 4 would give 6400 but is capped at 5000. Jitter of 0 to 500 ms inclusive is added on
   * top, so attempt 4 waits 5000 to 5500 ms. The caller passes attempt 1 or higher, so the shift
   * is never negative.
   */
  private fun calculateRetryDelay(retryAttempt: Int): Long {
    // Base delay that increases with each retry
    val baseDelay = 800L * (1L shl (retryAttempt - 1)) // 800ms, 1600ms, 3200ms

    // Cap the maximum delay
    val maxDelay = 5000L
    val cappedDelay = minOf(baseDelay, maxDelay)

    // Add some random jitter
    val jitter = (0..500).random()

    return cappedDelay + jitter
  }

  // Method to refresh GATT cache
  private fun refreshGattCache(device: BluetoothDevice) {
    val deviceKey = device.address
    Log.i("ConnectionManager", "Refreshing GATT cache for $deviceKey")

    deviceGattMap[device]?.let { gatt ->
      try {
        // Use reflection to access the hidden refresh method
        val refreshMethod = gatt.javaClass.getMethod("refresh")
        val result = refreshMethod.invoke(gatt) as Boolean
        Log.d("ConnectionManager", "GATT cache refresh result for $deviceKey: $result")
      } catch (e: Exception) {
        Log.w("ConnectionManager", "Failed to refresh GATT cache for $deviceKey: ${e.message}")
      }
    } ?: run {
      Log.d("ConnectionManager", "No existing GATT connection to refresh for $deviceKey")
    }
  }

  /**
   * close runs only if disconnect throws; on the normal path the client is disconnected but left
   * open. Its later disconnect callback no longer matches deviceGattMap, so
   * onConnectionStateChange closes it then.
   */
  private fun forceDisconnectAndCleanup(device: BluetoothDevice, gatt: BluetoothGatt) {
    Log.i("ConnectionManager", "Force disconnecting and cleaning up ${device.address}")
    // Force disconnect
    try {
      gatt.disconnect()
    } catch (e: Exception) {
      Log.w("ConnectionManager", "Exception during force disconnect: ${e.message}")
      // Force close as backup
      try {
        gatt.close()
      } catch (e2: Exception) {
        Log.w("ConnectionManager", "Exception during force close: ${e2.message}")
      }
    }

    // Clean up all state for this device
    clearDeviceState(device)
  }

  /**
   * Drops every per-device entry, whether keyed by device or by address, including retry
   * bookkeeping and the pending and disconnecting marks. It does not touch the BluetoothGatt
   * itself, so callers disconnect or close it separately. Subscription keys are matched by the
   * "address:" prefix that subKey produces.
   */
  private fun clearDeviceState(device: BluetoothDevice) {
    val deviceKey = device.address

    // Clear all maps/caches for this device
    deviceMtuMap.remove(device)
    deviceGattMap.remove(device)
    characteristicCache.remove(device)
    connectionSetupStates.remove(device)

    // Clear subscription state
    subscriptionState.keys.removeIf { it.startsWith("$deviceKey:") }
    subscriptionInFlight.removeIf { it.startsWith("$deviceKey:") }

    // Clear connection tracking
    connectionRetryCount.remove(deviceKey)
    lastConnectionAttempt.remove(deviceKey)
    lastConnectionError.remove(deviceKey)
    pendingConnections.remove(deviceKey)
    disconnectingDevices.remove(deviceKey)
  }

  /**
   * Cancels only the operation currently awaiting a callback; operations still in the channel run
   * later. Clearing currentOperation first means a late callback for the cancelled request finds
   * nothing to complete. Completing the continuation exceptionally wakes handleOperation, whose
   * catch rethrows into the consumer loop.
   */
  private fun cancelOperationsForDevice(device: BluetoothDevice) {
    val currentOp = currentOperation.get()
    if (currentOp != null && currentOp.device == device) {
      Log.i("ConnectionManager", "Cancelling current operation for disconnect: $currentOp")
      currentOperation.set(null)

      operationCompletionTimeouts.remove(currentOp)?.cancel()

      // Complete with cancellation exception if it's a CompletableOperation
      when (currentOp) {
        is CompletableOperation -> {
          currentOp.continuation.completeExceptionally(IOException("Cancelled for disconnect"))
        }
      }
    }
  }

  /**
   * "Connected" here means a client is stored, which is already true while a Connect is still in
   * progress. With a client, the Disconnect operation does the cleanup and fires onDisconnect;
   * without one, state is wiped here and listeners get onConnectionFailed instead.
   */
  fun teardownConnection(device: BluetoothDevice) {
    Log.i("ConnectionManager", "Tearing down connection for ${device.address}")
    cancelOperationsForDevice(device)

    // If we're actually connected, enqueue disconnect operation
    if (isConnected(device)) {
      enqueueOperation(Disconnect(device))
    } else {
      // Just clean up state if not actually connected
      clearDeviceState(device)

      // Notify listeners of connection failure
      mainHandler.post {
        getListenersAsSet().forEach { weakRef ->
          weakRef.get()?.onConnectionFailed?.invoke(device)
        }
      }
    }
  }

  /**
   * Besides cancelling the in-flight operation, this makes queued operations for the address fail
   * with "Device is being disconnected" when they are dequeued, until a Disconnect for the address
   * runs.
   */
  private fun flushOperationQueueForDevice(device: BluetoothDevice) {
    Log.i("ConnectionManager", "Flushing operation queue for ${device.address}")

    // Cancel current operation if it's for this device
    val currentOp = currentOperation.get()
    if (currentOp != null && currentOp.device == device) {
      Log.i("ConnectionManager", "Cancelling current operation: $currentOp")

      // Cancel timeout job
      operationCompletionTimeouts.remove(currentOp)?.cancel()

      // Complete with cancellation exception if it's a CompletableOperation
      when (currentOp) {
        is CompletableOperation -> {
          currentOp.continuation.completeExceptionally(
              IOException("Operation cancelled due to disconnect")
          )
        }
      }

      currentOperation.set(null)
    }

    // Since we can't remove specific items from channel, just mark for disconnect
    // The handleOperation method will skip processing if device is disconnecting
    disconnectingDevices.add(device.address)
  }

  /**
   * Returns silently when no client is stored or the characteristic is not readable. The value
   * read is never returned to the caller; it arrives only through listeners' onCharacteristicRead.
   */
  fun readCharacteristic(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {

    if (!isConnected(device) || !characteristic.isReadable()) {
      return
    }

    val serviceUuidUpperCase = UppercaseUUID(characteristic.service.uuid)
    val characteristicUuidUpperCase = UppercaseUUID(characteristic.uuid)
    enqueueOperation(CharacteristicRead(
        device,
        serviceUuidUpperCase,
        characteristicUuidUpperCase
    ))
  }

  /**
   * The write type is chosen before the connection check: WRITE_TYPE_DEFAULT when isWritable
   * passes, otherwise WRITE_TYPE_NO_RESPONSE when isWritableWithoutResponse passes. If neither
   * passes, the call returns without writing or reporting anything. The outcome reaches listeners'
   * onCharacteristicWrite.
   */
  fun writeCharacteristic(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, payload: ByteArray) {
    val writeType = when {
      characteristic.isWritable() -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      characteristic.isWritableWithoutResponse() -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      else -> return
    }

    if (!isConnected(device)) {
      return
    }

    val serviceUuidUpperCase = UppercaseUUID(characteristic.service.uuid)
    val characteristicUuidUpperCase = UppercaseUUID(characteristic.uuid)
    enqueueOperation(CharacteristicWrite(
        device,
        serviceUuidUpperCase,
        characteristicUuidUpperCase,
        writeType,
        payload
    ))
  }

  /**
   * The same string is used in subscriptionState and subscriptionInFlight, and its address prefix
   * lets clearDeviceState drop every key of one device.
   */
  private fun subKey(device: BluetoothDevice, characteristicId: UUID): String {
    return "${device.address}:SUBSCRIBE:$characteristicId"
  }

  // In-flight guard for enableNotifications
  private val subscriptionInFlight = ConcurrentHashMap.newKeySet<String>()

  /**
   * Suspends until the CCCD write for this characteristic is confirmed or fails, times out (10 s
   * once handleOperation starts it) or is cancelled. A call for a key already in flight or already
   * subscribed returns at once, without waiting for the first call's result. It needs service
   * discovery to have filled characteristicCache; otherwise it throws an IOException saying the
   * service was not found.
   */
  suspend fun enableNotifications(device: BluetoothDevice, characteristicUuid: UUID) {

    val key = subKey(device, characteristicUuid)
    if (subscriptionInFlight.contains(key)) {
      Log.d("ConnectionManager", "[enableNotifications] already subscribed -> $key")
      return
    }
    if (subscriptionState[key] == true) {
      Log.d("ConnectionManager", "[enableNotifications] already subscribed -> $key")
      return
    }
    // Marked before the lambda is queued, so a second call in the meantime sees the key as in
    // flight.
    subscriptionInFlight.add(key)

    val continuation = CompletableDeferred<Unit>()

    // The lambda only enqueues the BLE operation. It runs later, on the caller's thread or on the
    // main thread depending on the rate limit, and it completes the continuation itself when the
    // lookup fails.
    enqueueCccdWrite{
      val serviceUuid = characteristicCache[device]?.get(characteristicUuid)?.service?.uuid
      if (serviceUuid != null) {
        try {
          val serviceUuidUpperCase = UppercaseUUID(serviceUuid)
          val characteristicUuidUpperCase = UppercaseUUID(characteristicUuid)

          val enableNotificationsOperation =
              EnableNotifications(device, serviceUuidUpperCase, characteristicUuidUpperCase, continuation)
          enqueueOperation(enableNotificationsOperation)
        } catch (ex: Exception) {
          subscriptionInFlight.remove(key)
          continuation.completeExceptionally(ex)
        }
      } else {
        subscriptionInFlight.remove(key)
        continuation.completeExceptionally(IOException("Service not found for characteristic"))
      }
    }

    // Completes when onDescriptorWrite sees the CCCD write succeed or fail, or with a timeout or
    // disconnect exception. Failures free the key and are thrown to the caller.
    try {
      continuation.await()
    } catch (e: Exception) {
      subscriptionInFlight.remove(key)
      throw e
    }
  }

  /**
   * Has no in-flight guard, so each call queues its own CCCD write. Like enableNotifications, it
   * needs characteristicCache filled and suspends until onDescriptorWrite, a 10 s timeout or a
   * cancel completes it.
   */
  suspend fun disableNotifications(device: BluetoothDevice, characteristicUuid: UUID) {
    val continuation = CompletableDeferred<Unit>()

    enqueueCccdWrite {

      val serviceUuid = characteristicCache[device]?.get(characteristicUuid)?.service?.uuid
      if (serviceUuid != null) {
        try {
          val serviceUuidUpperCase = UppercaseUUID(serviceUuid)
          val characteristicUuidUpperCase = UppercaseUUID(characteristicUuid)

          val disableNotificationsOperation =
              DisableNotifications(device, serviceUuidUpperCase, characteristicUuidUpperCase, continuation)
          enqueueOperation(disableNotificationsOperation)
        } catch (ex: Exception) {
          continuation.completeExceptionally(ex)
        }
      } else {
        continuation.completeExceptionally(IOException("Service not found for characteristic"))
      }
    }

    continuation.await()
  }

  /**
   * Routes through the rate-limited queue rather than straight into the operation channel, so
   * subscriptions requested in a burst reach the channel at least minCccdWriteInterval apart.
   */
  private fun enqueueCccdWrite(operation: () -> Unit) {
    cccdWriteQueue.addLast(operation)
    processCccdQueue()
  }

  /**
   * Example: if the last run was 120 ms ago, the next one is posted to the main thread after 80
   * ms; if it was 250 ms ago, the next one runs at once on the calling thread.
   */
  private fun processCccdQueue() {
    if (isProcessingCccdQueue || cccdWriteQueue.isEmpty()) return

    isProcessingCccdQueue = true
    val timeSinceLastWrite = System.currentTimeMillis() - lastCccdWriteTime

    if (timeSinceLastWrite >= minCccdWriteInterval) {
      executeNextCccdOperation()
    } else {
      val delay = minCccdWriteInterval - timeSinceLastWrite
      Log.d("ConnectionManager", "[processCccdQueue] Rate limiting: delaying ${delay}ms")

      mainHandler.postDelayed({
        executeNextCccdOperation()
      }, delay)
    }
  }

  /**
   * The run time is recorded before the lambda is invoked, so the next interval is measured from
   * the start of this run. The flag stays set for 50 ms, and clearing it then re-enters
   * processCccdQueue to pick up anything queued meanwhile.
   */
  private fun executeNextCccdOperation() {
    if (cccdWriteQueue.isNotEmpty()) {
      val operation = cccdWriteQueue.removeFirst()
      lastCccdWriteTime = System.currentTimeMillis()
      operation()

      // Shorter delay after operation since BLE is async anyway
      mainHandler.postDelayed({
        isProcessingCccdQueue = false
        // Process next item after operation completes
        processCccdQueue()
      }, 50) // Just enough to let operation start
    } else {
      // Reached when the queue is already empty by the time a delayed run fires, for example after
      // cleanup cleared it; clearing the flag lets the next enqueue start a run.
      isProcessingCccdQueue = false
    }
  }

  /**
   * The requested size is clamped to 23..517, so 600 becomes 517 and 10 becomes 23. The result
   * goes to listeners' onMtuChanged, and it is recorded for getCurrentMtu only on success.
   */
  fun requestMtu(device: BluetoothDevice, mtu: Int) {
    if (!isConnected(device)) return
    enqueueOperation(MtuRequest(device, mtu.coerceIn(23, 517)))
  }

  /**
   * txPhy and rxPhy go to setPreferredPhy unchanged, so they are PHY masks. Outside connection
   * setup, the outcome only completes the operation's continuation and is logged.
   */
  fun requestPhyChange(device: BluetoothDevice, txPhy: Int, rxPhy: Int) {
    if (!isConnected(device)) return
    enqueueOperation(SetPhy(device, txPhy, rxPhy))
  }

  /**
   * 23 is the default ATT MTU, returned when no successful MTU exchange has been recorded.
   */
  fun getCurrentMtu(device: BluetoothDevice): Int {
    return deviceMtuMap[device] ?: 23
  }

  /**
   * Counts enqueued operations minus those that get past the disconnecting check in
   * handleOperation; it is only written to a log line.
   */
  var channelSizeTracker = 0

  /**
   * Never blocks, and the trySend result is ignored; that result only matters once cleanup has
   * closed the channel.
   */
  private fun enqueueOperation(operation: BleOperationType) {
    channelSizeTracker++;
    operationChannel.trySend(operation)
  }


  /**
   * Takes the current operation atomically, so only one of a racing callback and timeout gets to
   * complete it. If the matcher rejects the operation, it is put back only if nothing else was set
   * in between. An Exception result completes the continuation exceptionally; any other value
   * completes it normally, so the value itself is never delivered.
   */
  private fun completeCurrentOperationIfMatched(
      matcher: (BleOperationType) -> Boolean,
      result: Any = Unit
  ) {
    val op = currentOperation.getAndSet(null)
    if (op == null) {
      Log.w("ConnectionManager", "[completeCurrentOperationIfMatched] No current operation to complete")
      return
    }

    if (matcher(op)) {
      Log.d("ConnectionManager", "[completeCurrentOperationIfMatched] Completing operation: $op")

      // Cancel the timeout job for this operation
      operationCompletionTimeouts.remove(op)?.cancel()

      if (op is CompletableOperation) {
        try {
          if (result is Exception) {
            op.continuation.completeExceptionally(result)
          } else {
            op.continuation.complete(Unit)
          }
        } catch (ex: Exception) {
          // Log the error but don't clear the operation again
          Log.e("ConnectionManager", "Exception completing operation: ${ex.message}")
        }
      } else {
        Log.w("ConnectionManager", "Attempting to complete $op but is not CompletableOperation")
      }
    } else {
      // The operation we grabbed didn't match, put it back
      if (!currentOperation.compareAndSet(null, op)) {
        Log.w("ConnectionManager", "Failed to restore operation - another operation was set!")
      }
    }
  }

  // Advances the connection setup sequence to its next step
  private fun continueConnectionSetup(setupState: ConnectionSetupState) {
    // Called from callbacks after a step is marked complete, and the first unfinished step decides
    // what happens next. Does nothing if the client was already removed. The MTU is always
    // requested at 517, the largest value requestMtu allows.
    val device = setupState.device
    val gatt = deviceGattMap[device] ?: return

    when {
      !setupState.phyStepComplete -> {
        // This shouldn't happen since PHY setup is started from onConnectionStateChange
        Log.e("ConnectionManager", "[continueConnectionSetup] Unexpected state - PHY not complete")
      }

      !setupState.mtuStepComplete -> {
        // Step 2: Request MTU
        Log.d("ConnectionManager", "[Connection Setup] Step 2: Requesting MTU")
        enqueueOperation(MtuRequest(device, 517))
      }

      !setupState.servicesStepComplete -> {
        // Step 3: Discover services
        Log.d("ConnectionManager", "[Connection Setup] Step 3: Discovering services")
        // Service discovery is started directly rather than as a queued operation, and its result
        // arrives in onServicesDiscovered, which ends setup. If discovery cannot start, the setup
        // state is dropped, and the current operation is failed only if it is a Connect.
        if (!gatt.discoverServices()) {
          Log.e("ConnectionManager", "[Connection Setup] Failed to start service discovery")
          connectionSetupStates.remove(device)
          completeCurrentOperationIfMatched(
              { it is Connect },
              IOException("Failed to start service discovery")
          )
        }
      }

      else -> {
        // All steps complete!
        Log.d("ConnectionManager", "[Connection Setup] All steps completed for ${device.address}")
        connectionSetupStates.remove(device)

        completeCurrentOperationIfMatched(
            { it is Connect },
            Unit
        )
      }
    }
  }

  /**
   * Runs on the single dispatcher thread. It returns only after a callback, the timeout job or a
   * cancel path completes the operation's continuation, except on early failures, which complete
   * it at once. An exception thrown from here reaches the consumer loop's catch and is only
   * logged.
   */
  private suspend fun handleOperation(operation: BleOperationType) {
    // Skip operations for disconnecting devices
    if (disconnectingDevices.contains(operation.device.address) &&
        operation !is Disconnect
    ) {
      Log.w("ConnectionManager", "Skipping operation for disconnecting device: $operation")
      (operation as? CompletableOperation)?.continuation?.completeExceptionally(
          IOException("Device is being disconnected")
      )
      return
    }

    Log.d("ConnectionManager", "[handleOperation] Starting: $operation")

    channelSizeTracker--;


    Log.i(
        "ConnectionManager",
        "[handleOperation] ::: [channelSizeTracker] ::: $channelSizeTracker ::: [currentOperation] ::: $operation"
    )

    // Connect is the only operation allowed without a stored client, since it creates one.
    val gatt = deviceGattMap[operation.device]
    if (gatt == null && operation !is Connect) {
      Log.e("ConnectionManager", "[handleOperation] No GATT connection for ${operation.device.address}")
      failOperation(operation, "No active GATT connection")
      return
    }

    // Set as current operation and arm a timeout for CompletableOperations
    currentOperation.set(operation)
    // The timeout is 30 s for Connect, 10 s for notification changes and 5 s for everything else.
    if (operation is CompletableOperation) {
      val timeoutMs = when (operation) {
        is Connect -> 30000L
        is EnableNotifications, is DisableNotifications -> 10000L
        else -> 5000L
      }

      val timeoutJob = scope.launch {
        delay(timeoutMs)
        // Compares by identity, so the timeout fails the operation only if no callback or cancel
        // path cleared or replaced it first.
        if (currentOperation.compareAndSet(operation, null)) {
          Log.w("ConnectionManager", "[handleOperation] Operation timed out after ${timeoutMs}ms: $operation")
          operationCompletionTimeouts.remove(operation)
          operation.continuation.completeExceptionally(IOException("Operation timed out after ${timeoutMs}ms"))
        }
      }
      operationCompletionTimeouts[operation] = timeoutJob
    }

    when (operation) {
      is Connect -> {
        // autoConnect is false, so this is a direct connection attempt on the LE transport; its
        // results arrive in callback on a binder thread.
        val newGatt = operation.device.connectGatt(
            operation.context,
            false,
            callback,
            BluetoothDevice.TRANSPORT_LE
        )
        // Stored before the link is up, so isConnected already reports true and
        // onConnectionStateChange recognises this client as the device's own.
        deviceGattMap[operation.device] = newGatt

        // Initialize connection setup state
        connectionSetupStates[operation.device] = ConnectionSetupState(
            device = operation.device,
            connectOperation = operation
        )

        // The await ends when onConnectionStateChange reports the link up, which completes this
        // Connect before the PHY, MTU and service steps run as separate work. On failure or
        // timeout, the new client is closed and removed here and the exception goes back to the
        // consumer loop. The retry loop sees the same exception through its own await on the
        // continuation.
        try {
          operation.continuation.await()
          Log.d("ConnectionManager", "[Connect] Successfully completed full connection setup to ${operation.device.address}")
        } catch (ex: Exception) {
          Log.e("ConnectionManager", "[Connect] Exception during connect operation: ${ex.message}")
          // Clean up
          connectionSetupStates.remove(operation.device)
          try {
            newGatt.disconnect()
            newGatt.close()
          } catch (closeEx: Exception) {
            // Ignore
          }
          deviceGattMap.remove(operation.device)
          operationCompletionTimeouts.remove(operation)?.cancel()
          currentOperation.set(null)
          throw ex
        }
      }

      is CharacteristicRead -> {
        if (gatt == null) {
          failOperation(operation, "No GATT connection")
          return
        }

        // Try cache first, then fresh lookup
        var characteristic = characteristicCache[operation.device]
            ?.get(operation.characteristicUuid.toUUID())

        if (characteristic == null) {
          // Fallback to fresh lookup
          val service = gatt.getService(operation.serviceUuid.toUUID())
          if (service != null) {
            characteristic = service.getCharacteristic(operation.characteristicUuid.toUUID())
            Log.w("ConnectionManager", "[CharacteristicRead] Fallback to fresh lookup for ${operation.characteristicUuid}")
          }
        }

        if (characteristic == null) {
          failOperation(operation, "Characteristic not found: ${operation.characteristicUuid}")
          return
        }

        // A false return means the request was not started, so no callback will come; the
        // operation is failed at once instead of waiting for the timeout.
        if (!gatt.readCharacteristic(characteristic)) {
          Log.e("ConnectionManager", "[CharacteristicRead] Failed to initiate read for ${characteristic.uuid}")
          failOperation(operation, "Failed to initiate characteristic read")
          return
        }

        // Don't clear operation here! Let completeCurrentOperationIfMatched handle it
        try {
          Log.d("ConnectionManager", "[CharacteristicRead] Waiting for onCharacteristicRead callback for ${characteristic.uuid}")
          // onCharacteristicRead completes this normally whatever its status, so a failed read
          // still resumes normally here; the status reaches only listeners.
          operation.continuation.await()
          Log.d("ConnectionManager", "[CharacteristicRead] Successfully completed read for ${characteristic.uuid}")
        } catch (ex: Exception) {
          operationCompletionTimeouts.remove(operation)?.cancel()
          currentOperation.set(null)
          throw ex
        }
      }

      is CharacteristicWrite -> {
        if (gatt == null) {
          failOperation(operation, "No GATT connection")
          return
        }

        // Try cache first, then fresh lookup
        var characteristic = characteristicCache[operation.device]
            ?.get(operation.characteristicUuid.toUUID())

        if (characteristic == null) {
          // Fallback to fresh lookup
          val service = gatt.getService(operation.serviceUuid.toUUID())
          if (service != null) {
            characteristic = service.getCharacteristic(operation.characteristicUuid.toUUID())
            Log.w("ConnectionManager", "[CharacteristicWrite] Fallback to fresh lookup for ${operation.characteristicUuid}")
          }
        }

        if (characteristic == null) {
          failOperation(operation, "Characteristic not found: ${operation.characteristicUuid}")
          return
        }

        // The payload and write type are set on the characteristic object just before the write,
        // because this form of writeCharacteristic sends whatever value the object holds.
        characteristic.value = operation.payload
        characteristic.writeType = operation.writeType

        if (!gatt.writeCharacteristic(characteristic)) {
          Log.e("ConnectionManager", "[CharacteristicWrite] Failed to initiate write to ${characteristic.uuid}")
          failOperation(operation, "Failed to initiate characteristic write")
          return
        }

        // Don't clear operation here! Let completeCurrentOperationIfMatched handle it
        try {
          Log.d("ConnectionManager", "[CharacteristicWrite] Waiting for onCharacteristicWrite callback for ${characteristic.uuid}")
          operation.continuation.await()
          Log.d("ConnectionManager", "[CharacteristicWrite] Successfully completed write for ${characteristic.uuid}")
        } catch (ex: Exception) {
          operationCompletionTimeouts.remove(operation)?.cancel()
          currentOperation.set(null)
          throw ex
        }
      }

      is EnableNotifications -> {
        Log.d("ConnectionManager", "[EnableNotifications] Starting for ${operation.characteristicUuid}")

        if (gatt == null) {
          failOperation(operation, "No GATT connection")
          return
        }

        // Only the cached characteristic is used here, without the gatt.getService fallback that
        // reads and writes have.
        val characteristic = characteristicCache[operation.device]?.get(operation.characteristicUuid.toUUID())
        if (characteristic == null) {
          failOperation(operation, "Cannot find characteristic for ${operation.characteristicUuid}")
          return
        }

        val descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID)
        if (descriptor == null) {
          failOperation(operation, "CCCD descriptor not found for ${operation.characteristicUuid}")
          return
        }

        // Indication wins when the characteristic supports it, even if it also supports
        // notification; properties with both INDICATE and NOTIFY bits set get
        // ENABLE_INDICATION_VALUE.
        val value = when {
          characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
          characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
          else -> {
            failOperation(operation, "Characteristic ${operation.characteristicUuid} does not support notify or indicate")
            return
          }
        }

        // setCharacteristicNotification only turns on local delivery of notifications; the CCCD
        // write below asks the peripheral to send them, and both are needed.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
          subscriptionInFlight.remove(subKey(operation.device, operation.characteristicUuid.toUUID()))
          failOperation(operation, "setCharacteristicNotification failed for ${operation.characteristicUuid}")
          return
        }

        descriptor.value = value
        val wrote = gatt.writeDescriptor(descriptor)
        if (!wrote) {
          subscriptionInFlight.remove(subKey(operation.device, operation.characteristicUuid.toUUID()))
          failOperation(operation, "Failed to write CCCD for ${operation.characteristicUuid}")
          return
        }

        // Don't clear operation here! Let completeCurrentOperationIfMatched handle it
        try {
          Log.d("ConnectionManager", "[EnableNotifications] Waiting for onDescriptorWrite callback for CCCD of ${operation.characteristicUuid}")
          // onDescriptorWrite completes this and records the subscription on success; each failure
          // path here also frees the key in subscriptionInFlight.
          operation.continuation.await()
          Log.d("ConnectionManager", "[EnableNotifications] Successfully enabled notifications for ${operation.characteristicUuid}")
        } catch (ex: Exception) {
          subscriptionInFlight.remove(subKey(operation.device, operation.characteristicUuid.toUUID()))
          operationCompletionTimeouts.remove(operation)?.cancel()
          currentOperation.set(null)
          throw ex
        }
      }

      is DisableNotifications -> {
        if (gatt == null) {
          failOperation(operation, "No GATT connection")
          return
        }

        val characteristic = characteristicCache[operation.device]?.get(operation.characteristicUuid.toUUID())
        if (characteristic == null) {
          failOperation(operation, "Characteristic not found: ${operation.characteristicUuid}")
          return
        }

        val descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID)
        if (descriptor == null) {
          failOperation(operation, "CCCD not found for ${characteristic.uuid}")
          return
        }

        if (!gatt.setCharacteristicNotification(characteristic, false)) {
          failOperation(operation, "setCharacteristicNotification(false) failed for ${characteristic.uuid}")
          return
        }

        // The keys are dropped before the descriptor write is even attempted, so a later
        // enableNotifications sends a new CCCD write even if this disable fails.
        subscriptionState.remove(subKey(operation.device, characteristic.uuid))
        subscriptionInFlight.remove(subKey(operation.device, characteristic.uuid))

        // Set the disable value BEFORE trying to write
        descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE

        if (!gatt.writeDescriptor(descriptor)) {
          failOperation(operation, "Failed to write CCCD disable for ${characteristic.uuid}")
          return
        }

        try {
          Log.d("ConnectionManager", "[DisableNotifications] Waiting for onDescriptorWrite callback for CCCD of ${characteristic.uuid}")
          operation.continuation.await()
          Log.d("ConnectionManager", "[DisableNotifications] Successfully disabled notifications for ${characteristic.uuid}")
        } catch (ex: Exception) {
          operationCompletionTimeouts.remove(operation)?.cancel()
          currentOperation.set(null)
          throw ex
        }
      }

      is MtuRequest -> {
        if (gatt == null) {
          failOperation(operation, "No GATT connection")
          return
        }

        // A setup-state entry marks this as the setup MTU step. Failures then still mark the step
        // done and move on to service discovery instead of failing the connection; for example, a
        // peripheral that never answers lets setup continue after the 5 s timeout.
        val setupState = connectionSetupStates[operation.device]

        if (!gatt.requestMtu(operation.mtu)) {
          if (setupState != null) {
            // MTU request failed but we're in setup - continue anyway
            Log.w("ConnectionManager", "[MtuRequest] MTU request failed during setup, continuing to services")
            setupState.mtuStepComplete = true
            continueConnectionSetup(setupState)
            return
          } else {
            failOperation(operation, "Failed to initiate MTU request")
            return
          }
        }

        try {
          Log.d("ConnectionManager", "[MtuRequest] Waiting for onMtuChanged callback for MTU ${operation.mtu}")
          operation.continuation.await()
          Log.d("ConnectionManager", "[MtuRequest] Successfully changed MTU to ${operation.mtu}")
        } catch (ex: Exception) {
          // MTU might have failed but continue anyway
          if (setupState != null) {
            Log.w("ConnectionManager", "[MtuRequest] MTU failed during setup, continuing: ${ex.message}")
            setupState.mtuStepComplete = true
            continueConnectionSetup(setupState)
          } else {
            operationCompletionTimeouts.remove(operation)?.cancel()
            throw ex
          }
        }
        // On the setup path, onMtuChanged has already called continueConnectionSetup, so only the
        // timer needs cancelling here.
        operationCompletionTimeouts.remove(operation)?.cancel()
      }

      is SetPhy -> {
        if (gatt == null) {
          failOperation(operation, "No GATT connection")
          return
        }

        val setupState = connectionSetupStates[operation.device]

        Log.d("ConnectionManager", "[SetPhy] STARTING PHY REQUEST for ${operation.device.address}")
        Log.d("ConnectionManager", "[SetPhy] Requesting PHY tx=${operation.txPhy}, rx=${operation.rxPhy}")
        Log.d("ConnectionManager", "[SetPhy] Setup state: $setupState")
        Log.d("ConnectionManager", "[SetPhy] GATT object: $gatt")

        try {
          Log.d("ConnectionManager", "[SetPhy] Calling gattSafe.setPreferredPhy...")
          // setPreferredPhy returns nothing, so unlike the other requests there is no early
          // failure; the outcome comes only from onPhyUpdate or the 5 s timeout.
          gatt.setPreferredPhy(
              operation.txPhy,
              operation.rxPhy,
              BluetoothDevice.PHY_OPTION_NO_PREFERRED
          )
          Log.d("ConnectionManager", "[SetPhy] setPreferredPhy call completed, waiting for callback...")
          operation.continuation.await()
          Log.d("ConnectionManager", "[SetPhy] PHY update completed successfully")
        } catch (ex: Exception) {
          Log.e("ConnectionManager", "[SetPhy] Exception during PHY operation: ${ex.message}", ex)
          // When a 2M request fails during setup, onPhyUpdate has already scheduled the 1M retry.
          // A request that timed out got no onPhyUpdate, so setup goes on with the default PHY.
          if (setupState != null) {
            Log.d("ConnectionManager", "[SetPhy] PHY operation failed during setup, onPhyUpdate will handle fallback")
            operationCompletionTimeouts.remove(operation)?.cancel()
            // The prefix must match the message that the timeout job in handleOperation builds.
            if (ex.message?.startsWith("Operation timed out") == true) {
              setupState.phyStepComplete = true
              continueConnectionSetup(setupState)
            }
            throw ex
          } else {
            Log.e("ConnectionManager", "[SetPhy] Standalone PHY update failed: ${ex.message}")
            operationCompletionTimeouts.remove(operation)?.cancel()
            throw ex
          }
        }
        operationCompletionTimeouts.remove(operation)?.cancel()
      }

      is DescriptorWrite -> {
        if (gatt == null) {
          failOperation(operation, "No GATT connection")
          return
        }

        Log.d("ConnectionManager", "[DescriptorWrite] Starting for ${operation.descriptorUuid}")

        val descriptor = getCachedDescriptor(operation.device, operation.descriptorUuid)

        if (descriptor == null) {
          failOperation(operation, "Descriptor ${operation.descriptorUuid} not found")
          return
        }

        // The value is set on the descriptor object before writeDescriptor, which sends whatever
        // value the object holds.
        descriptor.value = operation.value

        if (!gatt.writeDescriptor(descriptor)) {
          failOperation(operation, "Failed to initiate write to descriptor ${descriptor.uuid}")
          return
        }

        try {
          Log.d("ConnectionManager", "[DescriptorWrite] Waiting for onDescriptorWrite callback for ${descriptor.uuid}")
          operation.continuation.await()
          Log.d("ConnectionManager", "[DescriptorWrite] Successfully completed write for ${descriptor.uuid}")
        } catch (ex: Exception) {
          operationCompletionTimeouts.remove(operation)?.cancel()
          currentOperation.set(null)
          throw ex
        }
      }

      is DescriptorRead -> {
        if (gatt == null) {
          failOperation(operation, "No GATT connection")
          return
        }

        Log.d("ConnectionManager", "[DescriptorRead] Starting for ${operation.descriptorUuid}")

        val descriptor = getCachedDescriptor(operation.device, operation.descriptorUuid)

        if (descriptor == null) {
          failOperation(operation, "Descriptor ${operation.descriptorUuid} not found")
          return
        }

        if (!gatt.readDescriptor(descriptor)) {
          failOperation(operation, "readDescriptor() failed to initiate for ${operation.descriptorUuid}")
          return
        }

        try {
          Log.d("ConnectionManager", "[DescriptorRead] Waiting for onDescriptorRead callback for ${descriptor.uuid}")
          operation.continuation.await()
          Log.d("ConnectionManager", "[DescriptorRead] Successfully completed read for ${descriptor.uuid}")
        } catch (ex: Exception) {
          operationCompletionTimeouts.remove(operation)?.cancel()
          currentOperation.set(null)
          throw ex
        }
      }
      is Disconnect -> {
        Log.d("ConnectionManager", "[Disconnect] Disconnecting from ${operation.device.address}")

        // Runs even for addresses marked as disconnecting, and clears that mark so later
        // operations for the address are processed again.
        val deviceKey = operation.device.address

        // Make sure disconnectingDevices is cleared for this device
        disconnectingDevices.remove(deviceKey)

        deviceMtuMap.remove(operation.device)
        // The client is removed from the map before disconnect is called, so the resulting
        // onConnectionStateChange sees a foreign client and only closes it, without a second
        // onDisconnect.
        val gattToClose = deviceGattMap.remove(operation.device)
        connectionSetupStates.remove(operation.device)
        characteristicCache.remove(operation.device)

        // Clear subscription state
        subscriptionState.keys.removeIf { it.startsWith("$deviceKey:") }
        subscriptionInFlight.removeIf { it.startsWith("$deviceKey:") }

        // Clear retry counters
        connectionRetryCount.remove(deviceKey)
        lastConnectionAttempt.remove(deviceKey)
        pendingConnections.remove(deviceKey)

        gattToClose?.let { gatt ->
          try {
            Log.d("ConnectionManager", "[Disconnect] Calling gatt.disconnect() for $deviceKey")
            gatt.disconnect()

            // Allows the disconnect 500 ms before close; the consumer loop is suspended meanwhile,
            // so queued operations wait.
            delay(500)

            Log.d("ConnectionManager", "[Disconnect] Calling gatt.close() for $deviceKey")
            gatt.close()

          } catch (ex: Exception) {
            Log.w("ConnectionManager", "[Disconnect] Exception during disconnect/close: ${ex.message}")
            // Continue with cleanup even if disconnect fails
          }
        }

        // Notify listeners of successful disconnection
        mainHandler.post {
          getListenersAsSet().forEach { it.get()?.onDisconnect?.invoke(operation.device) }
        }

        // Complete the operation
        operation.continuation.complete(Unit)
        operationCompletionTimeouts.remove(operation)?.cancel()
        currentOperation.set(null)
      }
    }
  }

  /**
   * Used when a failure is known before any callback can arrive. It cancels the timer, fails the
   * continuation with the message as an IOException and frees currentOperation; a non-completable
   * operation just has its slot cleared.
   */
  private fun failOperation(operation: BleOperationType, message: String) {
    operationCompletionTimeouts.remove(operation)?.cancel()
    (operation as? CompletableOperation)?.continuation?.completeExceptionally(IOException(message))
    currentOperation.set(null)
  }

  /**
   * Turns a single PHY constant into log text; unrecognised values show as Unknown with the raw
   * value.
   */
  private fun getPhyName(phy: Int): String {
    return when (phy) {
      BluetoothDevice.PHY_LE_1M -> "1M"
      BluetoothDevice.PHY_LE_2M -> "2M"
      BluetoothDevice.PHY_LE_CODED -> "Coded"
      else -> "Unknown($phy)"
    }
  }

  private fun listenToBondStateChanges(context: Context) {
    context.applicationContext.registerReceiver(
        object : BroadcastReceiver() {
          override fun onReceive(context: Context, intent: Intent) {
          }
        },
        IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    )
  }

  // Get descriptor from cache
  private fun getCachedDescriptor(
      device: BluetoothDevice,
      descriptorUuid: UppercaseUUID
  ): BluetoothGattDescriptor? {
    // Searches every cached characteristic, so a descriptor UUID shared by several
    // characteristics, such as the CCCD, yields the first match. The comparison ignores case, and
    // the result is null when the device has no cache.
    return characteristicCache[device]
        ?.values
        ?.flatMap { it.descriptors ?: emptyList() }
        ?.firstOrNull { it.uuid.toString().equals(descriptorUuid.toString(), true) }
  }

  /**
   * True as soon as Connect stores the client, before the link is up, and false once
   * clearDeviceState or Disconnect removes it; it does not ask the Bluetooth stack.
   */
  private fun isConnected(device: BluetoothDevice): Boolean {
    return deviceGattMap.containsKey(device)
  }


  /**
   * One instance is shared by every client created in handleOperation. Its methods run on binder
   * threads rather than the dispatcher, and they hand results back by completing continuations,
   * updating concurrent maps, enqueueing operations and posting listener calls to the main thread.
   */
  private val callback = object : BluetoothGattCallback() {

    // There are three cases: the link comes up with success; the link goes down either cleanly or
    // while no Connect is current; and everything else, which counts as a failed connection. For
    // example, status 133 with STATE_DISCONNECTED while a Connect is current lands in the third
    // case and may be retried.
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      Log.i("ConnectionManager", "[onConnectionStateChange] status=$status, newState=$newState")
      val device = gatt.device
      val deviceKey = device.address
      val operation = currentOperation.get()

      // A client that is no longer the device's own, replaced by a new connect or taken out by a
      // Disconnect, is only closed: its late callback must not touch the current client's state.
      if (deviceGattMap[device] !== gatt) {
        gatt.close()
        return
      }

      when {
        status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED -> {
          Log.i("ConnectionManager", "[onConnectionStateChange] Connected to $deviceKey")

          // Request high priority connection first
          gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)

          // Notify listeners immediately
          mainHandler.post {
            getListenersAsSet().forEach { it.get()?.onDeviceConnected?.invoke(device) }
          }

          val setupState = connectionSetupStates[device]

          // Only a Connect started by handleOperation has a setup state, so a link that comes up
          // any other way skips the setup chain.
          if (operation is Connect && setupState != null) {
            // Resume the connect operation immediately
            Log.d("ConnectionManager", "[onConnectionStateChange] BLE connection established - completing Connect operation")
            // Completing the Connect here lets the consumer loop move on, so the queued SetPhy and
            // MtuRequest can run; the retry loop also treats the connection as succeeded at this
            // point.
            completeCurrentOperationIfMatched({ it is Connect }, Unit)

            Log.d("ConnectionManager", "[onConnectionStateChange] Starting setup sequence - queuing PHY operation")

            // Start PHY negotiation with a small delay
            mainHandler.postDelayed({
              // Runs 300 ms later on the main thread and rereads the setup state, which may have
              // been removed by then. On API 34+ setup waits for onPhyUpdate; below that it goes
              // straight to the MTU step.
              Log.d("ConnectionManager", "[onConnectionStateChange] About to negotiate PHY")
              val currentSetupState = connectionSetupStates[device]
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Log.d("ConnectionManager", "[onConnectionStateChange] Android >= 14 - requesting 2M PHY")
                enqueueOperation(SetPhy(device, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK))
                Log.d("ConnectionManager", "[onConnectionStateChange] SetPhy operation enqueued")
              } else {
                // For older Android versions, skip PHY negotiation and mark it as complete
                Log.w("ConnectionManager", "[onConnectionStateChange] Skipping setPreferredPhy on Android < 14 (SDK ${Build.VERSION.SDK_INT}) - marking PHY step complete")
                currentSetupState?.let {
                  it.phyStepComplete = true
                  continueConnectionSetup(it)
                }
              }
            }, 300)

          } else {
            Log.w("ConnectionManager", "[onConnectionStateChange] NOT starting PHY setup - op: $operation, setupState: $setupState")
          }

        }

        // Connection lost (disconnected): an established link that drops with any status lands
        // here; only a link that never came up is a failed connection.
        newState == BluetoothProfile.STATE_DISCONNECTED &&
            (status == BluetoothGatt.GATT_SUCCESS || operation !is Connect) -> {
          // Client state is dropped first, so later callbacks for this client count as foreign and
          // queued operations for the device fail for lack of a client.
          Log.d("ConnectionManager", "[onConnectionStateChange] Disconnected from $deviceKey")

          clearDeviceState(device)

          // A Connect reaches this branch only with a success status, because a failed status
          // during a Connect goes to the failure branch. The message has no "will retry", so the
          // retry loop stops.
          if (operation is Connect) {
            completeCurrentOperationIfMatched(
                { it is Connect },
                IOException("Device disconnected during connection attempt")
            )
          }

          try {
            gatt.disconnect()
            gatt.close()
          } catch (_: Exception) { }

          mainHandler.post {
            getListenersAsSet().forEach { it.get()?.onDisconnect?.invoke(device) }
          }
        }

        else -> {
          // Connection failed - handle various failure scenarios
          val isRetriableError = when (status) {
            8, // GATT_CONN_TIMEOUT
            133 -> true // GATT_ERROR
            else -> false
          }

          Log.e("ConnectionManager", "[onConnectionStateChange] Connection failed for $deviceKey with status=$status (retriable: $isRetriableError)")

          // IMPORTANT: For GATT 133, refresh the cache immediately before any other cleanup
          if (status == 133) {
            Log.w("ConnectionManager", "[onConnectionStateChange] GATT 133 error detected - refreshing cache immediately")
            try {
              // Runs while this client is still open, before clearDeviceState and close below.
              val refreshMethod = gatt.javaClass.getMethod("refresh")
              val result = refreshMethod.invoke(gatt) as Boolean
              Log.d("ConnectionManager", "[onConnectionStateChange] Immediate GATT cache refresh result: $result")
            } catch (e: Exception) {
              Log.w("ConnectionManager", "[onConnectionStateChange] Failed to refresh GATT cache: ${e.message}")
            }
          }

          // Check if we should retry
          if (operation is Connect && isRetriableError) {
            // The limit is read before this status is stored, so it follows the previous failure's
            // status. For example, a first 133 is checked against 5, and later ones against 3.
            val maxRetries = getMaxRetriesForDevice(deviceKey)
            val currentRetries = connectionRetryCount[deviceKey] ?: 0
            lastConnectionError[deviceKey] = status

            // connectionRetryCount holds the index of the attempt that just failed, so with a
            // limit of 3, indices 0, 1 and 2 are retried and index 3 is final.
            if (currentRetries < maxRetries) {
              Log.i("ConnectionManager", "[onConnectionStateChange] Will retry connection (attempt ${currentRetries + 1}/$maxRetries)")
              clearDeviceState(device)
              // Kept past the clear, so the next attempt's limit follows this status.
              lastConnectionError[deviceKey] = status
              try {
                gatt.disconnect()
                gatt.close()
              } catch (_: Exception) { }

              // Complete with a special retriable exception
              completeCurrentOperationIfMatched(
                  { it is Connect },
                  IOException("Connection failed with status=$status, will retry")
              )
              // Listeners are not told about a failure that will be retried.
              return
            }
          }

          // Not retriable or max retries reached
          clearDeviceState(device)
          try {
            gatt.disconnect()
            gatt.close()
          } catch (_: Exception) { }

          // When no Connect is current, the client is still closed and only listeners hear of the
          // failure.
          if (operation is Connect) {
            completeCurrentOperationIfMatched(
                { it is Connect },
                IOException("Connection failed with status=$status")
            )
          }

          mainHandler.post {
            getListenersAsSet().forEach { it.get()?.onConnectionFailed?.invoke(device) }
          }
        }
      }
    }

    // PHY updated callback - uses fallback PHY setting
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onPhyUpdate(
        gatt: BluetoothGatt,
        txPhy: Int,
        rxPhy: Int,
        status: Int
    ) {
      // Completes only a SetPhy. When a setup state is present it also drives setup, and it leaves
      // currentOperation set, since the SetPhy branch of handleOperation finishes as soon as the
      // continuation completes.
      Log.i("ConnectionManager", "[onPhyUpdate] *** PHY UPDATE CALLBACK TRIGGERED ***")
      Log.i("ConnectionManager", "[onPhyUpdate] Device: ${gatt.device.address}")
      Log.i("ConnectionManager", "[onPhyUpdate] txPhy=$txPhy, rxPhy=$rxPhy, status=$status")

      val device = gatt.device
      val setupState = connectionSetupStates[device]
      val operation = currentOperation.get()

      Log.d("ConnectionManager", "[onPhyUpdate] Current operation: $operation")
      Log.d("ConnectionManager", "[onPhyUpdate] Setup state: $setupState")

      when {
        // The setup state is checked before the standalone case, so a requestPhyChange made while
        // setup is running is treated as a setup step.
        setupState != null && operation is SetPhy -> {
          when (status) {
            BluetoothGatt.GATT_SUCCESS -> {
              val phyName = when {
                txPhy == BluetoothDevice.PHY_LE_2M_MASK && rxPhy == BluetoothDevice.PHY_LE_2M_MASK -> "2M"
                txPhy == BluetoothDevice.PHY_LE_1M_MASK && rxPhy == BluetoothDevice.PHY_LE_1M_MASK -> "1M"
                else -> "Mixed (tx=${getPhyName(txPhy)}, rx=${getPhyName(rxPhy)})"
              }
              Log.d("ConnectionManager", "[Connection Setup] PHY successfully set to $phyName")

              // Mark PHY step as complete and continue with next step
              setupState.phyStepComplete = true
              operation.continuation.complete(Unit)
              continueConnectionSetup(setupState)
            }
            else -> {
              // PHY negotiation failed
              // If we tried 2M and failed, fall back to 1M
              if (operation.txPhy == BluetoothDevice.PHY_LE_2M_MASK && operation.rxPhy == BluetoothDevice.PHY_LE_2M_MASK) {
                // Failing the 2M operation lets handleOperation return, so the 1M SetPhy posted
                // below can be processed; the PHY step stays incomplete until that request
                // reports.
                Log.w("ConnectionManager", "[Connection Setup] 2M PHY failed (status=$status), falling back to 1M PHY")

                // Complete the failed 2M operation
                operation.continuation.completeExceptionally(IOException("2M PHY failed with status $status"))

                // Queue a 1M PHY fallback operation
                mainHandler.postDelayed({
                  Log.d("ConnectionManager", "[Connection Setup] Enqueuing 1M PHY fallback")
                  enqueueOperation(SetPhy(
                      device = device,
                      txPhy = BluetoothDevice.PHY_LE_1M_MASK,
                      rxPhy = BluetoothDevice.PHY_LE_1M_MASK
                  ))
                }, 100)
              } else {
                // Even 1M failed, just continue
                Log.w("ConnectionManager", "[Connection Setup] 1M PHY also failed (status=$status), continuing with default PHY")
                // Any failed request other than exactly 2M/2M, such as the 1M fallback, ends the
                // PHY step here, and setup continues without a PHY change.
                setupState.phyStepComplete = true
                operation.continuation.completeExceptionally(IOException("PHY request failed with status $status"))
                continueConnectionSetup(setupState)
              }
            }
          }
        }

        // Standalone PHY update (not part of connection setup)
        operation is SetPhy -> {
          if (status == BluetoothGatt.GATT_SUCCESS) {
            val phyName = when {
              txPhy == BluetoothDevice.PHY_LE_2M_MASK && rxPhy == BluetoothDevice.PHY_LE_2M_MASK -> "2M"
              txPhy == BluetoothDevice.PHY_LE_1M_MASK && rxPhy == BluetoothDevice.PHY_LE_1M_MASK -> "1M"
              else -> "Mixed (tx=${getPhyName(txPhy)}, rx=${getPhyName(rxPhy)})"
            }
            Log.d("ConnectionManager", "[onPhyUpdate] Standalone PHY successfully set to $phyName")
            operation.continuation.complete(Unit)
          } else {
            Log.w("ConnectionManager", "[onPhyUpdate] Standalone PHY request failed with status=$status")
            operation.continuation.completeExceptionally(
                IOException("PHY update failed with status $status")
            )
          }
        }

        else -> {
          Log.w("ConnectionManager", "[onPhyUpdate] PHY callback received but no matching SetPhy operation!")
          Log.w("ConnectionManager", "[onPhyUpdate] This might be an unsolicited PHY change from the remote device")
        }
      }
    }

    // The MTU is recorded only on success, but in setup the step is marked done either way, so
    // setup moves on to discovery even after a failed exchange. Only standalone requests notify
    // listeners, and they do so even on failure, with the MTU the callback reported. A change with
    // no MtuRequest current only updates the map.
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
      Log.d("ConnectionManager", "[onMtuChanged] MTU changed to $mtu, status=$status")

      val device = gatt.device
      val setupState = connectionSetupStates[device]
      val operation = currentOperation.get()

      // Always update the MTU map if successful
      if (status == BluetoothGatt.GATT_SUCCESS) {
        deviceMtuMap[device] = mtu
      }

      when {
        setupState != null && operation is MtuRequest -> {
          // This is part of connection setup
          Log.d("ConnectionManager", "[Connection Setup] MTU step completed")
          setupState.mtuStepComplete = true
          operation.continuation.complete(Unit)
          continueConnectionSetup(setupState)
        }

        // Standalone MTU request
        operation is MtuRequest -> {
          Log.d("ConnectionManager", "[onMtuChanged] Standalone MTU request completed")
          if (status == BluetoothGatt.GATT_SUCCESS) {
            operation.continuation.complete(Unit)
          } else {
            operation.continuation.completeExceptionally(
                IOException("MTU request failed with status $status")
            )
          }
          // Notify listeners of MTU change
          mainHandler.post {
            getListenersAsSet().forEach { weakRef ->
              weakRef.get()?.onMtuChanged?.invoke(device, mtu)
            }
          }
        }
      }
    }

    // On success it rebuilds the device's characteristic cache from scratch and ends setup by
    // removing the setup state. Both branches then post onConnectionSetupComplete, so the event
    // fires whether or not setup was running. On failure the whole connection is torn down through
    // teardownConnection.
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      val device = gatt.device
      val setupState = connectionSetupStates[device]

      if (status == BluetoothGatt.GATT_SUCCESS) {
        Log.d("ConnectionManager", "[onServicesDiscovered] Services discovered for ${device.address}")

        // Cache all characteristics
        val charsMap = mutableMapOf<UUID, BluetoothGattCharacteristic>()
        // mutableMapOf keeps insertion order, so "first" in getCachedDescriptor means first in
        // discovery order.
        gatt.services.forEach { service ->
          service.characteristics.forEach { characteristic ->
            charsMap[characteristic.uuid] = characteristic
          }
        }
        characteristicCache[device] = charsMap

        // Handle connection setup completion
        if (setupState != null) {
          Log.d("ConnectionManager", "[Connection Setup] Service discovery completed - setup sequence finished")
          setupState.servicesStepComplete = true
          connectionSetupStates.remove(device)

          // Notify that setup is complete with services
          mainHandler.post {
            getListenersAsSet().forEach { weakRef ->
              weakRef.get()?.onConnectionSetupComplete?.invoke(device)
            }
          }

        } else {
          // Normal service discovery (not during setup)
          mainHandler.post {
            getListenersAsSet().forEach { weakRef ->
              weakRef.get()?.onConnectionSetupComplete?.invoke(device)
            }
          }
        }

      } else {
        Log.e("ConnectionManager", "[onServicesDiscovered] Service discovery failed: status $status")

        // Handle failure during setup
        if (setupState != null) {
          Log.e("ConnectionManager", "[Connection Setup] Service discovery failed - cleaning up setup state")
          connectionSetupStates.remove(device)

        }

        teardownConnection(device)
      }
    }

    @Deprecated(
        "Deprecated in Android 13, use overload with value parameter",
        ReplaceWith("onCharacteristicRead(gatt, characteristic, characteristic.value, status)")
    )
    // Below API 33 the platform calls this overload, so it forwards the characteristic's stored
    // value to the overload that holds all the handling; from API 33 on, the value overload is
    // called directly.
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        onCharacteristicRead(gatt!!, characteristic!!, characteristic.value, status)
      }
    }

    // Listener calls are posted before the operation completes but run later on the main thread.
    // The status does not affect completion.
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
      mainHandler.post {
        getListenersAsSet().forEach {
          it.get()?.onCharacteristicRead?.invoke(gatt.device, characteristic, value, status)
        }
      }
      completeCurrentOperationIfMatched({ it is CharacteristicRead })
    }

    // Completes the current CharacteristicWrite normally whatever the status, so a failed write is
    // visible only through the status passed to listeners.
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
      mainHandler.post {
        getListenersAsSet().forEach {
          it.get()?.onCharacteristicWrite?.invoke(gatt.device, characteristic, status)
        }
      }
      completeCurrentOperationIfMatched({ it is CharacteristicWrite })
    }

    @Deprecated(
        "Deprecated in Android 13, use overload with value parameter",
        ReplaceWith("onCharacteristicChanged(gatt, characteristic, characteristic.value)")
    )
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
      // Uses the same API 33 split as the read callback.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        onCharacteristicChanged(gatt, characteristic, characteristic.value)
      }
    }

    // Incoming notifications and indications are not tied to any operation; they only go to
    // listeners.
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
      mainHandler.post {
        getListenersAsSet().forEach {
          it.get()?.onCharacteristicChanged?.invoke(gatt.device, characteristic, value)
        }
      }
    }

    // Routes first by descriptor UUID and then by the type of the current operation, and matching
    // branches clear currentOperation directly. A CCCD write that arrives while some other kind of
    // operation is current is only logged; listeners' onDescriptorWrite fires in every case.
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
      Log.d("ConnectionManager", "[onDescriptorWrite] Descriptor ${descriptor.uuid}, status=$status")

      // Special handling for CCCD writes (notifications)
      if (descriptor.uuid == CCC_DESCRIPTOR_UUID) {
        val operation = currentOperation.get()

        Log.d("ConnectionManager", "[onDescriptorWrite] Received CCCD write for ${descriptor.characteristic.uuid} [status=$status]")

        when (operation) {
          is EnableNotifications -> {
            // Built from the descriptor's characteristic, so it matches the key
            // enableNotifications marked as in flight, and the in-flight mark gives way to the
            // subscribed mark.
            val subscriptionKey = subKey(gatt.device, descriptor.characteristic.uuid)

            if (status == BluetoothGatt.GATT_SUCCESS) {
              subscriptionState[subscriptionKey] = true   // store actual characteristic UUID
              subscriptionInFlight.remove(subscriptionKey)
              Log.d("ConnectionManager", "[onDescriptorWrite] EnableNotifications CCCD write successful for ${descriptor.characteristic.uuid}")

              // Complete the EnableNotifications operation
              operation.continuation.complete(Unit)

              // Notify listeners AFTER completing the operation
              mainHandler.post {
                getListenersAsSet().forEach {
                  it.get()?.onNotificationsEnabled?.invoke(gatt.device, descriptor.characteristic)
                }
              }
            } else {
              Log.e("ConnectionManager", "[onDescriptorWrite] EnableNotifications CCCD write failed with status $status")
              subscriptionInFlight.remove(subscriptionKey)
              operation.continuation.completeExceptionally(
                  IOException("CCCD write failed with status $status")
              )
              // A failed enable is reported to listeners as onNotificationsDisabled.
              mainHandler.post {
                getListenersAsSet().forEach {
                  it.get()?.onNotificationsDisabled?.invoke(gatt.device, descriptor.characteristic)
                }
              }
            }

            // Always clear the operation for EnableNotifications
            currentOperation.set(null)
          }

          is DisableNotifications -> {
            val subscriptionKey = subKey(gatt.device, descriptor.characteristic.uuid)

            // ALWAYS clear subscription state when disable completes, regardless of status
            subscriptionState.remove(subscriptionKey)
            subscriptionInFlight.remove(subscriptionKey)

            if (status == BluetoothGatt.GATT_SUCCESS) {
              Log.d("ConnectionManager", "[onDescriptorWrite] DisableNotifications CCCD write successful")
              operation.continuation.complete(Unit)

              mainHandler.post {
                getListenersAsSet().forEach {
                  it.get()?.onNotificationsDisabled?.invoke(gatt.device, descriptor.characteristic)
                }
              }
            } else {
              Log.e("ConnectionManager", "[onDescriptorWrite] DisableNotifications CCCD write failed with status $status")
              operation.continuation.completeExceptionally(
                  IOException("CCCD disable write failed with status $status")
              )
              // Note: We still cleared the subscription state even on failure
            }
            currentOperation.set(null)
          }

          is DescriptorWrite -> {
            // A DescriptorWrite aimed at a CCCD arrives here rather than in the non-CCCD branch
            // below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
              Log.d("ConnectionManager", "[onDescriptorWrite] DescriptorWrite successful")
              operation.continuation.complete(Unit)
            } else {
              Log.e("ConnectionManager", "[onDescriptorWrite] DescriptorWrite failed with status $status")
              operation.continuation.completeExceptionally(
                  IOException("Descriptor write failed with status $status")
              )
            }
            currentOperation.set(null)
          }

          else -> {
            Log.w("ConnectionManager", "[onDescriptorWrite] CCCD write received, but current operation is unexpected: $operation")
          }
        }
      } else {
        // Handle non-CCCD descriptor writes
        val operation = currentOperation.get()
        if (operation is DescriptorWrite) {
          if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("ConnectionManager", "[onDescriptorWrite] Non-CCCD DescriptorWrite successful")
            operation.continuation.complete(Unit)
          } else {
            Log.e("ConnectionManager", "[onDescriptorWrite] Non-CCCD DescriptorWrite failed with status $status")
            operation.continuation.completeExceptionally(
                IOException("Descriptor write failed with status $status")
            )
          }
          currentOperation.set(null)
        } else {
          Log.d("ConnectionManager", "[onDescriptorWrite] Non-CCCD descriptor write for ${descriptor.uuid}")
        }
      }

      // Always notify listeners about descriptor write
      mainHandler.post {
        getListenersAsSet().forEach {
          it.get()?.onDescriptorWrite?.invoke(gatt.device, descriptor)
        }
      }
    }

    @Deprecated(
        "Deprecated in Android 13, use overload with value parameter",
        ReplaceWith("onDescriptorRead(gatt, descriptor, status, descriptor.value)")
    )
    override fun onDescriptorRead(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        onDescriptorRead(gatt, descriptor, status, descriptor.value)
      }
    }

    // Also compares the descriptor UUID ignoring case, so a reply for a different descriptor does
    // not complete the pending DescriptorRead.
    override fun onDescriptorRead(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
        value: ByteArray
    ) {
      Log.d("ConnectionManager", "[onDescriptorRead] Descriptor ${descriptor.uuid} read, status=$status")

      val operation = currentOperation.get()
      if (operation is DescriptorRead && descriptor.uuid.toString().equals(operation.descriptorUuid.toString(), true)) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          operation.continuation.complete(Unit)
        } else {
          operation.continuation.completeExceptionally(
              IOException("Descriptor read failed with status $status")
          )
        }
        currentOperation.set(null)
      } else {
        Log.w("ConnectionManager", "[onDescriptorRead] Ignored: no matching DescriptorRead operation \u2014 op = $operation")
      }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onPhyRead(
        gatt: BluetoothGatt,
        txPhy: Int,
        rxPhy: Int,
        status: Int
    ) {
      // Only logs the reported PHY; nothing is completed or stored.
      Log.i("ConnectionManager", "[onPhyRead] txPhy=$txPhy, rxPhy=$rxPhy, status=$status")

      val device = gatt.device

      if (status == BluetoothGatt.GATT_SUCCESS) {
        val phyName = when {
          txPhy == BluetoothDevice.PHY_LE_2M_MASK && rxPhy == BluetoothDevice.PHY_LE_2M_MASK -> "2M"
          txPhy == BluetoothDevice.PHY_LE_1M_MASK && rxPhy == BluetoothDevice.PHY_LE_1M_MASK -> "1M"
          else -> {
            "Mixed (tx=${getPhyName(txPhy)}, rx=${getPhyName(rxPhy)})"
          }
        }

        Log.i("ConnectionManager", "[onPhyRead] Current PHY is $phyName for ${device.address}")

        if (txPhy == BluetoothDevice.PHY_LE_1M_MASK && rxPhy == BluetoothDevice.PHY_LE_1M_MASK) {
          Log.d("ConnectionManager", "[onPhyRead] Device ${device.address} is using 1M PHY (may not support 2M)")
        }
      } else {
        Log.w("ConnectionManager", "[onPhyRead] Failed to read PHY with status=$status for ${device.address}")
      }
    }
  }
}
