/*
 * Builds a failure from a code, with its message looked up in MyAPIErrors, or empty if unmapped.
 */
package uts.sdk.modules.kyApitools

import io.dcloud.uniapp.UniError
import io.dcloud.uts.number

open class MyApiFailImpl(errCode: number): UniError(), MyApiFail {
	init {
		errSubject = UniErrorSubject
		this.errCode = errCode
		this.errMsg = MyAPIErrors[errCode] ?: ""
	}
}
