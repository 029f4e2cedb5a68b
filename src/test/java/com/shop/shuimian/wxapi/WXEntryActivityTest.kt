/*
 * Checks that the app's manifest declares WXEntryActivity as exported, so another app can open it
 * by component name, and that the activity is finishing once it has been created.
 */
package com.shop.shuimian.wxapi

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
	@Test
	fun weChatOpensTheExportedActivityFromTheManifestAndItFinishes() {
		val intent = Intent(Intent.ACTION_VIEW).setComponent(ComponentName("com.shop.shuimian", "com.shop.shuimian.wxapi.WXEntryActivity"))
		// resolveActivity returns null when the manifest has no such component, and the !! then
		// fails the test before any assertion runs.
		val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!
		assertTrue(info.activityInfo.exported)
		// setup() takes the activity through create, start and resume, and use() closes the
		// controller afterwards.
		Robolectric.buildActivity(WXEntryActivity::class.java, intent).use { assertTrue(it.setup().get().isFinishing) }
	}
}
