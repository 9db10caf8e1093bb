/*
 * Holds one advertisement record's type and raw bytes, with a readable text form for logging.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts

import com.ixdatec.application.mobile.bindings.reactnative.extensions.ByteArrayExtensions.Companion.toHexString

class AdvertisementRecord(
        var type: AdvertisementRecordType = AdvertisementRecordType.UNKNOWN,
        var data: ByteArray? = null
) {
    /**
     * When data is null, the hex part prints as "null".
     */
    override fun toString() = "Advertisement Record [Type $type; ${data?.toHexString()}"
}
