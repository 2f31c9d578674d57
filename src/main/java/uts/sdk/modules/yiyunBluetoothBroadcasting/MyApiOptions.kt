/*
 * Typed options: the params text to advertise, time in seconds, and optional success and fail
 * handlers.
 */
package uts.sdk.modules.yiyunBluetoothBroadcasting

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MyApiOptions(
	@JsonNotNull
	var params: String,
	@JsonNotNull
	var time: Number,
	var success: ((o:Any)->Unit)? = null,
	var fail: ((s:String)->Unit)? = null,
) : UTSObject() {}
