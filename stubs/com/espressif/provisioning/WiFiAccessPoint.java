// Stand-in for Espressif's provisioning library: a Wi-Fi network that the device sees.
package com.espressif.provisioning;

public class WiFiAccessPoint {
    private final String wifiName;

    public WiFiAccessPoint(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiName() {
        return wifiName;
    }
}
