package com.ixdatec.application.mobile.bindings.reactnative.bluetooth

import kotlinx.coroutines.CompletableDeferred

/**
 * An operation whose GATT callback, failure or timeout completes its continuation.
 */
interface CompletableOperation {
  val continuation: CompletableDeferred<Unit>
}
