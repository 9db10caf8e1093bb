/*
 * Characteristic property kinds, each tied to its own single-bit value, so several can be combined
 * in one integer mask.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts

/**
 * The last two values exceed one byte, so a mask that holds them needs more than eight bits.
 */
enum class CharacteristicPropertyType(var type: Int) {
    BROADCAST(0x01),
    READ(0x02),
    WRITE_WITHOUT_RESPONSE(0x04),
    WRITE(0x08),
    NOTIFY(0x10),
    INDICATE(0x20),
    AUTHENTICATED_SIGNED_WRITES(0x40),
    EXTENDED_PROPERTIES(0x80),
    NOTIFY_ENCRYPTION_REQUIRED(0x100),
    INDICATE_ENCRYPTION_REQUIRED(0x200)
}
