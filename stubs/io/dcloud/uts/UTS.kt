// Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves: a small replacement
// written from this plugin's calls, with only the members that it uses. JSON work is handed to Gson;
// numbers behave as in JS, where every number is a double.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.google.gson.Strictness
import java.lang.reflect.Modifier

typealias number = Number
typealias boolean = Boolean
typealias string = String

annotation class JsonNotNull

open class UTSObject

abstract class UTSCallback {
	abstract fun invoke(vararg args: Any?): Any?
}

open class UTSJSONObject {
	private val entries = LinkedHashMap<String, Any?>()

	operator fun get(key: String): Any? = entries[key]

	operator fun set(key: String, value: Any?) {
		entries[key] = value
	}

	fun getString(key: String): String? = entries[key] as? String

	// Its entries, then the declared fields of a subclass such as `object : UTSJSONObject() { var key = ... }`.
	fun toMap(): kotlin.collections.Map<String, Any?> = LinkedHashMap(entries).apply { putAll(fieldsOf(this@UTSJSONObject)) }
}

// The fields that classes below UTSJSONObject, UTSObject or Any declare, as a JS object's keys.
private fun fieldsOf(value: Any): kotlin.collections.Map<String, Any?> {
	val fields = LinkedHashMap<String, Any?>()
	var type: Class<*>? = value.javaClass
	while (type != null && type != Any::class.java && type != UTSJSONObject::class.java && type != UTSObject::class.java) {
		for (field in type.declaredFields) {
			if (Modifier.isStatic(field.modifiers) || field.isSynthetic || '$' in field.name) continue
			field.isAccessible = true
			fields.putIfAbsent(field.name, field.get(value))
		}
		type = type.superclass
	}
	return fields
}

open class UTSArray<T> : ArrayList<T>() {
	val length: Number get() = size

	fun push(vararg items: T): Number {
		addAll(items.asList())
		return size
	}

	fun splice(start: Number, deleteCount: Number): UTSArray<T> {
		val removed = UTSArray<T>()
		repeat(minOf(deleteCount.toInt(), size - start.toInt())) { removed.add(removeAt(start.toInt())) }
		return removed
	}
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items.asList()) }

// A JS Map built from [key, value] pairs.
open class Map<K, V>(entries: Iterable<List<*>>) : LinkedHashMap<K, V>() {
	init {
		@Suppress("UNCHECKED_CAST")
		for (entry in entries) put(entry[0] as K, entry[1] as V)
	}
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

object Date {
	fun now(): Number = System.currentTimeMillis()
}

object JSON {
	private val gson = GsonBuilder().setStrictness(Strictness.STRICT).create()

	// Throws on text that is not JSON; objects come back as UTSJSONObject, arrays as UTSArray, numbers as Double.
	fun parse(text: String): Any? = value(gson.fromJson(text, JsonElement::class.java) ?: throw JsonSyntaxException("no JSON text"))

	fun stringify(value: Any?): String = tree(value).toString()

	private fun value(element: JsonElement): Any? = when {
		element.isJsonObject -> UTSJSONObject().apply { for ((key, item) in element.asJsonObject.entrySet()) set(key, value(item)) }
		element.isJsonArray -> UTSArray<Any?>().apply { for (item in element.asJsonArray) add(value(item)) }
		element.isJsonNull -> null
		element.asJsonPrimitive.isNumber -> element.asDouble
		element.asJsonPrimitive.isBoolean -> element.asBoolean
		else -> element.asString
	}

	private fun tree(value: Any?): JsonElement = when (value) {
		null -> JsonNull.INSTANCE
		is String -> JsonPrimitive(value)
		is Boolean -> JsonPrimitive(value)
		// A whole number is written without ".0", as JS writes it.
		is Double -> JsonPrimitive(if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong() else value)
		is Number -> JsonPrimitive(value)
		is UTSJSONObject -> entries(value.toMap())
		is kotlin.collections.Map<*, *> -> entries(value)
		is Iterable<*> -> JsonArray().apply { for (item in value) add(tree(item)) }
		else -> entries(fieldsOf(value))
	}

	private fun entries(map: kotlin.collections.Map<*, *>) = JsonObject().apply { for ((key, item) in map) add(key.toString(), tree(item)) }
}

object console {
	fun log(vararg args: Any?) = println(text(args))

	fun error(vararg args: Any?) = System.err.println(text(args))

	private fun text(args: Array<out Any?>) = args.joinToString(" ") {
		if (it is UTSJSONObject || it is UTSObject || it is Collection<*>) JSON.stringify(it) else it.toString()
	}
}

object UTSAndroid {
	// The running Application, which the runtime hands to its plugins.
	fun getAppContext(): Context? = ActivityThread.currentApplication()
}
