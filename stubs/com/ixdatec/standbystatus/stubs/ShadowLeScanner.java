// Part of the Bluetooth LE peripheral's stand-in: Robolectric's scanner shadow reports nothing to a
// scan with an empty filter list, where Android reports every device. This shadow passes such a
// scan on as one with no filters, as Android does.
package com.ixdatec.standbystatus.stubs;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class ShadowLeScanner extends ShadowBluetoothLeScanner {
  @Implementation
  @Override
  protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
    super.startScan(filters == null || filters.isEmpty() ? null : filters, settings, callback);
  }
}
