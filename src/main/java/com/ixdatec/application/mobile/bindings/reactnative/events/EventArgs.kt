/*
 * Open base type for event payloads, with one globally shared, reassignable instance.
 */
package com.ixdatec.application.mobile.bindings.reactnative.events

open class EventArgs {
    companion object {
       var eventArgs: EventArgs = EventArgs()
    }
}
