/*
 * Packs a UUID into 16 bytes: the most significant 64 bits first, then the least significant, each
 * big-endian, in the same order as its canonical string.
 */
package com.ixdatec.application.mobile.bindings.reactnative.extensions

import java.nio.ByteBuffer
import java.util.UUID

class UUIDExtensions {
    companion object {
        fun UUID.asBytes(): ByteArray {
            val b = ByteBuffer.wrap(ByteArray(16))
            b.putLong(this.mostSignificantBits)
            b.putLong(this.leastSignificantBits)
            return b.array()
        }
    }
}
