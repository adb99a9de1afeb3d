// Stand-in for the uni-app runtime: marks the setter of a component property.
package com.taobao.weex.ui.component

annotation class WXComponentProp(val name: String)
