package com.ixdatec.mlrw;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * No-op Flipper setup; nothing is initialized in this build.
 */
public class ReactNativeFlipper {
  /**
   * Does nothing; both arguments are ignored, so null is accepted.
   */
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {}
}
