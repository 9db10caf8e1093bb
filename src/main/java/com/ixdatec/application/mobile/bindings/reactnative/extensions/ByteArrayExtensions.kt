/*
 * Turns a byte array into lowercase hex with two characters per byte, so an empty array gives an
 * empty string. Each byte is masked to 0..255 first, so -1 becomes 255 and is written as "ff".
 */
package com.ixdatec.application.mobile.bindings.reactnative.extensions

class ByteArrayExtensions {
    companion object {
        private val hexChars = "0123456789abcdef".toCharArray()

        fun ByteArray.toHexString(): String {
            val result = CharArray(this.size * 2)
            this.forEachIndexed { index, byte ->
                val value = byte.toInt() and 0xFF
                result[index * 2] = hexChars[value / 16]
                result[index * 2 + 1] = hexChars[value % 16]
            }
            return result.joinToString(separator = "")
        }
    }
}
