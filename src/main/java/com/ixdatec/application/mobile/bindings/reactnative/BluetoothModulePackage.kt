/*
 * Registers the native module named BluetoothModule with React Native. getModule builds a
 * BluetoothModule only for that exact name and returns null for any other name, and the info
 * provider describes that same single module.
 */
package com.ixdatec.application.mobile.bindings.reactnative

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class BluetoothModulePackage : TurboReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == "BluetoothModule") BluetoothModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            // The last flag marks the module as a TurboModule, and the second false leaves it
            // created lazily.
            hashMapOf(
                "BluetoothModule" to ReactModuleInfo(
                    "BluetoothModule",
                    "BluetoothModule",
                    false,
                    false,
                    true,
                    false,
                    true,
                )
            )
        }
}
