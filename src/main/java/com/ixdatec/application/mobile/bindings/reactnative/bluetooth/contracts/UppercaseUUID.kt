/*
 * Wraps a UUID so its string form is uppercase, while equality follows the wrapped value.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts

import java.util.UUID

data class UppercaseUUID(private val uuid: UUID) {
    override fun toString() = uuid.toString().uppercase()

    fun toUUID(): UUID = uuid
}
