package com.ixdatec.standbystatus

import com.facebook.react.bridge.JavaOnlyArray
import com.google.gson.JsonParser
import com.ixdatec.standbystatus.stubs.JsCaller
import com.ixdatec.standbystatus.stubs.Peripheral
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example (`mvn -q test -Dtest=StartExample`): Android opens the app, and the example
 * plays the JS app against a peripheral, printing each event that the module emits.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun scanConnectReadAndDisconnect() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("MainActivity is ${activity.lifecycle.currentState}")
    val js = JsCaller(activity.application as MainApplication, activity, print = true)

    val peripheral = Peripheral("00:11:22:33:44:55", "Gen-1", "ID01SB-1234567".toByteArray())
    peripheral.characteristic.setValue("hello".toByteArray())
    peripheral.advertise()

    js.module.scan(2000.0, JavaOnlyArray())
    val id = JsonParser.parseString(js.next("deviceDiscovered") as String).asJsonObject["id"].asString
    js.module.connectToDevice(id)
    js.next("characteristicDiscovered")
    js.module.readCharacteristic(peripheral.characteristic.uuid.toString())
    js.next("characteristicRead")
    js.module.disconnectFromDevice()
    js.next("deviceDisconnected")
    js.context.onHostDestroy()
  }
}
