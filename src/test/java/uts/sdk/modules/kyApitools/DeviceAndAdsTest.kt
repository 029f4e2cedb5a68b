/*
 * Tests the plugin's device registration, device info, member id and ad reporting against a local
 * AdsServer. Before each test, the plugin's globals are pointed at that server and reset. Requests
 * are recorded by the server, and answers come back on the network thread. So tests either poll
 * trackId or wait on the complete callback, and they read the results from the "app_launch"
 * preferences and from the recorded requests.
 */
package uts.sdk.modules.kyApitools

import adsapi.AdsServer
import android.os.Build
import android.provider.Settings
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceAndAdsTest {
	/**
	 * Port 0 lets the system pick a free port, which is read back through server.port.
	 */
	private val server = AdsServer(0)
	private val app = RuntimeEnvironment.getApplication()
	private val prefs = app.getSharedPreferences("app_launch", 0)

	/**
	 * BASE_API, trackId and FLAG_REGISTERED_DEVICE are plugin globals that outlive a test, so each
	 * one is set again here to keep one test's values out of the next.
	 */
	@Before
	fun pointAtTheStandInServer() {
		BASE_API = "http://127.0.0.1:${server.port}"
		trackId = ""
		FLAG_REGISTERED_DEVICE = false
	}

	@After
	fun stopServer() = server.stop()

	// Registering the device sends a request; its answer, which comes on the network's thread, sets trackId.
	private fun awaitTrackId() {
		// Polls at most 100 times at 50 ms, about five seconds, and stops sleeping once trackId is
		// set. The server builds the id as "track-" plus the first 12 characters of the hash it
		// was sent.
		for (i in 1..100) if (trackId == "") Thread.sleep(50)
		assertTrue(trackId.startsWith("track-"))
	}

	private fun initAndAwaitTrackId() {
		initToolsByJs("the-key", "the-secret")
		awaitTrackId()
	}

	@Test
	fun initToolsByJsRegistersTheDeviceWithHashedIdsAndKeepsThePhoneIdOfTheFirstLaunch() {
		initAndAwaitTrackId()
		// single() also checks that the first init sent exactly one request.
		val request = server.requests.single()
		assertEquals(listOf("/adsapi/register/client", "the-key", "the-secret"), listOf("path", "key", "secret").map { request.get(it).asString })
		// The plugin keeps the device info as JSON text, so the Android id is read back from there
		// to compare its md5 with the value the server received.
		val info = JSON.parse(prefs.getString("device_info", null)!!) as UTSJSONObject
		val body = request.getAsJsonObject("body")
		assertEquals(md5(info.getString("androidID")!!), body.get("hash_android_id").asString)
		assertEquals(Build.MODEL, body.get("device_model").asString)
		val phoneId = prefs.getString("phone_id", null)
		assertNotNull(phoneId)
		// A second launch must not replace the phone_id written on the first one.
		initToolsByJs("the-key", "the-secret")
		assertEquals(phoneId, prefs.getString("phone_id", null))
	}

	@Test
	fun getDeviceInfoByJsGivesTheDeviceInfoJsonThenTheKeptOne() {
		val calls = Calls()
		getDeviceInfoByJs(calls.options())
		// The names are checked straight after the call with no waiting, so both callbacks run
		// before getDeviceInfoByJs returns.
		assertEquals(listOf("success", "complete"), calls.names)
		val result = calls.results[0] as MyApiResult
		val info = JSON.parse(result.data) as UTSJSONObject
		assertEquals(listOf("imei", "androidID", "guid", "oaid", "deviceModel"), info.toMap().keys.toList())
		assertEquals(listOf(200, true), listOf(result.code, result.message))
		// The Android id is changed and then asked for again; the result must still be the first
		// JSON, which shows it comes from the kept copy.
		Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "another-id")
		val next = Calls()
		getDeviceInfoByJs(next.options())
		assertEquals(result.data, (next.results[0] as MyApiResult).data)
		// This test cleared trackId and never called init, so the wait shows that
		// getDeviceInfoByJs also registers the device. The wait lets that answer arrive before the
		// server stops.
		awaitTrackId()
	}

	@Test
	fun set_member_idByJsKeepsTheMemberId() {
		set_member_idByJs("member-7")
		assertEquals("member-7", prefs.getString("member_id", null))
	}

	@Test
	fun report_adsByJsSendsTheBehaviorWithTheTrackIdAndGivesTheAnswer() {
		initAndAwaitTrackId()
		val calls = Calls()
		report_adsByJs("""{"type":"click"}""", """{"name":"feed"}""", """{"version":"1.0.5"}""", calls.options())
		assertTrue(calls.awaitComplete())
		assertEquals(listOf("success", "complete"), calls.names)
		val result = calls.results[0] as MyApiResult
		assertEquals(listOf(200, true), listOf(result.code, result.message))
		val answer = JSON.parse(result.data) as UTSJSONObject
		val data = answer["data"] as UTSJSONObject
		// The code comes back as 200.0 because JSON.parse makes every number a Double. The server
		// echoes the body only for a track id it issued, so track_id and behavior arrive
		// unchanged.
		assertEquals(listOf(200.0, trackId, "click"), listOf(answer["code"], data["track_id"], (data["behavior"] as UTSJSONObject)["type"]))
		assertEquals("the-key", server.requests.last().get("key").asString)
	}

	@Test
	fun report_adsByJsCallsFailThenCompleteWhenTheServerCannotBeReached() {
		trackId = "track-1"
		// Binding and at once closing a socket yields a port with no listener, so the connection
		// is refused and the plugin gets no answer at all.
		BASE_API = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
		val calls = Calls()
		report_adsByJs("{}", "{}", "{}", calls.options())
		assertTrue(calls.awaitComplete())
		assertEquals(listOf("fail", "complete"), calls.names)
		assertEquals(9010001, (calls.results[0] as MyApiFailImpl).errCode)
	}

	@Test
	fun report_adsByJsSendsNothingWithoutATrackId() {
		val calls = Calls()
		report_adsByJs("{}", "{}", "{}", calls.options())
		// Nothing is expected to happen, so there is no callback to wait on; the pause gives a
		// stray request time to reach the server.
		Thread.sleep(300)
		assertTrue(server.requests.isEmpty() && calls.names.isEmpty())
	}

	@Test
	fun md5GivesThe32HexDigitDigest() {
		// The digest is written as 32 lowercase hex digits, two for each of its 16 bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"))
	}
}
