/*
 * Result handed to a success callback: a numeric code, a message typed as boolean defaulting to
 * false, and string data.
 */
package uts.sdk.modules.kyApitools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.boolean
import io.dcloud.uts.number
import io.dcloud.uts.string

open class MyApiResult (
	@JsonNotNull
	open var code: number,
	@JsonNotNull
	open var message: boolean = false,
	@JsonNotNull
	open var data: string,
) : UTSObject()
