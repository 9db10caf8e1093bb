/*
 * Describes a GATT characteristic by its own id and its service's id, and turns a set of property
 * kinds into a record of booleans.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts

import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.CharacteristicPropertyType.*
import java.util.EnumSet

class AndroidBluetoothCharacteristic(var id: UppercaseUUID, var serviceId: UppercaseUUID, properties: EnumSet<CharacteristicPropertyType>) {
    /**
     * Built once from the constructor set, so later changes to that set are not reflected here.
     * Each flag is true only when the set holds the matching entry; for example, a set of READ and
     * NOTIFY makes read and notify true and the other eight false.
     */
    var properties: CharacteristicProperties = CharacteristicProperties(
        properties.contains(BROADCAST),
        properties.contains(READ),
        properties.contains(WRITE_WITHOUT_RESPONSE),
        properties.contains(WRITE),
        properties.contains(NOTIFY),
        properties.contains(INDICATE),
        properties.contains(AUTHENTICATED_SIGNED_WRITES),
        properties.contains(EXTENDED_PROPERTIES),
        properties.contains(NOTIFY_ENCRYPTION_REQUIRED),
        properties.contains(INDICATE_ENCRYPTION_REQUIRED))
}
