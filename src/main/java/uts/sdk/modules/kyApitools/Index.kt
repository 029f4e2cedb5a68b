/*
 * Exposes a set of device and ad-reporting functions, each with a JS-callable wrapper that adapts
 * JSON-object options into typed `MyApiOptions`. `initTools` stores the request credentials, then
 * starts device registration through `getDeviceInfo`, and marks the first launch in
 * SharedPreferences. When registration completes, `MyRegisterCallback` sets the shared registered
 * flag, reads or caches the device identifiers, and calls `reportFirstOpenApp`, which posts MD5
 * hashes of those identifiers and keeps the returned `trackId`. `report_ads` depends on that
 * module-level `trackId` and sends nothing until a first-open report has succeeded in this
 * process.
 */
package uts.sdk.modules.kyApitools

import android.app.Application
import android.content.Context

import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IRegisterCallback

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.gson.reflect.TypeToken

import java.security.MessageDigest
import java.util.UUID

import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestFail
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions

val UniErrorSubject = "ky-apitools"

/**
 * Pairs error codes with messages, and `9010001` is a key here; `myApi` and `report_ads` both pass
 * that code to `MyApiFailImpl` on failure.
 */
val MyAPIErrors = Map<Number, String>(
	_uA(
		_uA(9010001, "custom error mseeage1"),
		_uA(9010002, "custom error mseeage2"),
	)
)

/**
 * Calls exactly one of success or fail, chosen by `options.param`, and always calls complete
 * afterwards with the same object.
 */
val myApi = fun(options: MyApiOptions) {
	if (options.param) {
		MyApiResult(85, true, "some message").let {
			options.success?.invoke(it)
			options.complete?.invoke(it)
		}
	} else {
		MyApiFailImpl(9010001).let {
			options.fail?.invoke(it)
			options.complete?.invoke(it)
		}
	}
}

/**
 * The second constructor argument echoes `param`; the other two values are fixed.
 */
val myApiSync = fun(param: Boolean): MyApiResult {
	return MyApiResult(85, param, "some message")
}


var BASE_API = "https://api.example";

/**
 * Stays empty until `initTools` runs; this and `REGISTER_SECRET` are sent as the `key` and
 * `secret` headers of both POST requests.
 */
var REGISTER_KEY = "";

var REGISTER_SECRET = "";


/**
 * One preferences file holds all four keys below, shared by `initTools`, `set_member_id` and
 * `getMyDeviceInfo`.
 */
val SP_NAME = "app_launch";
val SP_FIRST_LAUNCH = "first_launch";
val SP_UUID = "phone_id";
val SP_MEMBER_ID = "member_id";
val SP_DEVICE_INFO = "device_info";


val initTool = fun() {
	initTools( "",  "");
}

/**
 * The credentials are assigned before registration starts because the registration callback leads
 * to `reportFirstOpenApp`, which copies them into its headers.
 */
val initTools = fun(key: String, secret: String) {
	REGISTER_KEY = key;
	REGISTER_SECRET = secret;

	// 先初始化数据
	getDeviceInfo(MyApiOptions(true))

	// 检查是否首次启动
	val context = UTSAndroid.getAppContext()!!
	val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	// A missing key defaults to true, so a fresh install counts as a first launch; once false is
	// written, the UUID is never regenerated unless the preferences are cleared.
	val isFirstLaunch = prefs.getBoolean(SP_FIRST_LAUNCH, true);
	if (isFirstLaunch) {
		// 生成新 UUID
		val uuid = generateUUID();
		// 标记已启动
		prefs.edit().putBoolean(SP_FIRST_LAUNCH, false).apply();
		// 保存 UUID
		prefs.edit().putString(SP_UUID, uuid).apply();
	}
}

val set_member_id = fun(member_id: String) {
	val context = UTSAndroid.getAppContext()!!
	val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	prefs.edit().putString(SP_MEMBER_ID, member_id).apply();
}

fun generateUUID(): String {
	return UUID.randomUUID().toString();
}

// 声明变量
var trackId: String = "";
/**
 * Set only by `MyRegisterCallback`; it lets later `getDeviceInfo` calls skip registration and read
 * the identifiers directly.
 */
var FLAG_REGISTERED_DEVICE: Boolean = false;

// 注册回调类
class MyRegisterCallback(private val options: MyApiOptions) : IRegisterCallback {

	/**
	 * Neither `clientId` nor `error` is read, so the flag is set and the first-open report is sent
	 * whatever outcome was passed.
	 */
	override fun onComplete(clientId: String?, error: Exception?) {
		FLAG_REGISTERED_DEVICE = true;  // 设置注册状态为完成
		getMyDeviceInfo(options);
		reportFirstOpenApp();
	}
}

// 检查字符串非空
fun isNotBlankString(str: Any?): Boolean {
	// Returns false for null and for whitespace-only text; for example, "  " trims to length 0.
	return str != null && (str as String).trim().length > 0;
}

// 获取设备信息
fun getMyDeviceInfo(options: MyApiOptions): String {
	try {
		val app = (UTSAndroid.getAppContext()!!) as Application;

		// 1. 尝试从 SharedPreferences 读取
		val prefs = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// A missing key yields "", which sends control into the fetch branch below.
		var deviceInfoStr: String? = prefs.getString(SP_DEVICE_INFO, "");

		// 2. 如果本地没有或为空，则重新获取
		if (!isNotBlankString(deviceInfoStr)) {
			val imei = DeviceIdentifier.getIMEI(app);
			val androidId = DeviceIdentifier.getAndroidID(app);
			val guid = DeviceIdentifier.getGUID(app);
			val oaid = DeviceIdentifier.getOAID(app);

			// These key names must match the ones `reportFirstOpenApp` reads back with `get`.
			val deviceInfo = UTSJSONObject().apply {
				set("imei", imei);
				set("androidID", androidId);
				set("guid", guid);
				set("oaid", oaid);
				set("deviceModel", android.os.Build.MODEL ?: "");
			};

			deviceInfoStr = JSON.stringify(deviceInfo);

			// 3. 保存到 SharedPreferences
			prefs.edit().putString(SP_DEVICE_INFO, deviceInfoStr).apply();
		}

		// 4. 最终返回结果
		MyApiResult(200, true, deviceInfoStr!!).let {
			options.success?.invoke(it)
			options.complete?.invoke(it)
		}

		return deviceInfoStr;
	} catch(e: Throwable) {
		console.log("获取设备信息报错");
		return "";
	}
}

// 主动请求获取数据
val getDeviceInfo = fun(options: MyApiOptions) {
	// The context is cast to `Application` because both `DeviceIdentifier` calls receive this
	// type.
	val app = (UTSAndroid.getAppContext()!!) as Application

	if (FLAG_REGISTERED_DEVICE) {
		getMyDeviceInfo(options);
	} else {
		DeviceIdentifier.register(app, MyRegisterCallback(options));
	}
}

// MD5 摘要，返回小写十六进制字符串
fun md5(text: String): String {
	try {
		val instance = MessageDigest.getInstance("MD5");
		// Kotlin's `toByteArray()` encodes as UTF-8 by default.
		instance.update(text.toByteArray())
		val digits = instance.digest();

		val buffer = StringBuilder();
		for (i in digits.indices) {
			// Masking with `0xff` maps a signed byte into 0–255, so byte -1 becomes "ff". Byte 10
			// gives "a", which is padded to "0a", keeping the 16-byte digest at 32 characters.
			val num = Integer.toHexString(digits[i].toInt() and 0xff);
			if (num.length == 1) {
				buffer.append("0");
			}
			buffer.append(num);
		}
		return buffer.toString();
	} catch(e: Throwable) {
		console.error("MD5 error", e);
		return "";
	}
}

fun reportFirstOpenApp() {
	// Reads the cached JSON that `getMyDeviceInfo` wrote, or builds it if absent.
	val deviceInfoStr = getMyDeviceInfo(MyApiOptions(true));
	console.log("deviceInfoStr", deviceInfoStr);
	val deviceInfo = JSON.parse(deviceInfoStr) as UTSJSONObject;
	val oaid = deviceInfo.get("oaid") as String;
	val androidId = deviceInfo.get("androidID") as String;
	val imei = deviceInfo.get("imei") as String;
	val deviceModel = deviceInfo.get("deviceModel") as String;

	// Only the MD5 hex of each identifier goes into the request body.
	val hashAndroidId = md5(androidId);
	val hashImei = md5(imei);
	val hashOaid = md5(oaid);

	val url = BASE_API + "/adsapi/register/client";
	console.log("reportFirstOpenApp URL", url);
	// Each property of this anonymous `UTSJSONObject` becomes one header entry.
	val header = object : UTSJSONObject() {
		var `Content-Type` = "application/json";
		var key = REGISTER_KEY;
		var secret = REGISTER_SECRET;
	}

	val data = object : UTSJSONObject() {
	  var device_os_type = "android";
		var device_model = deviceModel;
		var hash_android_id = hashAndroidId;
	  var hash_imei = hashImei;
	  var hash_oaid = hashOaid;
		var hash_phone = "";
	  var network = object : UTSJSONObject() {
			var ip = "ip";
			var networktype = "networktype";
			var networkoperatorname = "networkoperatorname";
			var latitude = "latitude";
			var longitude = "longitude";
			var accuracy = "accuracy";
			var country = "country";
			var province = "province";
			var city = "city";
			var district = "district";
			var street = "street";
			var address = "address";
	  }
	}

	val options = RequestOptions<Any>(
		url = url,
		data = data,
		header = header,
		method = "POST",
		success = fun(response) {
			console.log("注册返回结果：", response);
			// `trackId` changes only when both the HTTP status and the body's `code` equal 200;
			// otherwise it keeps its previous value.
			if (numberEquals(response.statusCode, 200)) {
				val res = response.data as UTSJSONObject;
				if (numberEquals(res.get("code") as Number, 200)) {
					val _data = res.get("data") as UTSJSONObject;
					// A missing `track_id` stores "", which keeps `report_ads` inactive.
					trackId = _data.getString("track_id") ?: "";
				}
				console.log("reportFirstOpenApp successed: ", trackId);
			}
		},
		fail = fun(res: RequestFail) {
			console.log("uni.request failed: ", res.errCode);
		},
		complete = fun(res) {
			console.log(JSON.stringify(res));
		},
	);
	// The response type is declared as `Any`, so `response.data` is cast to `UTSJSONObject` in the
	// success handler.
	NetworkManager.instance.request(options, RequestNetworkListener<Any>(options, object : TypeToken<Any>() {}.type, object : TypeToken<Any>() {}.rawType.name));
}

/**
 * 主动上报客户行为
 */
val report_ads = fun(behaviorJson: String, channelJson: String, clientInfoJson: String, options: MyApiOptions) {
	console.log("trackId: ", trackId);
	// When `trackId` is blank, no request is sent and none of the callbacks in `options` are
	// called.
	if( isNotBlankString(trackId) ){
		val url = BASE_API + "/adsapi/behavior/reporttracking";
		val header = object : UTSJSONObject() {
			var `Content-Type` = "application/json";
			var key = REGISTER_KEY;
			var secret = REGISTER_SECRET;
		}

		val data = object : UTSJSONObject() {
			var track_id = trackId;
			// Each JSON string is parsed and nested as an object in the body rather than sent as a
			// string.
			var behavior = JSON.parse(behaviorJson);
			var channel = JSON.parse(channelJson);
			var client_info = JSON.parse(clientInfoJson);
		}

		val requestOptions = RequestOptions<Any>(
			url = url,
			data = data,
			header = header,
			method = "POST",
			success = fun(response) {
				console.log("report successed: ", response.data);
				// Success passes the response data re-serialised as the result message.
				MyApiResult(200, true, JSON.stringify(response.data)).let {
					options.success?.invoke(it)
					options.complete?.invoke(it)
				}
			},
			fail = fun(res: RequestFail) {
				console.log("uni.request failed: ", res.errCode);
				MyApiFailImpl(9010001).let {
					options.fail?.invoke(it)
					options.complete?.invoke(it)
				}
			},
			complete = fun(res) {
				console.log(JSON.stringify(res));
			},
		);

		NetworkManager.instance.request(requestOptions, RequestNetworkListener<Any>(requestOptions, object : TypeToken<Any>() {}.type, object : TypeToken<Any>() {}.rawType.name));
	}
}


// 获取埋点事件数据
val get_ads_data = fun() : MyApiResult {
	// A new `EventStore` is created on each call, and its events are returned as a JSON string.
	val store = EventStore();
	return MyApiResult(200, true, JSON.stringify(store.getEvents()));
}


// 供 JS 调用
fun myApiByJs(options: MyApiOptionsJSONObject) {
	// Wraps each JS callback in a typed function, so `myApi` calls them with the same objects it
	// creates.
	myApi(MyApiOptions(
		param = options.param,
		success = fun(result: MyApiResult) {
			options.success?.invoke(result)
		},
		fail = fun(error: MyApiFail) {
			options.fail?.invoke(error)
		},
		complete = fun(result: Any) {
			options.complete?.invoke(result)
		},
	))
}

// 供 JS 调用
fun myApiSyncByJs(paramA: Boolean): MyApiResult {
	return myApiSync(paramA)
}

// 供 JS 调用
fun initToolByJs() {
	initTool();
}
// 供 JS 调用
fun initToolsByJs(key: String, secret: String) {
	initTools(key, secret);
}
// 供 JS 调用
fun set_member_idByJs(memberId: String) {
	set_member_id(memberId);
}
// 供 JS 调用
fun get_ads_dataByJs(): MyApiResult {
	return get_ads_data()
}
// 供 JS 调用
fun getDeviceInfoByJs( options: MyApiOptionsJSONObject ) {
	// Uses the same callback adaptation as `myApiByJs`, so the JS callbacks receive the
	// device-info JSON once registration or the cache read completes.
	getDeviceInfo(MyApiOptions(
		param = options.param,
		success = fun(result: MyApiResult) {
			options.success?.invoke(result)
		},
		fail = fun(error: MyApiFail) {
			options.fail?.invoke(error)
		},
		complete = fun(result: Any) {
			options.complete?.invoke(result)
		},
	));
}
// 供 JS 调用
fun reportFirstOpenAppByJs() {
	reportFirstOpenApp();
}
// 供 JS 调用
fun report_adsByJs(behavior: String, channel: String, clientInfo: String, options: MyApiOptionsJSONObject) {
	// Uses the same adaptation; the three JSON strings pass through unparsed until `report_ads`
	// builds the body.
	report_ads(behavior, channel, clientInfo, MyApiOptions(
		param = options.param,
		success = fun(result: MyApiResult) {
			options.success?.invoke(result)
		},
		fail = fun(error: MyApiFail) {
			options.fail?.invoke(error)
		},
		complete = fun(result: Any) {
			options.complete?.invoke(result)
		},
	));
}
