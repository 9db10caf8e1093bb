/*
 * Event payload pairing a characteristic id with its value as a string; either may be null.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.callbacks

import com.ixdatec.application.mobile.bindings.reactnative.events.EventArgs

class CharacteristicValueEventArgs(var characteristicId: String?, var value: String?) : EventArgs()
