// Stand-in for the uni-app runtime: the app page, holding its Context; the newest page is the current one.
package io.dcloud.feature.uniapp

import android.content.Context
import io.dcloud.uts.UTSAndroid

class UniSDKInstance(val context: Context) {
  init {
    UTSAndroid.page = this
  }
}
