// Stand-in for the uni-app runtime: a callback that the app page hands to a component method.
package io.dcloud.feature.uniapp.bridge

fun interface UniJSCallback {
  fun invoke(data: Any?)
}
