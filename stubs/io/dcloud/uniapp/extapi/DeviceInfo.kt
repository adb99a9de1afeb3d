// Stand-in for the uni-app runtime: the device info API, read off the current page's device.
package io.dcloud.uniapp.extapi

import android.os.Build
import android.provider.Settings
import io.dcloud.uts.UTSAndroid

class GetDeviceInfoResult(val deviceId: String?, val romName: String)

fun getDeviceInfo(options: Any?): GetDeviceInfoResult {
  val resolver = UTSAndroid.page!!.context.contentResolver
  return GetDeviceInfoResult(Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID), Build.DISPLAY)
}
