/*
 * Checks getAdvertisementRecords on raw advertising bytes: structures are read in order, zero
 * padding ends the parse, and a type code with no constant is kept as UNKNOWN.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import android.bluetooth.le.ScanRecord
import com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts.AdvertisementRecordType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothExtensionsTest {
  @Test
  fun advertisementRecordsStopAtPaddingAndKeepUnlistedTypesAsUnknown() {
    // Three structures of lengths 2, 3 and 3 come first, then three zero bytes; the parse stops at
    // the first zero length.
    val bytes = byteArrayOf(2, 0x01, 0x06, 3, 0x2F, 7, 8, 3, 0xFF.toByte(), 1, 2, 0, 0, 0)
    val records = ScanRecord.parseFromBytes(bytes).getAdvertisementRecords()
    assertEquals(
        listOf(AdvertisementRecordType.FLAGS, AdvertisementRecordType.UNKNOWN, AdvertisementRecordType.MANUFACTURER_SPECIFIC_DATA),
        records.map { it.type })
    assertEquals(listOf<Byte>(7, 8), records[1].data!!.toList())
    assertEquals(listOf<Byte>(1, 2), records[2].data!!.toList())
  }
}
