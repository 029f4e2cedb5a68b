/*
 * Error type for this module's API failures, carrying a numeric errCode.
 */
package uts.sdk.modules.kyApitools

import io.dcloud.uniapp.IUniError
import io.dcloud.uts.number

interface MyApiFail : IUniError {
	override var errCode: number
}
