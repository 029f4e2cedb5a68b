/*
 * Calls the plugin's JS-facing functions in order, as the JS layer would, and prints each callback
 * and return value rather than asserting. Every input is a JVM system property with a sample
 * default. Init runs first and waits for a track id, because ad reporting sends nothing without
 * one.
 */
package uts.sdk.modules.kyApitools

import android.content.ComponentName
import android.content.Intent
import com.shop.shuimian.wxapi.WXEntryActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The start: an example host that does the uni-app runtime's part and no more. Under Robolectric, with the
// app's manifest, it points BASE_API at the stand-in ads server, calls the plugin as the JS layer would and
// prints each result. Its inputs are -D settings with sample defaults; the README gives the command.
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
	/**
	 * For example, -DmemberId=member-9 replaces the sample "member-1".
	 */
	private fun setting(name: String, sample: String) = System.getProperty(name, sample)

	/**
	 * Only the complete callback counts down done, so a caller can wait for the whole call to end.
	 */
	private fun options(name: String, param: Boolean = false, done: CountDownLatch? = null) = MyApiOptionsJSONObject().also {
		it.param = param
		it.success = printer("$name success")
		it.fail = printer("$name fail")
		it.complete = printer("$name complete", done)
	}

	private fun printer(label: String, done: CountDownLatch? = null) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println("$label: ${JSON.stringify(args[0])}")
			done?.countDown()
			return null
		}
	}

	@Test
	fun run() {
		val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SP_NAME, 0)
		// The default port 8099 is the one AdsServer's main uses when given no port, so that
		// server must already be running separately.
		BASE_API = setting("adsApi", "http://127.0.0.1:8099")
		initToolsByJs(setting("key", "sample-key"), setting("secret", "sample-secret"))
		// The wait is about five seconds. If nothing answers, trackId stays "" and the run goes
		// on.
		for (i in 1..100) if (trackId == "") Thread.sleep(50)
		println("initToolsByJs: phone_id ${prefs.getString(SP_UUID, null)}, track id \"$trackId\"")

		getDeviceInfoByJs(options("getDeviceInfoByJs"))
		set_member_idByJs(setting("memberId", "member-1"))
		println("set_member_idByJs: member_id ${prefs.getString(SP_MEMBER_ID, null)}")

		val store = EventStore()
		// Each element of the events array is written back as its info text with the current
		// timestamp, which keeps it inside the store's one-hour window.
		for (info in JSON.parse(setting("events", """[{"page":"home"},{"page":"cart"}]""")) as UTSArray<*>) {
			store.addEventString(JSON.stringify(UTSJSONObject().apply {
				set("timestamp", System.currentTimeMillis())
				set("info", JSON.stringify(info))
			}))
		}
		println("get_ads_dataByJs: ${JSON.stringify(get_ads_dataByJs())}")

		val reported = CountDownLatch(1)
		report_adsByJs(setting("behavior", """{"type":"click"}"""), setting("channel", """{"name":"feed"}"""),
			setting("clientInfo", """{"version":"1.0.5"}"""), options("report_adsByJs", done = reported))
		// Without a track id no callback runs, so awaiting would only time out; otherwise it waits
		// up to 10 seconds for complete.
		if (trackId == "") println("report_adsByJs: no track id, nothing sent") else reported.await(10, TimeUnit.SECONDS)

		// true leads to success and false to fail, each followed by complete.
		myApiByJs(options("myApiByJs(true)", true))
		myApiByJs(options("myApiByJs(false)", false))
		println("myApiSyncByJs(true): ${JSON.stringify(myApiSyncByJs(true))}")

		val intent = Intent(Intent.ACTION_VIEW).setComponent(ComponentName("com.shop.shuimian", WXEntryActivity::class.java.name))
		Robolectric.buildActivity(WXEntryActivity::class.java, intent).use {
			println("WXEntryActivity opened by WeChat, finishing: ${it.setup().get().isFinishing}")
		}
	}
}
