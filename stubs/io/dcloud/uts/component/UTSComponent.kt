// Stand-in for the uni-app runtime: the base of a native component, with the host's mount, events and watchers.
package io.dcloud.uts.component

import android.content.Context
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

class UTSSize(var width: Float, var height: Float)

abstract class UTSComponent<T>(val instance: UniSDKInstance?, parent: AbsVContainer<*>?, componentData: AbsComponentData<*>?) {
  val `$androidContext`: Context? get() = instance?.context
  private val listeners = mutableMapOf<String, MutableList<() -> Unit>>()
  private val watchers = mutableMapOf<String, (Any?, Any?) -> Unit>()
  private val watched = mutableMapOf<String, Any?>()

  open fun `$init`() {}
  open fun created() {}
  abstract fun NVLoad(): T?
  open fun NVMeasure(size: UTSSize): UTSSize = size

  /** The host mounts the component: its lifecycle runs and its view is made. */
  fun mount(): T? {
    `$init`()
    created()
    return NVLoad()
  }

  /** The app page listens to an event of the component. */
  fun on(event: String, listener: () -> Unit) {
    listeners.getOrPut(event) { mutableListOf() }.add(listener)
  }

  fun `$emit`(event: String) {
    listeners[event]?.toList()?.forEach { it() }
  }

  /** The watcher starts from the property's value when it is added. */
  @Suppress("UNCHECKED_CAST")
  fun <V> `$watch`(name: String, callback: (V, V) -> Unit) {
    watchers[name] = callback as (Any?, Any?) -> Unit
    watched[name] = javaClass.getMethod("get" + name.replaceFirstChar { it.uppercase() }).invoke(this)
  }

  fun `$componentWatchDispatch`(name: String, value: Any?) {
    val old = watched.put(name, value)
    watchers[name]?.invoke(value, old)
  }
}
