/*
 * Runs the module once as a host app would, inside Robolectric, with params and time read from
 * system properties, and prints what the callbacks receive. It sets the activity, grants both
 * permissions and enables the adapter before calling the JS entry point. It then advances the main
 * looper by time seconds so the module's timer can finish and stop advertising.
 */
package uts.sdk.modules.yiyunBluetoothBroadcasting

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import java.time.Duration

// Plays the host app: mvn -q test -Dtest=Example -Dparams=AB -Dtime=3
@RunWith(RobolectricTestRunner::class)
class Example {
	@Test
	fun run() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = activity
		// The user grants the permissions and switches Bluetooth on.
		shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
		val adapter = BluetoothAdapter.getDefaultAdapter()
		adapter.enable()
		// Time is in seconds and is parsed as Int, so a non-integer property throws before the
		// module is called.
		val time = System.getProperty("time", "3").toInt()
		val options = MyApiOptionsJSONObject()
		options.params = System.getProperty("params", "AB")
		options.time = time
		options.success = object : UTSCallback() {
			override fun invoke(arg: Any?) = println("success $arg")
		}
		options.fail = object : UTSCallback() {
			override fun invoke(arg: Any?) = println("fail $arg")
		}
		bluetoothBroadcastingByJs(options)
		val advertiser = Shadow.extract<ShadowBluetoothLeAdvertiser>(adapter.bluetoothLeAdvertiser)
		// Safe call, because nothing was advertised if the module failed.
		println("name ${adapter.name}, service UUID ${advertiser.lastAdvertisingData?.serviceUuids}")
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(time.toLong()))
		// Zero outstanding requests means the timer has stopped advertising.
		println("advertising stopped: ${advertiser.advertisementRequestCount == 0}")
	}
}
