package com.ixdatec.standbystatus

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.ixdatec.application.mobile.bindings.reactnative.BluetoothPermission

class MainActivity : ReactActivity() {
  /**
   * The name the JS app registers its root component under.
   */
  override fun getMainComponentName(): String = "StandbyStatus"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The permission launcher has to be registered before the activity is STARTED.
    BluetoothPermission.init(this)
    (application as MainApplication).addActivityToStack(javaClass)
  }

  override fun onDestroy() {
    (application as MainApplication).removeActivityFromStack(javaClass)
    super.onDestroy()
  }
}
