package uts.sdk.modules.kyApitools

import io.dcloud.uts.UTSCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Options as the JS layer hands them in, recording which callbacks ran, in order, with what.
class Calls {
	val names = mutableListOf<String>()
	val results = mutableListOf<Any?>()
	private val completed = CountDownLatch(1)

	fun options(param: Boolean = false) = MyApiOptionsJSONObject().also {
		it.param = param
		it.success = callback("success")
		it.fail = callback("fail")
		it.complete = callback("complete")
	}

	fun awaitComplete() = completed.await(5, TimeUnit.SECONDS)

	private fun callback(name: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			names.add(name)
			results.add(args[0])
			if (name == "complete") completed.countDown()
			return null
		}
	}
}
