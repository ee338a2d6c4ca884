/*
 * Checks the module's phone-state queries against Robolectric's shadows: the SDK level, the GPS
 * provider state and the Bluetooth adapter, each answered through the callback passed in.
 */
package com.alriren.provision

import android.content.Context
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneStateTest {
    private val module = newModule()
    private val answers = Recorder()

    @Test
    fun getBuildVersionReportsSdkInt() {
        module.getBuildVersion(answers)
        // The test expects 35, so it holds only while Robolectric runs it at that SDK level.
        assertEquals(json("""{"version":35}"""), answers.last)
    }

    @Test
    fun isProviderEnabledFollowsGps() {
        val locationManager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The shadow toggles the GPS provider directly, and the answer follows it on each call.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        module.isProviderEnabled(answers)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        module.isProviderEnabled(answers)
        assertEquals(listOf(json("""{"enabled":true}"""), json("""{"enabled":false}""")), answers.payloads)
    }

    @Test
    fun isBluetoothEnableIsOffByDefault() {
        module.isBluetoothEnable(answers)
        assertEquals(json("""{"enabled":false}"""), answers.last)
    }

    @Test
    fun bluetoothEnableTurnsTheAdapterOn() {
        // Robolectric's adapter starts disabled, and this turns it on at once, so the next query
        // already reports true.
        module.bluetoothEnable()
        module.isBluetoothEnable(answers)
        assertEquals(json("""{"enabled":true}"""), answers.last)
    }
}
