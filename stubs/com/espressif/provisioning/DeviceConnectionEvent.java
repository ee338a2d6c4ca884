// Stand-in for Espressif's provisioning library: the connection event posted on EventBus.
package com.espressif.provisioning;

public class DeviceConnectionEvent {
    private final int eventType;

    public DeviceConnectionEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
