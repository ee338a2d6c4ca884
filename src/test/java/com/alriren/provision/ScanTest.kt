/*
 * Checks device creation and the BLE scan: how createESPDevice's defaults shape the later session,
 * which advertisements startScan reports, how ids are read from manufacturer data, and that
 * stopScan suppresses completion. Scan results reach the callback without idling the looper, while
 * onScanCompleted waits for finishScan to pass SCAN_PERIOD_MS.
 */
package com.alriren.provision

import com.espressif.provisioning.ESPConstants.SecurityType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val module = newModule()
    private val events = Recorder()
    private val answers = Recorder()

    @Test
    fun createESPDeviceTakesTransportAndSecurityWithDefaults() {
        foundDevice(module, events, SecurityType.SECURITY_2)
        module.connectBLEDevice(json("""{"address":"$ADDRESS","pop":"$POP","userName":"wifiprov"}"""))
        module.scanNetworks(answers)
        // An empty object gives defaults. The second connect still posts eventType 1, so the
        // transport defaults to BLE. The scan's refusal says not SECURITY_0, so the security
        // defaults to SECURITY_0.
        module.createESPDevice(json("{}"))
        module.connectBLEDevice(json("""{"address":"$ADDRESS"}"""))
        module.scanNetworks(answers)
        assertEquals(listOf(1, 1), events.payloads.map { it.getIntValue("eventType") })
        assertEquals(listOf("onWifiListReceived", "onWiFiScanFailed"), answers.opts)
        assertTrue(answers.last.getString("msg"), answers.last.getString("msg").contains("not SECURITY_0"))
    }

    @Test
    fun startScanReportsMatchingDevicesThenCompletes() {
        module.bluetoothEnable()
        // Two little-endian longs, 1 then 2, are expected back as productId "1" and deviceId "2".
        val ids = byteArrayOf(1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0)
        advertise(ADDRESS, "PROV_0001", ids)
        // This name lacks the prefix, so the scan callback drops it.
        advertise("24:0A:C4:00:00:02", "OTHER_0002")
        module.startScan(json("""{"prefix":"PROV_"}"""), answers)
        finishScan()
        assertEquals(listOf("onDeviceFound", "onScanCompleted"), answers.opts)
        assertEquals(json("""{"opt":"onDeviceFound",
            "device":{"name":"PROV_0001","address":"$ADDRESS","security":1,"transport":"ble","capabilities":[],
                "serviceUuid":"$SERVICE_UUID","productId":"1","deviceId":"2"},
            "scanResult":{"name":"PROV_0001","serviceUuid":"$SERVICE_UUID"}}"""), answers.payloads[0])
    }

    @Test
    fun startScanFailsToStartWhenBluetoothIsOff() {
        module.startScan(json("""{"prefix":"PROV_"}"""), answers)
        assertEquals(listOf("onScanStartFailed"), answers.opts)
    }

    @Test
    fun idsAreTheLastSixteenBytesOfTheFirstLongEntryAsUnsigned() {
        module.bluetoothEnable()
        // Eighteen bytes: the two leading 9s are skipped, which leaves 3 and 4 as the ids.
        advertise("24:0A:C4:00:00:03", "PROV_LEAD", byteArrayOf(9, 9, 3, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0))
        // With all bits set, each id reads as 2^64 - 1 unsigned, not -1.
        advertise("24:0A:C4:00:00:04", "PROV_HIGH", ByteArray(16) { -1 })
        // One byte short of sixteen, so both ids are empty strings.
        advertise("24:0A:C4:00:00:05", "PROV_SHORT", ByteArray(15) { 7 })
        // There is no finishScan here, so only onDeviceFound payloads are recorded. A completion
        // payload has no device, and the map below would fail on it.
        module.startScan(json("""{"prefix":"PROV_"}"""), answers)
        val ids = answers.payloads.associate {
            val device = it.getJSONObject("device")
            device.getString("name") to listOf(device.getString("productId"), device.getString("deviceId"))
        }
        assertEquals(mapOf("PROV_LEAD" to listOf("3", "4"),
            "PROV_HIGH" to listOf("18446744073709551615", "18446744073709551615"),
            "PROV_SHORT" to listOf("", "")), ids)
    }

    @Test
    fun stopScanEndsARunningScanWithoutCompletion() {
        module.stopScan()
        module.bluetoothEnable()
        module.startScan(json("""{"prefix":"PROV_"}"""), answers)
        module.stopScan()
        // stopScan removed the pending completion, so idling past the period reports nothing.
        finishScan()
        assertTrue(shadowOf(adapter().bluetoothLeScanner).activeScans.isEmpty())
        assertEquals(listOf<String>(), answers.opts)
    }
}
