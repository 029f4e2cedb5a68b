// Stand-in for uni-app's uni-network module (uts.sdk.modules.DCloudUniNetwork), which no registry serves:
// NetworkManager.request does real HTTP on a thread of its own and reports through the listener to the
// options' success (any HTTP answer) or fail (no answer), then complete. Only the members that this plugin calls.
package uts.sdk.modules.DCloudUniNetwork

import io.dcloud.uniapp.UniError
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

open class RequestOptions<T>(
	var url: String,
	var data: Any? = null,
	var header: UTSJSONObject? = null,
	var method: String? = "GET",
	var success: ((res: RequestSuccess<T>) -> Unit)? = null,
	var fail: ((res: RequestFail) -> Unit)? = null,
	var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

open class RequestSuccess<T>(var data: T?, var statusCode: Number) : UTSObject()

open class RequestFail(errCode: Number, errMsg: String) : UniError() {
	init {
		this.errCode = errCode
		this.errMsg = errMsg
	}
}

// Hands the answer to the options' callbacks; the type asked for here is Any.
open class RequestNetworkListener<T>(val options: RequestOptions<T>, val type: Type, val clazzName: String) {
	fun onResponse(statusCode: Int, body: String) {
		// Text that is JSON becomes a UTSJSONObject or other JSON value; other text is handed on as it is.
		val data = try { JSON.parse(body) } catch (e: Throwable) { body }
		@Suppress("UNCHECKED_CAST")
		val res = RequestSuccess(data as T?, statusCode)
		options.success?.invoke(res)
		options.complete?.invoke(res)
	}

	fun onFail(res: RequestFail) {
		options.fail?.invoke(res)
		options.complete?.invoke(res)
	}
}

open class NetworkManager {
	companion object {
		val instance = NetworkManager()
	}

	fun <T> request(options: RequestOptions<T>, listener: RequestNetworkListener<T>) {
		thread {
			val answer = try {
				val connection = URL(options.url).openConnection() as HttpURLConnection
				connection.requestMethod = options.method ?: "GET"
				connection.setRequestProperty("Content-Type", "application/json")
				options.header?.toMap()?.forEach { (name, value) -> connection.setRequestProperty(name, value.toString()) }
				if (options.data != null && connection.requestMethod != "GET") {
					connection.doOutput = true
					connection.outputStream.use { it.write(JSON.stringify(options.data).toByteArray()) }
				}
				val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
				connection.responseCode to (stream?.bufferedReader()?.use { it.readText() } ?: "")
			} catch (e: IOException) {
				listener.onFail(RequestFail(-1, e.toString()))
				null
			}
			answer?.let { listener.onResponse(it.first, it.second) }
		}
	}
}
