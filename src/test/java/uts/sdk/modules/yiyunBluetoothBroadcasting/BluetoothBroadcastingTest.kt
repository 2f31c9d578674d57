/*
 * Drives the module's two entry points under Robolectric, with a simulated Bluetooth adapter,
 * permissions and main looper, and checks what reaches the success and fail callbacks. Each test
 * grants permissions and enables the adapter as its case needs, then calls the module. It then
 * advances the main looper's clock with idle so the module's timers fire in order. The shadow
 * advertiser shows what was advertised and whether advertising stopped. JUnit makes a fresh
 * instance for each test, so the successes and fails lists start empty every time.
 */
package uts.sdk.modules.yiyunBluetoothBroadcasting

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.content.Context
import android.os.Looper
import android.os.ParcelUuid
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BluetoothBroadcastingTest {
	private lateinit var activity: Activity
	private val adapter get() = BluetoothAdapter.getDefaultAdapter()
	private val successes = ArrayList<Any>()
	private val fails = ArrayList<String>()
	/**
	 * The value that success is expected to receive once advertising has run its full time.
	 */
	private val opened = listOf(mapOf("data" to "蓝牙开门成功"))

	@Before
	fun setUp() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = activity
	}

	/**
	 * Grants both Bluetooth permissions by default; passing a subset simulates an app that was
	 * only partly granted.
	 */
	private fun grant(vararg permissions: String = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)) =
		shadowOf(activity.application).grantPermissions(*permissions)

	/**
	 * Calls the Kotlin entry point with callbacks that append to successes and fails; time
	 * defaults to 1, which the tests show as one second of advertising.
	 */
	private fun broadcast(params: String, time: Number = 1) =
		bluetoothBroadcasting(MyApiOptions(params, time, success = { successes.add(it) }, fail = { fails.add(it) }))

	private fun advertiser() = Shadow.extract<ShadowBluetoothLeAdvertiser>(adapter.bluetoothLeAdvertiser)

	/**
	 * Advances the main looper's clock by ms, running every timer that falls due in that span.
	 */
	private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	@Test
	fun advertisesTheParamsForTheGivenTime() {
		grant()
		adapter.enable()
		broadcast("AB", 2)
		val data = advertiser().lastAdvertisingData
		// Worked example: "AB" gives low bytes 0x41 and 0x42, placed from the end with the last
		// char first, so the UUID ends 4241 and the rest is filled with ff.
		assertEquals(listOf(ParcelUuid.fromString("ffffffff-ffff-ffff-ffff-ffffffff4241")), data.serviceUuids)
		assertTrue(data.includeDeviceName)
		assertEquals("dskm", adapter.name)
		assertEquals(1, advertiser().advertisementRequestCount)
		// With time 2, success must not arrive at 1999 ms but exactly at 2000, when advertising
		// also stops.
		idle(1999)
		assertEquals(listOf<Any>(), successes)
		idle(1)
		assertEquals(opened, successes)
		assertEquals(0, advertiser().advertisementRequestCount)
		assertEquals(listOf<String>(), fails)
	}

	@Test
	fun jsCallbacksReceiveWhatTheCallReports() {
		grant()
		adapter.enable()
		val received = ArrayList<String>()
		// The JS entry takes an options object and reports through UTSCallback; success gets the
		// map, whose toString gives the {data=...} form asserted below.
		fun js() = bluetoothBroadcastingByJs(MyApiOptionsJSONObject().apply {
			params = "AB"
			time = 1
			success = object : UTSCallback() {
				override fun invoke(arg: Any?) { received.add("success $arg") }
			}
			fail = object : UTSCallback() {
				override fun invoke(arg: Any?) { received.add("fail $arg") }
			}
		})
		js()
		idle(1000)
		// With no activity, the second call fails at once with the init-failure message.
		UTSAndroid.activity = null
		js()
		assertEquals(listOf("success {data=蓝牙开门成功}", "fail 功能初始化失败"), received)
	}

	@Test
	fun failsWithoutContextOrPermission() {
		UTSAndroid.activity = null
		broadcast("AB")
		UTSAndroid.activity = activity
		adapter.enable()
		grant(Manifest.permission.BLUETOOTH_CONNECT)
		broadcast("AB")
		// The first call fails for the missing context; the second lacks BLUETOOTH_ADVERTISE, so
		// it fails with the permission message and requests both permissions with code 1001.
		assertEquals(listOf("功能初始化失败", "请先授权发现附近设备权限"), fails)
		val request = shadowOf(activity).lastRequestedPermission
		assertEquals(1001, request.requestCode)
		assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE), request.requestedPermissions)
		assertNull(advertiser().lastAdvertisingData)
	}

	@Test
	fun asksToSwitchBluetoothOnThenWaitsFiveTicks() {
		grant()
		broadcast("AB")
		// With the adapter off, the module asks the user to enable Bluetooth and then keeps
		// checking; nothing fails until 5000 ms.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity.application).nextStartedActivity.action)
		idle(4000)
		assertEquals(listOf<String>(), fails)
		idle(1000)
		assertEquals(listOf("蓝牙未开"), fails)
		broadcast("AB")
		idle(2000)
		// Enabling the adapter mid-wait lets the next tick start advertising, and success follows
		// one second later with no new failure.
		adapter.enable()
		idle(1000)
		assertNotNull(advertiser().lastAdvertisingData)
		idle(1000)
		assertEquals(opened, successes)
		assertEquals(listOf("蓝牙未开"), fails)
		// Switched on, but with no advertiser to be had: the throw in the timer reaches fail.
		adapter.disable()
		broadcast("AB")
		Settings.Global.putInt(activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
		adapter.enable()
		idle(1000)
		assertEquals(listOf("蓝牙未开", "蓝牙开门失败"), fails)
	}

	@Test
	fun paramsOverSixteenCharsFailAndSixteenSendTheirLowBytes() {
		grant()
		adapter.enable()
		// Seventeen characters exceed the sixteen bytes a UUID holds, so this call fails at once
		// without advertising.
		broadcast("ABCDEFGHIJKLMNO蓝Q")
		assertNull(advertiser().lastAdvertisingData)
		broadcast("ABCDEFGHIJKLMNO蓝")
		idle(1000)
		assertEquals(listOf("开门失败，数据过大"), fails)
		assertEquals(opened, successes)
		// Only the low byte of each char is sent: the last char gives dd at the front, and A gives
		// 41 at the end.
		assertEquals(listOf(ParcelUuid.fromString("dd4f4e4d-4c4b-4a49-4847-464544434241")), advertiser().lastAdvertisingData.serviceUuids)
	}

	@Test
	fun startFailureOrThrowFailsWithoutSuccess() {
		grant()
		adapter.enable()
		broadcast("AB")
		// Runs queued main-looper work so the advertiser's callback map holds exactly one
		// callback.
		shadowOf(Looper.getMainLooper()).idle()
		val started = ReflectionHelpers.getField<kotlin.collections.Map<AdvertiseCallback, Any>>(adapter.bluetoothLeAdvertiser, "mLegacyAdvertisers")
		// Reporting a start failure through that callback must reach fail, and idling afterward
		// must bring no success.
		started.keys.single().onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
		idle(1000)
		// Without the Bluetooth system service the call throws, and the test expects this to
		// surface as the same failure message.
		Shadow.extract<ShadowContextImpl>(activity.application.baseContext).removeSystemService(Context.BLUETOOTH_SERVICE)
		broadcast("AB")
		assertEquals(listOf<Any>(), successes)
		assertEquals(listOf("蓝牙开门失败", "蓝牙开门失败"), fails)
	}
}
