/*
 * Checks what MainApplication sets up when it starts, three font families and the Bluetooth
 * package, and how it tracks which activity classes are open. Also checks that
 * BluetoothModulePackage hands out the module only under its own name.
 */
package com.ixdatec.standbystatus

import android.graphics.Typeface
import androidx.lifecycle.Lifecycle
import com.facebook.react.ReactNativeHost
import com.facebook.react.views.text.ReactFontManager
import com.facebook.react.bridge.BridgeReactContext
import com.ixdatec.application.mobile.bindings.reactnative.BluetoothModule
import com.ixdatec.application.mobile.bindings.reactnative.BluetoothModulePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun startRegistersFontsAndModuleAndTracksTheLauncher() {
    for (family in listOf("MobileLink", "Roboto", "Prism-Icons")) {
      // The family name is the assertion message, so a failure names the family that did not
      // resolve.
      assertNotNull(family, ReactFontManager.getInstance().getTypeface(family, Typeface.NORMAL, app.assets))
    }
    // getPackages is protected on ReactNativeHost, so the test reads the package list through
    // reflection.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    assertTrue((getPackages.invoke(app.reactNativeHost) as List<*>).any { it is BluetoothModulePackage })

    val first = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(Lifecycle.State.RESUMED, first.get().lifecycle.currentState)
    val second = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Tracking works per class: with two MainActivity instances open, destroying one keeps the
    // class in the stack, and destroying the second removes it.
    first.pause().stop().destroy()
    assertTrue(app.isActivityInBackStack(MainActivity::class.java))
    second.pause().stop().destroy()
    assertFalse(app.isActivityInBackStack(MainActivity::class.java))
  }

  @Test
  fun packageGivesTheModuleByItsNameOnlyAsATurboModule() {
    val context = BridgeReactContext(app)
    val modulePackage = BluetoothModulePackage()
    assertTrue(modulePackage.getModule("BluetoothModule", context) is BluetoothModule)
    // Any other name gives null.
    assertNull(modulePackage.getModule("Other", context))
    // The module info registers BluetoothModule as a TurboModule.
    assertTrue(modulePackage.reactModuleInfoProvider.getReactModuleInfos()["BluetoothModule"]!!.isTurboModule)
  }
}
