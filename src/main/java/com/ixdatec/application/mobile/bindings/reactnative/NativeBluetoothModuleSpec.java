/*
 * Declares the JavaScript-facing contract of a Bluetooth bridge module as abstract methods that a
 * concrete subclass must implement, while getName reports the fixed name under which React Native
 * registers the module. Methods marked isBlockingSynchronousMethod hand their value straight back
 * to the JavaScript caller; the void ones give no direct result. Numeric parameters and results
 * are typed double because JavaScript numbers cross the bridge as doubles.
 */
package com.ixdatec.application.mobile.bindings.reactnative;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeBluetoothModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, so changing it changes the name JavaScript must use to look the
   * module up.
   */
  public static final String NAME = "BluetoothModule";

  public NativeBluetoothModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);

  /**
   * Blocking synchronous methods hold the calling JavaScript thread until they return.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isScanning();

  @ReactMethod
  public abstract void scan(double timeoutMs, ReadableArray serviceIdsToFilter);

  @ReactMethod
  public abstract void stopScan();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double requestPermission();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double checkPermission();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double currentState();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isEnabled();

  @ReactMethod
  public abstract void requestEnable(String eventEmitterEventName);

  @ReactMethod
  public abstract void connectToDevice(String deviceUuid);

  @ReactMethod
  public abstract void cleanUpPendingConnection(String deviceUuid);

  @ReactMethod
  public abstract void disconnectFromDevice();

  @ReactMethod
  public abstract void discoverServices();

  @ReactMethod
  public abstract void discoverCharacteristics(String serviceUuid);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getCurrentMtuSize();

  @ReactMethod
  public abstract void writeCharacteristic(String characteristicId, ReadableArray data);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String readCharacteristic(String characteristicId);

  @ReactMethod
  public abstract void notifyCharacteristic(String characteristicId, boolean enable);
}
