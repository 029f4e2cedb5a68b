// Stand-in for Android_CN_OAID (com.github.gzuliyujiang.oaid), a device identifier service that no registry
// serves: ids come from the Android framework where it has them and are "" where it has none, as for the
// OAID; the GUID is made once and kept in the app's preferences; register calls back at once.
package com.github.gzuliyujiang.oaid

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.UUID

interface IRegisterCallback {
	fun onComplete(clientId: String?, error: Exception?)
}

object DeviceIdentifier {
	fun register(application: Application, callback: IRegisterCallback) {
		callback.onComplete(getOAID(application), null)
	}

	fun getIMEI(context: Context): String = try {
		(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).imei ?: ""
	} catch (e: SecurityException) {
		""
	}

	fun getAndroidID(context: Context): String =
		Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

	fun getGUID(context: Context): String {
		val prefs = context.getSharedPreferences("device_identifier", Context.MODE_PRIVATE)
		return prefs.getString("guid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("guid", it).apply() }
	}

	fun getOAID(context: Context): String = ""
}
