// Stand-in for Espressif's provisioning library (no registry here serves it): the constants that
// the module and the stand-in use.
package com.espressif.provisioning;

public class ESPConstants {
    public static final int EVENT_DEVICE_CONNECTED = 1;
    public static final int EVENT_DEVICE_CONNECTION_FAILED = 2;
    public static final int EVENT_DEVICE_DISCONNECTED = 3;

    public enum TransportType { TRANSPORT_BLE, TRANSPORT_SOFTAP }

    public enum SecurityType { SECURITY_0, SECURITY_1, SECURITY_2 }

    public enum ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND }
}
