/*
 * Static fields hold a permission launcher and a pending integer result for every caller. init
 * registers the launcher on the given activity. When the multiple-permission request returns, the
 * callback completes tcs, so code waiting on tcs.task receives the outcome.
 */
package com.ixdatec.application.mobile.bindings.reactnative

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.facebook.react.ReactActivity
import com.google.android.gms.tasks.TaskCompletionSource

class BluetoothPermission {
    companion object {
        // Tracking permission state / asking for permission
        @JvmStatic
        var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
        @JvmStatic
        var tcs = TaskCompletionSource<Int>()

        @JvmStatic
        fun init(activity: ReactActivity?) {
            // A null activity leaves the launcher null.
            permissionLauncher =  activity?.registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { isGranted ->
                if (tcs.task.isCanceled || tcs.task.isComplete || tcs.task.isSuccessful) {
                    // A completed source cannot take a second result, so a fresh one is made
                    // first. Callers still holding the old task will not see this result.
                    tcs = TaskCompletionSource<Int>()
                }

                // Any denied permission gives -1. All granted, or an empty result map, gives 0.
                tcs.setResult(
                    if (isGranted.any { !it.value })
                        -1
                    else if (isGranted.any { !it.value })
                        2
                    else
                        0
                )
            }
        }
    }
}
