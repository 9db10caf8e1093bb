/*
 * Holds a descriptor's id, its characteristic's id and its value, all as strings.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts

class CharacteristicDescriptors(var id: String, var characteristicId: String, var value: String)
