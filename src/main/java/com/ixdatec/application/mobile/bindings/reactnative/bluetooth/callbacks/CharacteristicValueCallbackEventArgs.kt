package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.callbacks

import android.bluetooth.BluetoothGattCharacteristic
import com.ixdatec.application.mobile.bindings.reactnative.events.EventArgs

/**
 * The status is a BluetoothGatt status; the value is null where the callback carries none.
 */
class CharacteristicValueCallbackEventArgs(
        var characteristic: BluetoothGattCharacteristic?,
        var status: Int,
        var value: ByteArray?
) : EventArgs()
