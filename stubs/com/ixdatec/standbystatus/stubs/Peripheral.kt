// Stand-in for a Bluetooth LE peripheral (a device), made through Robolectric's Bluetooth shadows:
// it advertises a name, manufacturer data and one service, and answers a connection with its GATT
// table: that service, with one readable, writable and notifiable characteristic and its CCCD.
package com.ixdatec.standbystatus.stubs

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.ixdatec.application.mobile.bindings.reactnative.extensions.UUIDExtensions.Companion.asBytes
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Peripheral(
    address: String,
    private val name: String,
    private val manufacturerData: ByteArray,
    serviceUuid: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
) {
  companion object {
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    val adapter get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter!!
  }

  val device = adapter.getRemoteDevice(address)!!
  val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
  val characteristic = BluetoothGattCharacteristic(
      UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
      BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
          BluetoothGattCharacteristic.PROPERTY_NOTIFY,
      BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)

  /** The GATT table each connection discovers; a test may add services before connecting. */
  val services = mutableListOf(service)

  /**
   * The status each new connection answers with, in order (null: never answered); once empty,
   * connections succeed.
   */
  val connectionStatuses = ArrayDeque<Int?>()

  /** The GATT client of the latest connection. */
  val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

  init {
    // A reachable peripheral needs the adapter on and the app's Bluetooth permissions granted.
    shadowOf(adapter).setEnabled(true)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    service.addCharacteristic(characteristic)
    shadowOf(device).setName(name)
    shadowOf(device).setGattConnectionInterceptor { gatt ->
      services.forEach { shadowOf(gatt).addDiscoverableService(it) }
      shadowOf(gatt).allowCharacteristicNotification(characteristic)
      val status =
          if (connectionStatuses.isEmpty()) BluetoothGatt.GATT_SUCCESS
          else connectionStatuses.removeFirst() ?: return@setGattConnectionInterceptor
      val state =
          if (status == BluetoothGatt.GATT_SUCCESS) BluetoothProfile.STATE_CONNECTED
          else BluetoothProfile.STATE_DISCONNECTED
      // The link comes up a moment after connectGatt returns, as a radio's does.
      Handler(Looper.getMainLooper()).postDelayed(
          { shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, status, state) }, 100)
    }
  }

  /** Makes the next scan see this peripheral's advertisement. */
  fun advertise() {
    val record = ByteArrayOutputStream()
    fun field(type: Int, data: ByteArray) = record.run { write(data.size + 1); write(type); write(data) }
    field(0x01, byteArrayOf(0x06))
    field(0x09, name.toByteArray())
    field(0x07, service.uuid.asBytes().reversedArray())
    field(0xFF, manufacturerData)
    shadowOf(adapter.bluetoothLeScanner)
        .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0))
  }

  /** Sends a value as the peripheral does once notifications are on. */
  fun send(value: ByteArray) {
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
  }
}
