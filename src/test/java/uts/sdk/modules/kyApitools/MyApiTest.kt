/*
 * Checks the sample API: with param true, myApiByJs calls success and then complete with one
 * result object; with false, it calls fail and then complete with one error object. The sync form
 * returns its result directly.
 */
package uts.sdk.modules.kyApitools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class MyApiTest {
	@Test
	fun myApiByJsWithTrueCallsSuccessThenCompleteWithTheResult() {
		val calls = Calls()
		myApiByJs(calls.options(true))
		assertEquals(listOf("success", "complete"), calls.names)
		// complete receives the very instance that success got, not a copy.
		assertSame(calls.results[0], calls.results[1])
		val result = calls.results[0] as MyApiResult
		assertEquals(listOf(85, true, "some message"), listOf(result.code, result.message, result.data))
	}

	@Test
	fun myApiByJsWithFalseCallsFailThenCompleteWithTheError() {
		val calls = Calls()
		myApiByJs(calls.options(false))
		assertEquals(listOf("fail", "complete"), calls.names)
		assertSame(calls.results[0], calls.results[1])
		val error = calls.results[0] as MyApiFailImpl
		assertEquals(listOf(9010001, "ky-apitools", "custom error mseeage1"), listOf(error.errCode, error.errSubject, error.errMsg))
	}

	@Test
	fun myApiSyncByJsGivesTheParamInTheResult() {
		val result = myApiSyncByJs(false)
		// The message field carries the param back, false here.
		assertEquals(listOf(85, false, "some message"), listOf(result.code, result.message, result.data))
	}
}
