// Stand-in for the uni-app runtime: marks a component method that the app page may call.
package com.taobao.weex.annotation

annotation class JSMethod(val uiThread: Boolean = true)
