/*
 * Starts a short, non-connectable BLE advertisement that carries the caller's params string packed
 * into a 128-bit service UUID, then reports the result through the options callbacks.
 * bluetoothBroadcasting checks runtime permissions, waits for the adapter to be switched on if
 * needed, and then runs the inner action, which advertises for options.time seconds before
 * stopping. MyAdvertiseCallback and that stop timer share one BooleanRef: a start failure clears
 * it and reports fail, so the timer then skips success. bluetoothBroadcastingByJs adapts the JSON
 * options object to the same path.
 */
package uts.sdk.modules.yiyunBluetoothBroadcasting

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid

import androidx.core.app.ActivityCompat

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.charCodeAt
import io.dcloud.uts.clearInterval
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.dec
import io.dcloud.uts.setInterval
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times

import java.util.UUID

import kotlin.jvm.internal.Ref

val MyAPIErrors: Map<Number, String> = Map<Number, String>(_uA(_uA(9010001,"蓝牙广播失败"), _uA(9010002,"设备不支持蓝牙广播")))
/**
 * Results come only through success or fail, never a return value; the outer catch covers only
 * synchronous work, because the interval callback below runs later.
 */
val bluetoothBroadcasting: (options: MyApiOptions) -> Unit = fun(options: MyApiOptions) {
	try {
		console.log("android")
		val context = UTSAndroid.getAppContext()
		if (context==null) {
			options.fail?.invoke("功能初始化失败")
			return
		}
		// From API 31 BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE are checked and asked for together;
		// older versions need BLUETOOTH, BLUETOOTH_ADMIN and fine location, one at a time. Each check
		// fails at once and returns, so the caller must call again after the user grants it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			//安卓12+
			if (ActivityCompat.checkSelfPermission(
					context,
					Manifest.permission.BLUETOOTH_CONNECT
				) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
					context,
					Manifest.permission.BLUETOOTH_ADVERTISE
				) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
					UTSAndroid.getUniActivity()!!, arrayOf<String>(
						Manifest.permission.BLUETOOTH_CONNECT,
						Manifest.permission.BLUETOOTH_ADVERTISE
					), 1001)
				options.fail?.invoke("请先授权发现附近设备权限");
				return;
			}
		} else {
			//安卓12-
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
					UTSAndroid.getUniActivity()!!, arrayOf<String>(
						Manifest.permission.BLUETOOTH
					), 1001)
				options.fail?.invoke("请先授权蓝牙权限");
				return;
			}
			if (ActivityCompat.checkSelfPermission(
					context,
					Manifest.permission.BLUETOOTH_ADMIN
				) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
					UTSAndroid.getUniActivity()!!, arrayOf<String>(
						Manifest.permission.BLUETOOTH_ADMIN
					), 1001)
				options.fail?.invoke("请先授权蓝牙权限");
				return;
			}
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
					UTSAndroid.getUniActivity()!!, arrayOf<String>(
						Manifest.permission.ACCESS_FINE_LOCATION
					), 1001)
				options.fail?.invoke("请先授权位置权限");
				return;
			}
		}
		val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
		val bluetoothAdapter : BluetoothAdapter = manager.getAdapter()


		// Starts true so the stop timer reports success unless onStartFailure has cleared it
		// before the timer fires.
		val flag = Ref.BooleanRef();
		flag.element = true;
		val action = fun(){
			bluetoothAdapter.setName("dskm")
			//创建一个广告设置器
			val advertiseSettings = AdvertiseSettings.
			Builder().
			setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
			// ADVERTISE_MODE_LOW_POWER 功耗低，广播间隔大，广播信号弱
			// .ADVERTISE_MODE_BALANCED 功耗中等，广播间隔。广播信号中等
			// .ADVERTISE_MODE_LOW_LATENCY 功耗高，广播间隔最小，广播信号强
			.setConnectable(false)
			.setTimeout(0)
			.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
			// ADVERTISE_TX_POWER_HIGH 传输功率高，广播距离远
			//.ADVERTISE_TX_POWER_LOW 传输功率低，广播距离短
			//.ADVERTISE_TX_POWER_MEDIUM 传输功率中等
			//.ADVERTISE_TX_POWER_ULTRA_LOW 传输功率超地，广播距离最短
			//.ADVERTISE_TX_POWER_HIGH 传输功率高，广播距离远
			.build();

			val advertiseCallback = MyAdvertiseCallback(options,flag)
			val advertiser : BluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser()
			console.log(options.params)
			// Each character becomes one byte, and a UUID holds 16 bytes, so at most 16 characters
			// fit.
			if (options.params.length>16) {
				console.log("开门失败 ")
				options.fail?.invoke("开门失败，数据过大")
				return
			}
			// 参数的前16个字符倒序转为16字节的十六进制串，不足处补0xFF
			var hexString =""
			var i:Number = 15
			val len = options.params.length
			while (i >= 0){
				// Walks indexes 15 down to 0, so the text comes out reversed with the padding in
				// front, and only the low byte of each char code is kept; for example, params "AB"
				// gives fourteen ff bytes, then 42 for B and 41 for A.
				var str = (if (i < len) (options.params.charCodeAt(i)?.toInt()?.and(0xFF) ?: 0xFF) else 0xFF).toString(16)
				if (str.length == 1) {
					str = "0"+str
				}
				hexString += str
				i--
			}
			// Splits the 32 hex digits as 8-4-4-4-12; for "AB" this gives
			// ffffffff-ffff-ffff-ffff-ffffffff4241.
			val uuidString = hexString.substring(0,8)+"-"+hexString.substring(8,12)+"-"+hexString.substring(12,16)+"-"+hexString.substring(16,20)+"-"+hexString.substring(20,32)
			
			val uuidPart = ParcelUuid(UUID.fromString(uuidString));
			
			var advertiseData = AdvertiseData.Builder()
				.setIncludeDeviceName(true)
				.setIncludeTxPowerLevel(false)
				.addServiceUuid(uuidPart)
				.build()
			
			//先开启广播
			advertiser.startAdvertising(advertiseSettings,advertiseData,advertiseCallback)
			// The settings use no built-in timeout, so this timer alone ends the advertisement
			// after options.time seconds; success is sent only if the start did not fail.
			setTimeout(fun(){
				advertiser.stopAdvertising(advertiseCallback)
				if (flag.element) {
					options.success?.invoke(_uO("data" to "蓝牙开门成功"))
				}
			},options.time*1000)
		};
		
		if (!bluetoothAdapter.isEnabled()) {
			//没开
			//请求开启蓝牙
			val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
			// Polls once a second: ticksLeft falls to 4, 3, 2 and 1 on the first four ticks, which
			// check the adapter, and reaches 0 on the fifth, which reports fail, so the user has
			// about five seconds.
			var ticksLeft: Number = 5;
			var intervalId: Number = 0;
			intervalId = setInterval(fun(){
				ticksLeft--;
				if (ticksLeft <= 0) {
					clearInterval(intervalId);
					options.fail?.invoke("蓝牙未开")
					return
				}
				//用户开启蓝牙了，执行动作
				if (bluetoothAdapter.isEnabled()) {
					clearInterval(intervalId);
					// This runs after the outer try has returned, so it needs its own catch to
					// turn an exception into fail.
					try {
						action();
					} catch (e:Throwable) {
						console.log(e)
						options.fail?.invoke("蓝牙开门失败")
					}
				}
			},1000)
		} else {
			action()
		}
	} catch (e:Throwable) {
		console.log(e)
		options.fail?.invoke("蓝牙开门失败")
	}
}

/**
 * Wraps the JSON object's UTSCallback fields in typed lambdas so that both entry points share
 * bluetoothBroadcasting.
 */
fun bluetoothBroadcastingByJs(options: MyApiOptionsJSONObject){
	bluetoothBroadcasting(MyApiOptions(options.params,options.time,
		success = fun(o:Any){
			options.success?.invoke(o)
		},
		fail = fun(s:String){
			options.fail?.invoke(s)
		}
	))
}

/**
 * Receives the start result of one advertisement; flag is the same BooleanRef the stop timer
 * reads.
 */
class MyAdvertiseCallback(private val options: MyApiOptions,private val flag:Ref.BooleanRef): AdvertiseCallback() {
	override fun onStartSuccess(settings: AdvertiseSettings) {
		console.log("广播启动成功 ")
		this.flag.element = true
	}
	override fun onStartFailure(errorCode: Int) {
		when (errorCode){
			ADVERTISE_FAILED_DATA_TOO_LARGE -> {
				console.log("数据太大")
			}
			ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> {
				console.log("广告商太多")
			}
			ADVERTISE_FAILED_ALREADY_STARTED -> {
				console.log("广播已启动")
			}
			ADVERTISE_FAILED_INTERNAL_ERROR -> {
				console.log("内部错误")
			}
			ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> {
				console.log("不支持的特性")
			}
		}
		// Every failure code, listed or not, reports fail and clears flag, so the later timer
		// sends no success.
		options.fail?.invoke("蓝牙开门失败")
		flag.element = false
	}
}
