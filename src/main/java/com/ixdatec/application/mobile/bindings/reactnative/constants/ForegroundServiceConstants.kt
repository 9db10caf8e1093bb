/*
 * Holds a fixed notification id, a notification channel id and a "deviceName" key as compile-time
 * constants.
 */
package com.ixdatec.application.mobile.bindings.reactnative.constants

class ForegroundServiceConstants {
    companion object {
        const val NOTIFICATION_ID = 101
        const val DEVICE_NAME = "deviceName"
        const val NOTIFICATION_CHANNEL_ID = "com.ixdatec.application.mobile.bindings.bluetooth"
    }
}
