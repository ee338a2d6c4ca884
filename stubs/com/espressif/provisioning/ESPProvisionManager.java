// Stand-in for Espressif's provisioning library (no registry here serves it): creates the device
// to provision and finds devices with a real BLE scan through the Android adapter.
package com.espressif.provisioning;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.espressif.provisioning.listeners.BleScanListener;

@SuppressLint("MissingPermission")
public class ESPProvisionManager {
    /** How long a BLE scan runs before it completes. */
    public static final long SCAN_PERIOD_MS = 5000;

    private static ESPProvisionManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ESPDevice espDevice;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private Runnable scanEnd;

    private ESPProvisionManager(Context context) {
        this.context = context;
    }

    public static synchronized ESPProvisionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ESPProvisionManager(context.getApplicationContext());
        }
        return instance;
    }

    public ESPDevice createESPDevice(ESPConstants.TransportType transportType,
                                     ESPConstants.SecurityType securityType) {
        espDevice = new ESPDevice(transportType, securityType);
        return espDevice;
    }

    public ESPDevice getEspDevice() {
        return espDevice;
    }

    /** Reports each device whose advertised name starts with prefix, until the scan period ends. */
    public void searchBleEspDevices(String prefix, BleScanListener listener) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.scanStartFailed();
            return;
        }
        stopBleScan();
        scanner = adapter.getBluetoothLeScanner();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                String name = record == null ? null : record.getDeviceName();
                if (name != null && name.startsWith(prefix)) {
                    listener.onPeripheralFound(result.getDevice(), result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                stopBleScan();
                listener.onFailure(new RuntimeException("BLE scan failed with error " + errorCode));
            }
        };
        scanEnd = () -> {
            stopBleScan();
            listener.scanCompleted();
        };
        handler.postDelayed(scanEnd, SCAN_PERIOD_MS);
        scanner.startScan(scanCallback);
    }

    /** Stops a running scan; its listener hears no scanCompleted. */
    public void stopBleScan() {
        if (scanCallback != null) {
            handler.removeCallbacks(scanEnd);
            scanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }
}
