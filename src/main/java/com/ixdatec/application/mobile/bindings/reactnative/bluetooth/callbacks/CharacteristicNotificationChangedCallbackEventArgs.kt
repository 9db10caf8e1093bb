/*
 * Event payload for a change in a characteristic's notification state: the characteristic, which
 * may be null, and whether notifications are now enabled.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.callbacks

import android.bluetooth.BluetoothGattCharacteristic
import com.ixdatec.application.mobile.bindings.reactnative.events.EventArgs

class CharacteristicNotificationChangedCallbackEventArgs(
        var characteristic: BluetoothGattCharacteristic?,
        var enabled: Boolean
) : EventArgs()
