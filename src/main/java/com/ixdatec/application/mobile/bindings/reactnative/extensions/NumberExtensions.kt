/*
 * Converts an Int to 4 bytes and a UShort to 2 bytes in ByteBuffer's default big-endian order. For
 * example, 258 gives [0, 0, 1, 2]. A UShort of 65535 becomes the Short -1 and gives [0xff, 0xff].
 */
package com.ixdatec.application.mobile.bindings.reactnative.extensions

import java.nio.ByteBuffer

class NumberExtensions {
    companion object {
        fun Int.toByteArray(): ByteArray {
            val buffer = ByteBuffer.allocate(4) // Int is 32-bit, so 4 bytes
            buffer.putInt(0, this)
            return buffer.array()
        }

        fun UShort.toByteArray(): ByteArray {
            val buffer = ByteBuffer.allocate(2) // UShort is 16-bit, so 2 bytes
            buffer.putShort(0, this.toShort())
            return buffer.array()
        }
    }
}
