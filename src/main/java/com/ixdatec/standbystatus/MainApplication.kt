/*
 * Runs the React Native application, using the new architecture with Hermes and developer support
 * turned off. It adds the Bluetooth package to the autolinked packages and registers custom fonts
 * at startup. It also keeps a per-class count of running activities, which activities can update
 * and query through the add, remove and check methods.
 */
package com.ixdatec.standbystatus

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.text.ReactFontManager
import com.facebook.soloader.SoLoader
import com.ixdatec.application.mobile.bindings.reactnative.BluetoothModulePackage

class MainApplication : Application(), ReactApplication {
  /**
   * Maps an activity class to how many of its instances are currently counted, and a class with no
   * entry counts as zero.
   */
  private val runningActivityCounts: MutableMap<Class<*>, Int?> = mutableMapOf()

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              add(BluetoothModulePackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  /**
   * Start from zero for a class not yet seen, so the first call stores 1.
   */
  fun addActivityToStack(activity: Class<*>) {
    val currentCount = runningActivityCounts[activity] ?: 0
    runningActivityCounts[activity] = currentCount + 1
  }

  /**
   * Drops the entry once the count reaches zero, so a count of 2 becomes 1, while 1 or an unknown
   * class removes the entry and the count never goes negative.
   */
  fun removeActivityFromStack(activity: Class<*>) {
    val currentCount = runningActivityCounts[activity] ?: 0
    val newCount = currentCount - 1
    if (newCount <= 0) {
      runningActivityCounts.remove(activity)
    } else {
      runningActivityCounts[activity] = newCount
    }
  }

  /**
   * True only while at least one add for this class has not been matched by a remove.
   */
  fun isActivityInBackStack(activity: Class<*>): Boolean {
    return (runningActivityCounts[activity] ?: 0) > 0
  }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  /**
   * Registers the font families under the names JS styles use, then initialises the native library
   * loader and the new-architecture entry point.
   */
  override fun onCreate() {
    super.onCreate()
    ReactFontManager.getInstance().addCustomFont(this, "MobileLink", R.font.mobilelink);
    ReactFontManager.getInstance().addCustomFont(this, "Roboto", R.font.roboto);
    ReactFontManager.getInstance().addCustomFont(this, "Prism-Icons", R.font.prism_icons);
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // Load the native entry point for the New Architecture.
    DefaultNewArchitectureEntryPoint.load()
  }
}
