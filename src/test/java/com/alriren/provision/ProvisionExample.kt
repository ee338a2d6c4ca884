package com.alriren.provision

import io.dcloud.feature.uniapp.UniSDKInstance
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does the uni-app host's part for one provisioning page and prints every payload
 * that a callback receives. Run it with `mvn -q test -Dtest=ProvisionExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ProvisionExample {
    @Test
    fun provisionOneDevice() {
        // The radio: an ESP32 in provisioning mode, and a device without the prefix.
        esp32()
        advertise(ADDRESS, "PROV_0001", byteArrayOf(1, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0))
        advertise("24:0A:C4:00:00:02", "OTHER_0002")

        // The host creates the module and hands it the page's instance, which holds the app's Context.
        val module = WrsProvisionModule()
        module.mUniSDKInstance = UniSDKInstance(RuntimeEnvironment.getApplication())
        val page = Recorder(print = true)
        module.onSetCallback(page)
        module.getBuildVersion(page)
        module.isBluetoothEnable(page)
        module.bluetoothEnable()
        module.isBluetoothEnable(page)
        module.isProviderEnabled(page)

        module.createESPDevice(json("""{"transportType":"TRANSPORT_BLE","securityType":"SECURITY_1"}"""))
        module.startScan(json("""{"prefix":"PROV_"}"""), page)
        finishScan()

        module.connectBLEDevice(json("""{"address":"$ADDRESS","pop":"$POP"}"""))
        module.getEspDevice(page)
        module.scanNetworks(page)
        module.sendDataToCustomEndPoint(json("""{"path":"bind_info","data":"user-42"}"""), page)
        module.provision(json("""{"ssid":"home","password":"secret1"}"""), page)

        module.disconnectDevice()
        module.destroy()
    }
}
