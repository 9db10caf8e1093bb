// Stand-in for React Native's native runtime: SoLoader loads the C++ libraries (Hermes, Fabric)
// that cannot load on this JVM. Under Robolectric this shadow makes its set-up and loads do nothing.
package com.ixdatec.standbystatus.stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {}

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}

  /** Nothing is loaded, so nothing is reported as loaded. */
  @Implementation
  protected static boolean loadLibrary(String shortName) {
    return false;
  }
}
