// Stand-in for React Native's native runtime: the real ReactHost starts Hermes and Fabric through
// C++ that cannot load on this JVM. Under Robolectric this shadow hands out an inert ReactHost
// whose surfaces show an empty ReactRootView and whose other calls do nothing.
package com.ixdatec.standbystatus.stubs;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.interfaces.fabric.ReactSurface;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultReactHost.class)
public class ShadowDefaultReactHost {
  @Implementation
  protected static ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
    return inert(ReactHost.class, (proxy, method, args) ->
        method.getName().equals("createSurface")
            ? inert(ReactSurface.class, surface(new ReactRootView((Context) args[0])))
            : nothing(method.getReturnType()));
  }

  private static java.lang.reflect.InvocationHandler surface(ReactRootView view) {
    return (proxy, method, args) ->
        method.getName().equals("getView") ? view : nothing(method.getReturnType());
  }

  private static Object nothing(Class<?> type) {
    return type == boolean.class ? false : type == int.class ? 0 : null;
  }

  private static <T> T inert(Class<T> type, java.lang.reflect.InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }
}
