/*
 * JSON-backed form of the same options, with UTSCallback handlers that bluetoothBroadcastingByJs
 * converts.
 */
package uts.sdk.modules.yiyunBluetoothBroadcasting

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// json格式的参数
open class MyApiOptionsJSONObject : UTSJSONObject() {
	lateinit var params: String;
	lateinit var time: Number;
	var success: UTSCallback? = null;
	var fail: UTSCallback? = null;
}
