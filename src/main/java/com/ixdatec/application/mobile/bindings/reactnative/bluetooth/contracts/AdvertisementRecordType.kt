/*
 * Lists advertisement data types with their numeric codes and maps a raw code back to its entry.
 */
package com.ixdatec.application.mobile.bindings.reactnative.bluetooth.contracts

enum class AdvertisementRecordType(val type: Int) {
    UNKNOWN(0x00),
    FLAGS(0x01),
    UUIDS_INCOMPLETE_16BIT(0x02),
    UUIDS_COMPLETE_16BIT(0x03),
    UUIDS_INCOMPLETE_32BIT(0x04),
    UUIDS_COMPLETE_32BIT(0x05),
    UUIDS_INCOMPLETE_128BIT(0x06),
    UUIDS_COMPLETE_128BIT(0x07),
    SHORT_LOCAL_NAME(0x08),
    COMPLETE_LOCAL_NAME(0x09),
    TX_POWER_LEVEL(0x0A),
    DEVICE_CLASS(0x0D),
    SIMPLE_PAIRING_HASH(0x0E),
    SIMPLE_PAIRING_RANDOMIZER(0x0F),
    DEVICE_ID(0x10),
    SECURITY_MANAGER(0x11),
    SLAVE_CONNECTION_INTERVAL(0x12),
    SERVICE_SOLICITATION_UUID_16BIT(0x14),
    SERVICE_SOLICITATION_UUID_128BIT(0x15),
    SERVICE_DATA(0x16),
    PUBLIC_TARGET_ADDRESS(0x17),
    RANDOM_TARGET_ADDRESS(0x18),
    APPEARANCE(0x19),
    DEVICE_ADDRESS(0x1B),
    LE_ROLE(0x1C),
    PAIRING_HASH(0x1D),
    PAIRING_RANDOMIZER(0x1E),
    SERVICE_SOLICITATION_UUID_32BIT(0x1F),
    SERVICE_DATA_UUID_32BIT(0x20),
    SERVICE_DATA_UUID_128BIT(0x21),
    SECURE_CONNECTION_CONFIRMATION_VALUE(0x22),
    SECURE_CONNECTION_RANDOM_VALUE(0x23),
    INFORMATION_3D_DATA(0x3D),
    MANUFACTURER_SPECIFIC_DATA(0xFF);

    companion object {
        /**
         * Searches all entries in order. A code that is not listed, such as 0x0B, gives null
         * rather than UNKNOWN, so callers must handle null. UNKNOWN comes back only for code 0x00.
         */
        fun from(value: Int) = values().firstOrNull { it.type == value }
    }
}
