/*
 * JSON-object form of the same options, holding the callbacks as UTSCallback values instead of
 * typed functions.
 */
package uts.sdk.modules.kyApitools

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MyApiOptionsJSONObject : UTSJSONObject() {
	open var param: Boolean = false
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
