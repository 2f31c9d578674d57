// Stand-in for the host app's runtime (io.dcloud.uts), which no registry serves: only the members
// that the module calls. The host hands in its activity through UTSAndroid.activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : LinkedHashMap<String, Any?>()

abstract class UTSCallback {
	abstract fun invoke(arg: Any?)
}

// Built from [key, value] pairs.
@Suppress("UNCHECKED_CAST")
class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
	init {
		entries.forEach { put(it[0] as K, it[1] as V) }
	}
}

fun <T> _uA(vararg items: T): List<T> = items.toList()

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { putAll(pairs) }

object UTSAndroid {
	var activity: Activity? = null
	fun getAppContext(): Context? = activity?.applicationContext
	fun getUniActivity(): Activity? = activity
}

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
}

fun String.charCodeAt(index: Number): Number? = getOrNull(index.toInt())?.code

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.dec(): Number = toDouble() - 1

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

// Timers run on the main thread's Looper, as the app's UI thread runs them.
private val handler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Number, Runnable>()
private var lastId = 0

fun setTimeout(callback: () -> Unit, ms: Number): Number = schedule(callback, ms, false)

fun setInterval(callback: () -> Unit, ms: Number): Number = schedule(callback, ms, true)

fun clearInterval(id: Number) {
	timers.remove(id)?.let { handler.removeCallbacks(it) }
}

private fun schedule(callback: () -> Unit, ms: Number, repeat: Boolean): Number {
	val id = ++lastId
	val task = object : Runnable {
		override fun run() {
			if (repeat) handler.postDelayed(this, ms.toLong()) else timers.remove(id)
			callback()
		}
	}
	timers[id] = task
	handler.postDelayed(task, ms.toLong())
	return id
}
