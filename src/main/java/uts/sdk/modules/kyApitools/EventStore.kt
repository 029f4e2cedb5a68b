/*
 * Keeps a list of JSON events in the app's private SharedPreferences as one JSON array string
 * under the key "events". Each public method loads the whole array, changes it and saves it back,
 * so no copy is held between calls. getEvents returns only entries from the last hour, decoding
 * each entry's info string.
 */
package uts.sdk.modules.kyApitools

import android.content.Context
import android.content.SharedPreferences
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.number

open class EventStore {

    private var prefs: SharedPreferences = UTSAndroid.getAppContext()!!.getSharedPreferences("event_store", Context.MODE_PRIVATE)
	
	// 添加事件
	open fun addEvent(event: UTSJSONObject) {
		var events = load()
		events.push(event)
		save(events)
	}
	
	// 添加事件
	open fun addEventString(event: String) {
		var events = load()

		try {
		    // 尝试将字符串解析为 JSON
			var jsonData = JSON.parse(event) as UTSJSONObject
		    events.push(jsonData)
		} catch (e: Throwable ) {
		    // 这部分代码会在 JSON.parse 抛出异常时执行
		    console.error("event 不是合法 JSON:", event)
			// Returning here skips save, so invalid input leaves the stored list unchanged.
			return // 只有非 JSON 内容才终止执行
		}

		save(events)
	}

	// 删除事件
	open fun removeEvent(index: number) {
		var events = load()
		// An out-of-range index is ignored and nothing is written.
		if (index >= 0 && index < events.length) {
			events.splice(index, 1)
			save(events)
		}
	}

	// 获取事件(获取1小时内的缓存数据)
	open fun getEvents(): UTSArray<UTSJSONObject> {
		var originalData = load()
			
		var now = Date.now()
		var oneHour = 60 * 60 * 1000
		var filteredData = UTSArray<UTSJSONObject>()
		for (item in originalData) {
			// 只保留时间戳在范围内的事件
			val timestamp = item.get("timestamp") as Double
			// Keeps entries at most one hour old, in milliseconds: with now = 10,000,000 the
			// cutoff is 6,400,000, so 6,400,000 is kept and 6,399,999 dropped.
			if (timestamp >= now - oneHour) {
				try {
					console.log("获取的缓存",JSON.stringify(item))
					// 获取 "info" 字段
					var info = item.get("info") as String
					
					// 解析 "info" 字段为 JSON 对象
					val parsedInfo = JSON.parse(info) as UTSJSONObject
					// Only the parsed info is returned, not the wrapper with its timestamp.
					filteredData.push(parsedInfo)
				} catch (e: Throwable) {
					// 解析失败则忽略该条
				}
			}
		}

		return filteredData
	}

	// 清空事件
	open fun clearEvents() {
		save(UTSArray<UTSJSONObject>())
	}

	// 内部方法：读取保存的 {timestamp, info} 条目
	private fun load(): UTSArray<UTSJSONObject> {
		// A missing key reads as "[]", so the first load gives an empty array.
		var strJson = prefs.getString("events", null) ?: "[]"
		return try {
				JSON.parse(strJson) as UTSArray<UTSJSONObject>
			} catch (e: Throwable) {
				UTSArray<UTSJSONObject>()
			}
	}

	// 内部方法：保存
	private fun save(events: UTSArray<UTSJSONObject>) {
		prefs.edit().putString("events", JSON.stringify(events)).apply() 
	}
}
