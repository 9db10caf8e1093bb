/*
 * Flat record of characteristic property flags with one boolean per CharacteristicPropertyType
 * entry, filled in by AndroidBluetoothCharacteristic from a set of those entries.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts

class CharacteristicProperties(
    var broadcast: Boolean,
    var read: Boolean,
    var writeWithoutResponse: Boolean,
    var write: Boolean,
    var notify: Boolean,
    var indicate: Boolean,
    var authenticatedSignedWrites: Boolean,
    var extendedProperties: Boolean,
    var notifyEncryptionRequired: Boolean,
    var indicateEncryptionRequired: Boolean)
