// Stand-in for the JS app, which is not in this project. It takes BluetoothModule from the app's own
// package list as React Native does, calls it, and records each event that the module emits through
// RCTDeviceEventEmitter. Calls and waits run on the test's main thread, whose looper it idles.
package com.ixdatec.standbystatus.stubs

import android.app.Activity
import android.os.Looper
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.ixdatec.application.mobile.bindings.reactnative.BluetoothModule
import com.ixdatec.standbystatus.MainApplication
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

@OptIn(UnstableReactNativeAPI::class)
class JsCaller(app: MainApplication, activity: Activity?, private val print: Boolean = false) {
  /** Each event as its name and data, in the order emitted. */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  private val emitter = object : RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      events.add(eventName to data)
      if (print) println("event $eventName: $data")
    }
  }

  val context = object : BridgeReactContext(app) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
  }

  val module: BluetoothModule

  init {
    // getPackages is protected: React Native reads it from within ReactNativeHost.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
    module = packages.firstNotNullOf { it.getModule(BluetoothModule.NAME, context) } as BluetoothModule
    context.onHostResume(activity)
  }

  /** Removes and returns the data of the first event named [name], waiting up to [timeoutMs]. */
  fun next(name: String, timeoutMs: Long = 5000): Any? {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
      events.firstOrNull { it.first == name }?.let { events.remove(it); return it.second }
      settle(10)
    }
    throw AssertionError("no $name event within $timeoutMs ms; events: $events")
  }

  /** Waits up to [timeoutMs] for [condition] to hold, running the main looper meanwhile. */
  fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < deadline) settle(10)
    if (!condition()) throw AssertionError("condition not met within $timeoutMs ms; events: $events")
  }

  /** Runs what is due on the main looper over [ms] of its clock, with a pause for other threads. */
  fun settle(ms: Long) {
    for (step in 0 until ms / 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(5)
    }
  }
}
