// Stand-in for Espressif's provisioning library (no registry here serves it): the device being
// provisioned. It talks only to the ESP32 stand-in in range at the address it connects to.
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;
import esp32.Esp32Device;
import java.util.ArrayList;
import org.greenrobot.eventbus.EventBus;

public class ESPDevice {
    private final ESPConstants.TransportType transportType;
    private final ESPConstants.SecurityType securityType;
    private String proofOfPossession;
    private String userName;
    private Esp32Device peer;
    private String versionInfo;
    private ArrayList<String> deviceCapabilities;

    ESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
        this.transportType = transportType;
        this.securityType = securityType;
    }

    public void setProofOfPossession(String proofOfPossession) {
        this.proofOfPossession = proofOfPossession;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public ArrayList<String> getDeviceCapabilities() {
        return deviceCapabilities;
    }

    public void connectBLEDevice(BluetoothDevice device, String primaryServiceUuid) {
        Esp32Device found = transportType == ESPConstants.TransportType.TRANSPORT_BLE
                ? Esp32Device.inRange(device.getAddress()) : null;
        if (found != null && found.serviceUuid.equalsIgnoreCase(primaryServiceUuid)) {
            peer = found;
            versionInfo = found.versionInfo;
            deviceCapabilities = new ArrayList<>(found.capabilities);
            EventBus.getDefault().post(new DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_CONNECTED));
        } else {
            EventBus.getDefault().post(new DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_CONNECTION_FAILED));
        }
    }

    public void disconnectDevice() {
        if (peer != null) {
            peer = null;
            EventBus.getDefault().post(new DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_DISCONNECTED));
        }
    }

    /** Opens a session with the connected device: null when it is open, else why not. */
    private Exception openSession() {
        if (peer == null) {
            return new IllegalStateException("Device is not connected");
        }
        String refusal = peer.refuseSession(securityType, proofOfPossession, userName);
        return refusal == null ? null : new SecurityException(refusal);
    }

    public void scanNetworks(WiFiScanListener listener) {
        Exception failure = openSession();
        if (failure != null) {
            listener.onWiFiScanFailed(failure);
            return;
        }
        ArrayList<WiFiAccessPoint> networks = new ArrayList<>();
        for (String ssid : peer.scanNetworks()) {
            networks.add(new WiFiAccessPoint(ssid));
        }
        listener.onWifiListReceived(networks);
    }

    public void sendDataToCustomEndPoint(String path, byte[] data, ResponseListener listener) {
        Exception failure = openSession();
        if (failure == null) {
            byte[] reply = peer.callEndPoint(path, data);
            if (reply != null) {
                listener.onSuccess(reply);
                return;
            }
            failure = new IllegalArgumentException("Device serves no end point " + path);
        }
        listener.onFailure(failure);
    }

    public void provision(String ssid, String passphrase, ProvisionListener listener) {
        if (sendConfig(listener)) {
            report(peer.joinWifi(ssid, passphrase), listener);
        }
    }

    public void provision(String activeDataset, ProvisionListener listener) {
        if (sendConfig(listener)) {
            report(peer.joinThread(activeDataset), listener);
        }
    }

    private boolean sendConfig(ProvisionListener listener) {
        Exception failure = openSession();
        if (failure != null) {
            listener.createSessionFailed(failure);
            return false;
        }
        // Reports both stages back to back without sending anything. Nothing here calls
        // wifiConfigFailed, wifiConfigApplyFailed or onProvisioningFailed, which the library uses
        // when those steps fail.
        listener.wifiConfigSent();
        listener.wifiConfigApplied();
        return true;
    }

    private static void report(ESPConstants.ProvisionFailureReason reason, ProvisionListener listener) {
        if (reason == null) {
            listener.deviceProvisioningSuccess();
        } else {
            listener.provisioningFailedFromDevice(reason);
        }
    }
}
