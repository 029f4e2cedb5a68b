// Stand-in for the WeChat sign-in feature's callback activity, a sign-in service that no registry serves:
// it takes the callback intent that it was opened with and finishes, with no WeChat SDK to hand it to.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		finish()
	}
}
