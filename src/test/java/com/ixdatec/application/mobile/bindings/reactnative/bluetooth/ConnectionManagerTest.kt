/*
 * Tests ConnectionManager directly against a stub peripheral whose GATT shadow refuses the 2M PHY
 * and rejects every write. Before each test the peripheral is discovered and connected through the
 * module, and setup has to fall back from 2M to 1M. The tests then cover MTU clamping, queued PHY
 * changes, an unanswered PHY request, a forced reset, a failed write and a read of a
 * characteristic that cannot be read.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.facebook.react.bridge.JavaOnlyArray
import com.google.gson.JsonParser
import com.ixdatec.standbystatus.MainActivity
import com.ixdatec.standbystatus.MainApplication
import com.ixdatec.standbystatus.stubs.JsCaller
import com.ixdatec.standbystatus.stubs.Peripheral
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * The Config swaps BluetoothGatt's shadow for RefusingGatt throughout this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConnectionManagerTest.RefusingGatt::class])
class ConnectionManagerTest {
  /** A peripheral that refuses the 2M PHY, or leaves PHY requests unanswered, and answers every write with an error status. */
  @Implements(BluetoothGatt::class)
  class RefusingGatt : ShadowBluetoothGatt() {
    companion object {
      /**
       * These sit in the companion because Robolectric creates the shadow instance; they outlive a
       * test, so the Before method resets them.
       */
      val requestedPhys = CopyOnWriteArrayList<Int>()
      var answersPhy = true
    }

    /**
     * The real BluetoothGatt this shadow stands for, passed to callbacks as their source.
     */
    @RealObject private lateinit var gatt: BluetoothGatt

    @Implementation
    override fun setPreferredPhy(txPhy: Int, rxPhy: Int, phyOptions: Int) {
      // Every PHY asked for is recorded, whether or not it is answered.
      requestedPhys.add(txPhy)
      if (!answersPhy) return
      // Failing the 2M request makes setup ask for 1M next.
      val status = if (txPhy == BluetoothDevice.PHY_LE_2M_MASK) BluetoothGatt.GATT_FAILURE else BluetoothGatt.GATT_SUCCESS
      gattCallback.onPhyUpdate(gatt, txPhy, rxPhy, status)
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
      // The error callback arrives inside writeCharacteristic, before it returns true.
      gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
      return true
    }
  }

  private val peripheral = Peripheral("00:11:22:33:44:55", "Gen-1", "ID01SB-1234567".toByteArray())
  private val device = peripheral.device
  private lateinit var id: String
  private val js = JsCaller(
      RuntimeEnvironment.getApplication() as MainApplication,
      Robolectric.buildActivity(MainActivity::class.java).setup().get())

  @Before
  fun connectThroughTheFallbackPhy() {
    // Clears the shared shadow state left by an earlier test.
    RefusingGatt.requestedPhys.clear()
    RefusingGatt.answersPhy = true
    peripheral.advertise()
    js.module.scan(60_000.0, JavaOnlyArray())
    id = JsonParser.parseString(js.next("deviceDiscovered") as String).asJsonObject["id"].asString
    js.module.connectToDevice(id)
    assertEquals(id, js.next("deviceConnected"))
    // Setup asked for 2M first and then, after that failed, for 1M.
    assertEquals(listOf(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_1M_MASK), RefusingGatt.requestedPhys)
  }

  @After
  fun destroyHost() = js.context.onHostDestroy()

  @Test
  fun mtuRequestsAreClampedAndPhyChangesQueued() {
    // 100 is applied as it is; the later request for 600 ends at 517.
    ConnectionManager.requestMtu(device, 100)
    js.waitUntil { ConnectionManager.getCurrentMtu(device) == 100 }
    ConnectionManager.requestMtu(device, 600)
    js.waitUntil { ConnectionManager.getCurrentMtu(device) == 517 }
    ConnectionManager.requestPhyChange(device, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK)
    // The PHY change goes through the queue and reaches the shadow as the third request.
    js.waitUntil { RefusingGatt.requestedPhys.size == 3 }
  }

  @Test
  fun setupGoesOnWhenAPhyRequestIsNeverAnswered() {
    // Disconnecting first makes the next connect run setup again, this time with PHY requests left
    // unanswered.
    js.module.disconnectFromDevice()
    js.next("deviceDisconnected")
    RefusingGatt.answersPhy = false
    js.module.connectToDevice(id)
    // Setup must get past the silent PHY request on its own, so up to 10000 is allowed.
    assertEquals(id, js.next("deviceConnected", 10_000))
  }

  @Test
  fun forceResetForgetsTheDeviceAndClosesItsGatt() {
    // A reset restores the default MTU of 23, drops the cached services and closes the client.
    ConnectionManager.forceResetDevice(device)
    assertEquals(23, ConnectionManager.getCurrentMtu(device))
    assertNull(ConnectionManager.servicesOnDevice(device))
    assertTrue(shadowOf(peripheral.gatt).isClosed)
  }

  @Test
  fun aWriteAnsweredWithAnErrorIsReportedAsFailed() {
    val id = peripheral.characteristic.uuid.toString().uppercase()
    // The shadow answers this write with GATT_WRITE_NOT_PERMITTED, which comes out as
    // characteristicWriteFailed carrying the characteristic id.
    js.module.writeCharacteristic(id, JavaOnlyArray.of(1.0))
    val failed = JsonParser.parseString(js.next("characteristicWriteFailed") as String).asJsonObject
    assertEquals(id, failed["characteristicId"].asString)
  }

  @Test
  fun aCharacteristicWithoutTheReadPropertyIsNotRead() {
    val writeOnly = BluetoothGattCharacteristic(
        UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    // Added to the peripheral's service; it has the write property but not read.
    peripheral.service.addCharacteristic(writeOnly)
    peripheral.characteristic.setValue(byteArrayOf(7))
    // The write-only read is skipped, so the first characteristicRead event is for the readable
    // characteristic.
    ConnectionManager.readCharacteristic(device, writeOnly)
    ConnectionManager.readCharacteristic(device, peripheral.characteristic)
    assertTrue((js.next("characteristicRead") as String).contains(peripheral.characteristic.uuid.toString().uppercase()))
    // No other event starting with characteristicRead is left, so the skipped read was not
    // reported as a failure either.
    assertTrue(js.events.none { it.first.startsWith("characteristicRead") })
  }
}
