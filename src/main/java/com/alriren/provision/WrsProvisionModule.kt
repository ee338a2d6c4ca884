/*
 * Bridges the Espressif provisioning library to a uni-app JavaScript layer. Each library result
 * becomes a JSONObject tagged with an "opt" field and is passed to a JS callback. One lazily
 * created ESPProvisionManager is shared by all methods, and the expected order is:
 * createESPDevice, then startScan to fill bluetoothMap, then connectBLEDevice with a scanned
 * address, then scanNetworks, sendDataToCustomEndPoint or provision against the same espDevice.
 * Connection changes arrive through EventBus and go to the callback stored by onSetCallback, so
 * that method should run before connecting, and destroy undoes the registration. Calls routed
 * through the manager or its espDevice are skipped when either is null.
 */
package com.alriren.provision

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.location.LocationManager
import android.os.Build
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.BleScanListener
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.provisioning.listeners.WiFiScanListener
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WrsProvisionModule : UniModule() {
    /**
     * Long-lived JS callback for connection events, fed both by EventBus and by the lookup failure
     * in connectBLEDevice; each onSetCallback replaces it.
     */
    private var eventCallback : UniJSCallback? = null
    /**
     * Tracks EventBus registration so that repeated onSetCallback calls register this module only
     * once, and destroy unregisters only when registered.
     */
    private var isRegister = false
    /**
     * Cached manager, filled by the first getProvisionManager call that finds a context.
     */
    private var mProvisionManager: ESPProvisionManager? = null
    /**
     * Devices seen during scans, keyed by MAC address; connectBLEDevice can only reach addresses
     * stored here, a repeated find for the same address replaces the entry, and nothing in this
     * class removes entries.
     */
    private val bluetoothMap = mutableMapOf<String, BluetoothData>()
    /**
     * True from startScan until a listener reports completion or failure, or until stopScan runs;
     * stopScan reads it to decide whether to call stopBleScan.
     */
    private var isScanning = false

    @UniJSMethod(uiThread = true)
    fun onSetCallback(callback: UniJSCallback) {
        // EventBus rejects registering the same subscriber twice, hence the flag check before
        // registering.
        if (!isRegister) {
            isRegister = true
            EventBus.getDefault().register(this)
        }

        eventCallback = callback
    }

    /**
     * Runs on the main thread for each DeviceConnectionEvent posted on the default bus while
     * registered, and forwards its eventType, comparable with the companion constants, to
     * eventCallback when one is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeviceConnectionEvent) {
        val data = JSONObject()
        data["opt"] = "onEvent"
        data["eventType"] = event.eventType
        eventCallback?.invokeAndKeepAlive(data)
    }
    /*
    * 获取手机系统版本号
    * */
    @UniJSMethod(uiThread = false)
    fun getBuildVersion(callback: UniJSCallback){
        val data = JSONObject()
        // Sends the API level as an integer, not the release name string.
        data["version"] = Build.VERSION.SDK_INT
        callback.invoke(data)
    }

    @UniJSMethod(uiThread = true)
    fun disconnectDevice() {
        // Closes the link to the current espDevice; nothing happens when no manager or device
        // exists yet.
        getProvisionManager()?.espDevice?.disconnectDevice()
    }

    @UniJSMethod(uiThread = false)
    fun isProviderEnabled(callback: UniJSCallback) {
        // Stays false when the context is missing or the provider query throws.
        var enabled = false
        val context = mUniSDKInstance.context
        if (context != null) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            try {
                // Only the GPS provider is checked, so network-based location alone still reports
                // false.
                enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (e : Exception){
                // GPS provider unavailable: report as disabled
            }
        }
        val data = JSONObject()
        data["enabled"] = enabled
        callback.invoke(data)
    }

    @UniJSMethod(uiThread = false)
    fun isBluetoothEnable(callback: UniJSCallback){
        var enabled = false
        val context = mUniSDKInstance.context
        if (context != null) {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter: BluetoothAdapter? = manager.adapter
            // A phone without a Bluetooth adapter reports false.
            enabled = adapter?.isEnabled ?: false
        }
        val data = JSONObject()
        data["enabled"] = enabled
        callback.invoke(data)
    }

    @UniJSMethod(uiThread = true)
    fun bluetoothEnable(){
        val context = mUniSDKInstance.context
        if (context != null) {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter: BluetoothAdapter? = manager.adapter
            // The result of enable() is not reported back; callers use isBluetoothEnable to read
            // the state afterwards.
            adapter?.enable()
        }
    }

    /**
     * Creates the manager from the instance context on first use; while the context is null it
     * returns null and tries again on the next call.
     */
    private fun getProvisionManager(): ESPProvisionManager? {
        if (mProvisionManager == null) {
            val context = mUniSDKInstance.context
            context?.let {
                mProvisionManager = ESPProvisionManager.getInstance(it)
            }
        }
        return mProvisionManager
    }

    @UniJSMethod(uiThread = true)
    fun createESPDevice(data : JSONObject?) {
        // Missing data or missing keys fall back to BLE transport and security 0.
        val transportType = data?.getString("transportType") ?: "TRANSPORT_BLE"
        val securityType = data?.getString("securityType") ?: "SECURITY_0"
        var transportT:ESPConstants.TransportType = ESPConstants.TransportType.TRANSPORT_BLE
        var securityT:ESPConstants.SecurityType = ESPConstants.SecurityType.SECURITY_0
        // Strings outside the listed names keep the defaults above, so an unknown value such as
        // "TRANSPORT_X" becomes BLE without any error.
        when (transportType) {
            "TRANSPORT_BLE" -> {
                transportT = ESPConstants.TransportType.TRANSPORT_BLE
            }
            "TRANSPORT_SOFTAP" -> {
                transportT = ESPConstants.TransportType.TRANSPORT_SOFTAP
            }
        }
        when (securityType) {
            "SECURITY_0" -> {
                securityT = ESPConstants.SecurityType.SECURITY_0
            }
            "SECURITY_1" -> {
                securityT = ESPConstants.SecurityType.SECURITY_1
            }
            "SECURITY_2" -> {
                securityT = ESPConstants.SecurityType.SECURITY_2
            }
        }

        // Creates the espDevice that every later connect, Wi-Fi scan, custom endpoint and
        // provision call works on.
        getProvisionManager()?.createESPDevice(transportT, securityT)

    }

    @UniJSMethod(uiThread = true)
    fun startScan(data : JSONObject?, callback: UniJSCallback) {
        // Passed to the library search as the device name prefix; an empty string is used when
        // none is given.
        val prefix = data?.getString("prefix") ?: ""
        isScanning = true

        // All listener results go to one kept-alive callback, told apart by opt:
        // onScanStartFailed, onDeviceFound once per peripheral, onScanCompleted, or onFailure.
        getProvisionManager()?.searchBleEspDevices(prefix, object : BleScanListener {
            override fun scanStartFailed() {
                isScanning = false
                val data = JSONObject()
                data["opt"] = "onScanStartFailed"
                callback.invokeAndKeepAlive(data)
            }

            override fun onPeripheralFound(device: BluetoothDevice, scanResult: ScanResult) {
                // The uuid starts as null and is filled in below once the scan record has been
                // read.
                val bluetoothData = BluetoothData(device, null)
                val data = JSONObject()
                data["opt"] = "onDeviceFound"
                // Create JSON version of device
                val deviceJson = JSONObject()
                deviceJson["name"] = device.name
                deviceJson["address"] = device.address
                // security is always the ordinal of SECURITY_1 and transport is always "ble",
                // whatever the advertisement contains.
                deviceJson["security"] = ESPConstants.SecurityType.SECURITY_1.ordinal
                deviceJson["transport"] = "ble"
                deviceJson["capabilities"] = JSONArray()
                // Create JSON version of scanResult
                val scanResultJson = JSONObject()
                var serviceUUID : String = ""
                var productId : String = ""
                var deviceId : String = ""
                val scanRecord = scanResult.scanRecord
                if (scanRecord != null) {
                    scanResultJson["name"] = scanRecord.deviceName
                    val serviceUuids = scanRecord.serviceUuids
                    // Only the first advertised service UUID is kept; an advertisement with none
                    // yields an empty string.
                    serviceUUID = if (!serviceUuids.isNullOrEmpty()) serviceUuids[0].toString() else ""

                    // Manufacturer entries are tried in order, and the first one holding at least
                    // 16 bytes supplies both IDs; if none qualifies, productId and deviceId stay
                    // empty strings.
                    scanRecord.manufacturerSpecificData?.let { manufacturerData ->
                        for (i in 0 until manufacturerData.size()) {
                            // 获取原始字节数据
                            val rawData = manufacturerData.valueAt(i)

                            if (rawData != null && rawData.size >= 16) { // 确保有至少 16 字节
                                // 解析最后16字节的数据
                                val buffer = ByteBuffer.wrap(rawData, rawData.size - 16, 16).order(ByteOrder.LITTLE_ENDIAN) // 限制到最后 16 字节并设置字节顺序为小端序
                                // wrap sets the position to the offset, so the two reads take
                                // bytes size-16 to size-9 as productId and size-8 to size-1 as
                                // deviceId; for a 20-byte entry that is bytes 4–11 and 12–19.
                                val productIdValue = buffer.long
                                val deviceIdValue = buffer.long

                                // The unsigned conversion keeps values above Long.MAX_VALUE
                                // positive: a raw value of -1 (all eight bytes 0xFF) becomes
                                // 18446744073709551615.
                                productId = productIdValue.toULong().toString()
                                deviceId = deviceIdValue.toULong().toString()
                                break
                            }
                        }
                    }
                }
                // An empty UUID is stored as null, so connectBLEDevice passes null rather than an
                // empty string.
                bluetoothData.uuid = serviceUUID.ifEmpty { null }
                // Stored before the JS side hears of the device, so an address from an
                // onDeviceFound result can be used with connectBLEDevice at once.
                bluetoothMap[device.address] = bluetoothData // Put in HashMap
                deviceJson["serviceUuid"] = serviceUUID
                deviceJson["productId"] = productId
                deviceJson["deviceId"] = deviceId
                scanResultJson["serviceUuid"] = serviceUUID
                // Add JSON objects to data
                data["device"] = deviceJson
                data["scanResult"] = scanResultJson
                callback.invokeAndKeepAlive(data)
            }

            override fun scanCompleted() {
                // Clearing the flag here keeps a later stopScan from calling stopBleScan on a scan
                // that has already ended.
                isScanning = false
                val data = JSONObject()
                data["opt"] = "onScanCompleted"
                callback.invokeAndKeepAlive(data)
            }

            override fun onFailure(ex: Exception) {
                isScanning = false
                val data = JSONObject()
                data["opt"] = "onFailure"
                callback.invokeAndKeepAlive(data)
            }
        })
    }


    @UniJSMethod(uiThread = true)
    fun stopScan() {
        if (isScanning) {
            isScanning = false
            getProvisionManager()?.stopBleScan()
        }
    }

    @UniJSMethod(uiThread = true)
    fun connectBLEDevice(data : JSONObject?){
        // A missing address becomes an empty string, which matches no scanned address and so ends
        // in the failure branch.
        val address = data?.getString("address") ?: ""

        val bluetoothData = bluetoothMap[address]
        if (bluetoothData != null && bluetoothData.bluetoothDevice != null) {
            val pop = data?.getString("pop")
            // Proof of possession and user name are set on the device only when given and
            // non-empty, and both are applied before the connect call.
            if (!pop.isNullOrEmpty()) {
                getProvisionManager()?.espDevice?.setProofOfPossession(pop)
            }
            val userName = data?.getString("userName")
            if (!userName.isNullOrEmpty()){
                getProvisionManager()?.espDevice?.setUserName(userName)
            }
            // The outcome of the connection arrives later as a DeviceConnectionEvent through
            // onEvent, not as a return value.
            getProvisionManager()?.espDevice?.connectBLEDevice(bluetoothData.bluetoothDevice,bluetoothData.uuid)
        } else {
            // Failure is reported in the same shape as onEvent output, plus a msg field, so JS can
            // handle both in one place; nothing is sent if onSetCallback was never called.
            val data = JSONObject()
            data["opt"] = "onEvent"
            data["eventType"] = EVENT_DEVICE_CONNECTION_FAILED
            data["msg"] = "Device not found in map"
            eventCallback?.invokeAndKeepAlive(data)
        }

    }

    @UniJSMethod(uiThread = true)
    fun scanNetworks(callback: UniJSCallback){
        // A one-shot invoke is used here, since the listener reports either the list or a failure.
        getProvisionManager()?.espDevice?.scanNetworks(object : WiFiScanListener {
            override fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>?) {
                val data = JSONObject()
                data["opt"] = "onWifiListReceived"
                // Create JSON version of wifiList
                val wifiListJson = JSONArray()
                // Only SSIDs are passed on; a null list gives an empty array.
                wifiList?.let {
                    for (wifi in wifiList) {
                        val wifiJson = JSONObject()
                        wifiJson["name"] = wifi.wifiName
                        // Add wifiJson to wifiListJson
                        wifiListJson.add(wifiJson)
                    }
                }

                // Add wifiListJson to data
                data["wifiList"] = wifiListJson
                callback.invoke(data)
            }

            override fun onWiFiScanFailed(e: Exception) {
                val data = JSONObject()
                data["opt"] = "onWiFiScanFailed"
                data["msg"] = e.toString()
                callback.invoke(data)
            }

        })
    }

    @UniJSMethod(uiThread = true)
    fun getEspDevice(callback: UniJSCallback) {
        val data = JSONObject()
        // Without an espDevice the callback still fires, with an empty object and no device key.
        getProvisionManager()?.espDevice?.let {
            // Create espDeviceJson object
            val espDeviceJson = JSONObject()

            // Handle deviceCapabilities if not null
            val deviceCapabilities = it.deviceCapabilities
            // The deviceCapabilities key is left out when the device reports none.
            if (deviceCapabilities != null) {
                val capabilitiesJson = JSONArray()
                for (capability in deviceCapabilities) {
                    capabilitiesJson.add(capability)
                }
                espDeviceJson["deviceCapabilities"] = capabilitiesJson
            }

            // Set versionInfo
            espDeviceJson["versionInfo"] = it.versionInfo

            // Add espDeviceJson to the data
            data["device"] = espDeviceJson
        }
        // Invoke the callback with the created data
        callback.invoke(data)


    }

    @UniJSMethod(uiThread = true)
    fun sendDataToCustomEndPoint(params: JSONObject?, callback: UniJSCallback) {
        // The path defaults to bind_info; data is required, is sent as UTF-8 bytes, and the reply
        // is decoded the same way.
        val path = params?.getString("path") ?: "bind_info"
        val data = params?.getString("data")
        if (data != null) {
            // 将字符串转换为字节数组
            val byteArray = data.toByteArray(Charsets.UTF_8)
            // If there is no manager or espDevice, no callback fires at all.
            getProvisionManager()?.espDevice?.sendDataToCustomEndPoint(
                path,
                byteArray,
                object : ResponseListener {
                    // A null reply gives onSuccess without a returnData key.
                    override fun onSuccess(returnData: ByteArray?) {
                        val data = JSONObject()
                        data["opt"] = "onSuccess"
                        // Convert returnData to string and add it to data JSONObject
                        returnData?.let {
                            // Convert ByteArray to String using UTF-8 character set
                            data["returnData"] = String(it, Charsets.UTF_8)
                        }
                        callback.invoke(data)
                    }
                    override fun onFailure(e: Exception) {
                        val data = JSONObject()
                        data["opt"] = "onFailure"
                        data["msg"] = e.toString()
                        callback.invoke(data)
                    }

                }
            )
        } else {
            // Missing data fails at once, without contacting the device.
            val data = JSONObject()
            data["opt"] = "onFailure"
            data["msg"] = "params data is null"
            callback.invoke(data)
        }
    }

    @UniJSMethod(uiThread = true)
    fun provision(params: JSONObject?, callback: UniJSCallback) {
        // activeDataset is checked first and wins over ssid and password; when neither it nor both
        // of those are present, no listener is set up and the callback is never invoked.
        val activeDataset = params?.getString("activeDataset")
        val ssid = params?.getString("ssid")
        val password = params?.getString("password")

        if (activeDataset != null) {
            // Both branches install listeners that report the same way: each stage goes to the
            // kept-alive callback with its own opt, exception failures add msg from the exception
            // text, and a device-side failure adds a reason.
            getProvisionManager()?.espDevice?.provision(activeDataset, object : ProvisionListener {
                override fun createSessionFailed(e: Exception) {
                    val data = JSONObject()
                    data["opt"] = "createSessionFailed"
                    data["msg"] = e.toString()
                    callback.invokeAndKeepAlive(data)

                }
                override fun wifiConfigSent() {
                    val data = JSONObject()
                    data["opt"] = "wifiConfigSent"
                    callback.invokeAndKeepAlive(data)
                }
                override fun wifiConfigFailed(e: Exception) {
                    val data = JSONObject()
                    data["opt"] = "wifiConfigFailed"
                    data["msg"] = e.toString()
                    callback.invokeAndKeepAlive(data)

                }
                override fun wifiConfigApplied() {
                    val data = JSONObject()
                    data["opt"] = "wifiConfigApplied"
                    callback.invokeAndKeepAlive(data)

                }
                override fun wifiConfigApplyFailed(e: Exception) {
                    val data = JSONObject()
                    data["opt"] = "wifiConfigApplyFailed"
                    data["msg"] = e.toString()
                    callback.invokeAndKeepAlive(data)

                }
                override fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason) {
                    val data = JSONObject()
                    data["opt"] = "provisioningFailedFromDevice"
                    // The enum constant name is sent, not its ordinal.
                    data["reason"] = failureReason.name

                    callback.invokeAndKeepAlive(data)

                }
                override fun deviceProvisioningSuccess() {
                    val data = JSONObject()
                    data["opt"] = "deviceProvisioningSuccess"
                    callback.invokeAndKeepAlive(data)
                }
                override fun onProvisioningFailed(e: Exception) {
                    val data = JSONObject()
                    data["opt"] = "onProvisioningFailed"
                    data["msg"] = e.toString()
                    callback.invokeAndKeepAlive(data)
                }
            })
        } else if (ssid != null && password != null) {
            // Reporting is the same as in the dataset branch; only the provision overload differs.
            getProvisionManager()?.espDevice?.provision(ssid, password, object : ProvisionListener {
                override fun createSessionFailed(e: Exception) {
                    val data = JSONObject()
                    data["opt"] = "createSessionFailed"
                    data["msg"] = e.toString()
                    callback.invokeAndKeepAlive(data)

                }
                override fun wifiConfigSent() {
                    val data = JSONObject()
                    data["opt"] = "wifiConfigSent"
                    callback.invokeAndKeepAlive(data)
                }
                override fun wifiConfigFailed(e: Exception) {
                    val data = JSONObject()
                    data["opt"] = "wifiConfigFailed"
                    data["msg"] = e.toString()
                    callback.invokeAndKeepAlive(data)

                }
                override fun wifiConfigApplied() {
                    val data = JSONObject()
                    data["opt"] = "wifiConfigApplied"
                    callback.invokeAndKeepAlive(data)

                }
                override fun wifiConfigApplyFailed(e: Exception) {
                    val data = JSONObject()
                    data["opt"] = "wifiConfigApplyFailed"
                    data["msg"] = e.toString()
                    callback.invokeAndKeepAlive(data)

                }
                override fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason) {
                    val data = JSONObject()
                    data["opt"] = "provisioningFailedFromDevice"
                    data["reason"] = failureReason.name

                    callback.invokeAndKeepAlive(data)

                }
                override fun deviceProvisioningSuccess() {
                    val data = JSONObject()
                    data["opt"] = "deviceProvisioningSuccess"
                    callback.invokeAndKeepAlive(data)
                }
                override fun onProvisioningFailed(e: Exception) {
                    val data = JSONObject()
                    data["opt"] = "onProvisioningFailed"
                    data["msg"] = e.toString()
                    callback.invokeAndKeepAlive(data)
                }
            })
        }
    }

    @UniJSMethod(uiThread = true)
    fun destroy() {
        // Unregisters only when registered and resets the flag, so a later onSetCallback registers
        // again; eventCallback itself is kept.
        if (isRegister) {
            EventBus.getDefault().unregister(this)
            isRegister = false
        }
    }


    /**
     * Re-exports the library's event type values so they match what onEvent forwards and what the
     * lookup failure in connectBLEDevice sends.
     */
    companion object {
        const val EVENT_DEVICE_CONNECTED = ESPConstants.EVENT_DEVICE_CONNECTED
        const val EVENT_DEVICE_CONNECTION_FAILED = ESPConstants.EVENT_DEVICE_CONNECTION_FAILED
        const val EVENT_DEVICE_DISCONNECTED = ESPConstants.EVENT_DEVICE_DISCONNECTED
    }

    /**
     * Pairs a scanned device with its first advertised service UUID, or null, for use by
     * connectBLEDevice.
     */
    class BluetoothData(var bluetoothDevice: BluetoothDevice?, var uuid: String?)
}
