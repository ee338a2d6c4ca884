package com.alriren.provision

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceSessionTest {
    /**
     * newModule clears ESPProvisionManager's singleton, so the device and scan state held there
     * start empty for each test.
     */
    private val module = newModule()
    private val events = Recorder()
    private val answers = Recorder()
    private val connect = json("""{"address":"$ADDRESS","pop":"$POP"}""")

    private fun connected() {
        foundDevice(module, events)
        module.connectBLEDevice(connect)
    }

    @Test
    fun eventsReachTheLatestCallbackUntilDestroy() {
        connected()
        val second = Recorder()
        module.onSetCallback(second)
        module.disconnectDevice()
        module.destroy()
        module.connectBLEDevice(connect)
        module.onSetCallback(second)
        module.disconnectDevice()
        assertEquals(listOf(json("""{"opt":"onEvent","eventType":1}""")), events.payloads)
        assertEquals(listOf(json("""{"opt":"onEvent","eventType":3}"""), json("""{"opt":"onEvent","eventType":3}""")),
            second.payloads)
    }

    @Test
    fun connectBLEDeviceFailsWhenTheServiceUuidIsNotServed() {
        foundDevice(module, events, uuid = "0000ffff-0000-1000-8000-00805f9b34fb")
        module.connectBLEDevice(connect)
        assertEquals(json("""{"opt":"onEvent","eventType":2}"""), events.last)
    }

    @Test
    fun connectBLEDeviceWithAWrongPopConnectsButNoSessionOpens() {
        foundDevice(module, events)
        // Connect ignores the proof of possession, so it still yields eventType 1. refuseSession
        // rejects the proof when provision opens a session, and nothing follows
        // createSessionFailed.
        module.connectBLEDevice(json("""{"address":"$ADDRESS","pop":"wrong"}"""))
        module.provision(json("""{"ssid":"home","password":"secret1"}"""), answers)
        assertEquals(1, events.last.getIntValue("eventType"))
        assertEquals(listOf("createSessionFailed"), answers.opts)
        assertTrue(answers.last.getString("msg").contains("Wrong proof of possession"))
    }

    @Test
    fun connectBLEDeviceReportsAnAddressNoScanFound() {
        module.onSetCallback(events)
        // Without a scan the address is unknown. Unlike the unserved-UUID case, this failure event
        // carries a msg.
        module.connectBLEDevice(json("""{"address":"24:0A:C4:00:00:09"}"""))
        assertEquals(json("""{"opt":"onEvent","eventType":2,"msg":"Device not found in map"}"""), events.last)
    }

    @Test
    fun getEspDeviceDescribesTheConnectedDevice() {
        module.getEspDevice(answers)
        connected()
        module.getEspDevice(answers)
        assertEquals(listOf(json("{}"), json("""{"device":{"deviceCapabilities":["wifi_scan","thread_prov"],
            "versionInfo":"{\"prov\":{\"ver\":\"v1.1\"}}"}}""")), answers.payloads)
    }

    @Test
    fun scanNetworksListsWhatTheDeviceSees() {
        connected()
        module.scanNetworks(answers)
        module.disconnectDevice()
        module.scanNetworks(answers)
        assertEquals(json("""{"opt":"onWifiListReceived","wifiList":[{"name":"home"}]}"""), answers.payloads[0])
        assertEquals("onWiFiScanFailed", answers.last.getString("opt"))
        assertTrue(answers.last.getString("msg").contains("not connected"))
    }

    @Test
    fun sendDataToCustomEndPointReturnsTheReply() {
        connected()
        // No path is given, and the reply can only come from bind_info, the one end point served,
        // so that is the expected default path.
        module.sendDataToCustomEndPoint(json("""{"data":"user-42"}"""), answers)
        module.sendDataToCustomEndPoint(json("""{"path":"nope","data":"x"}"""), answers)
        // Missing data gets the module's own failure message.
        module.sendDataToCustomEndPoint(json("""{"path":"bind_info"}"""), answers)
        assertEquals(json("""{"opt":"onSuccess","returnData":"bound:user-42"}"""), answers.payloads[0])
        assertEquals("onFailure", answers.payloads[1].getString("opt"))
        assertEquals(json("""{"opt":"onFailure","msg":"params data is null"}"""), answers.last)
    }

    @Test
    fun provisionWithWifiEndsInSuccessOrTheDevicesReason() {
        connected()
        module.provision(json("""{"ssid":"home","password":"secret1"}"""), answers)
        // The SSID is seen but the passphrase differs, so joinWifi gives AUTH_FAILED after both
        // config stages were already reported.
        module.provision(json("""{"ssid":"home","password":"wrong"}"""), answers)
        assertEquals(listOf("wifiConfigSent", "wifiConfigApplied", "deviceProvisioningSuccess",
            "wifiConfigSent", "wifiConfigApplied", "provisioningFailedFromDevice"), answers.opts)
        assertEquals("AUTH_FAILED", answers.last.getString("reason"))
    }

    @Test
    fun provisionWithAnActiveDatasetIgnoresWifi() {
        connected()
        module.provision(json("""{"activeDataset":"0e08000000000001"}"""), answers)
        // These Wi-Fi fields alone would succeed, yet joinThread's NETWORK_NOT_FOUND is expected,
        // so a dataset takes precedence over Wi-Fi.
        module.provision(json("""{"activeDataset":"0e08000000000002","ssid":"home","password":"secret1"}"""), answers)
        assertEquals("deviceProvisioningSuccess", answers.payloads[2].getString("opt"))
        assertEquals(json("""{"opt":"provisioningFailedFromDevice","reason":"NETWORK_NOT_FOUND"}"""), answers.last)
    }
}
