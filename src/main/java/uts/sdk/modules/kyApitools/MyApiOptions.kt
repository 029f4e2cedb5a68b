/*
 * Typed options for an API call: a boolean param plus optional success, fail and complete
 * callbacks, each null by default.
 */
package uts.sdk.modules.kyApitools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MyApiOptions (
	@JsonNotNull
	open var param: Boolean = false,
	open var success: ((res: MyApiResult) -> Unit)? = null,
	open var fail: ((err: MyApiFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()
