package com.alriren.provision

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.espressif.provisioning.ESPConstants.SecurityType
import com.espressif.provisioning.ESPProvisionManager
import esp32.Esp32Device
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val SERVICE_UUID = "021a9004-0382-4aea-bff4-6b3f1c5adfb4"
const val ADDRESS = "24:0A:C4:00:00:01"
const val POP = "abcd1234"

/** Records each payload that a callback hands to JS. */
class Recorder(private val print: Boolean = false) : UniJSCallback {
    val payloads = mutableListOf<JSONObject>()
    val last get() = payloads.last()
    val opts get() = payloads.map { it.getString("opt") }

    override fun invoke(data: Any?) = record(data)
    override fun invokeAndKeepAlive(data: Any?) = record(data)

    private fun record(data: Any?) {
        payloads.add(data as JSONObject)
        if (print) println(data.toJSONString())
    }
}

fun json(text: String): JSONObject = JSON.parseObject(text)

/** A module as the host makes it: a fresh app process, with the app's Context handed in. */
fun newModule(): WrsProvisionModule {
    ESPProvisionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return WrsProvisionModule().apply { mUniSDKInstance = UniSDKInstance(RuntimeEnvironment.getApplication()) }
}

fun adapter(): BluetoothAdapter =
    (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

/** Puts an advertisement on the radio: the name, a 128-bit service UUID and one manufacturer entry. */
fun advertise(address: String, name: String, manufacturerData: ByteArray = ByteArray(16), uuid: String = SERVICE_UUID) {
    val device = adapter().getRemoteDevice(address)
    shadowOf(device).setName(name)
    val id = UUID.fromString(uuid)
    val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(id.leastSignificantBits).putLong(id.mostSignificantBits).array()
    val record = byteArrayOf((name.length + 1).toByte(), 0x09, *name.toByteArray(), 17, 0x07, *uuidBytes,
        (manufacturerData.size + 3).toByte(), 0xFF.toByte(), 0xE5.toByte(), 0x02, *manufacturerData)
    shadowOf(adapter().bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0))
}

fun finishScan() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ESPProvisionManager.SCAN_PERIOD_MS))

/** An ESP32 stand-in at ADDRESS, SECURITY_1 with POP, seeing one network and serving bind_info. */
fun esp32(security: SecurityType = SecurityType.SECURITY_1) =
    Esp32Device(SERVICE_UUID, security, POP, "wifiprov", """{"prov":{"ver":"v1.1"}}""", "wifi_scan", "thread_prov")
        .seesNetwork("home", "secret1")
        .canJoinThread("0e08000000000001")
        .servesEndPoint("bind_info") { "bound:${String(it)}".toByteArray() }
        .putInRange(ADDRESS)

/** An ESP32 of that security in range, then a page's steps up to finding it: callback set, device
 *  created for that security, scan run to its end. */
fun foundDevice(module: WrsProvisionModule, events: Recorder, security: SecurityType = SecurityType.SECURITY_1,
                uuid: String = SERVICE_UUID) {
    esp32(security)
    module.onSetCallback(events)
    module.bluetoothEnable()
    module.createESPDevice(json("""{"transportType":"TRANSPORT_BLE","securityType":"${security.name}"}"""))
    advertise(ADDRESS, "PROV_0001", uuid = uuid)
    module.startScan(json("""{"prefix":"PROV_"}"""), Recorder())
    finishScan()
}
