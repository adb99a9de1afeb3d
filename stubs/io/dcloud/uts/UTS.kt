// Stand-in for the uni-app runtime: the UTS helpers that the component calls.
package io.dcloud.uts

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.dcloud.feature.uniapp.UniSDKInstance
import org.json.JSONObject

object UTSAndroid {
  var page: UniSDKInstance? = null

  class Dispatcher {
    fun async(action: (Any?) -> Unit, param: Any?) {
      Handler(Looper.getMainLooper()).post { action(param) }
    }
  }

  /**
   * This stub ignores the name and posts every action to the main looper, while the uni-app
   * runtime picks the thread by name, with "io" giving a background thread.
   */
  fun getDispatcher(name: String?): Dispatcher = Dispatcher()

  fun getUniActivity(): Activity? = page?.context as? Activity

  fun getAppVersion(): UTSJSONObject {
    val context = page!!.context
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    return _uO("name" to info.versionName, "code" to info.longVersionCode)
  }
}

/** Keys set when made, and the properties that a subclass declares. */
open class UTSJSONObject(vararg pairs: Pair<String, Any?>) {
  private val entries = linkedMapOf(*pairs)

  fun toMap(): Map<String, Any?> {
    val declared = javaClass.declaredFields.filter { it.declaringClass != UTSJSONObject::class.java && !it.isSynthetic }
      .associate { it.isAccessible = true; it.name to it.get(this) }
    return (entries + declared).mapValues { (it.value as? UTSJSONObject)?.toMap() ?: it.value }
  }

  operator fun get(key: String): Any? = toMap()[key]

  override fun toString(): String = JSONObject(toMap()).toString()
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(*pairs)

object console {
  fun log(vararg args: Any?) {
    println(args.joinToString(" "))
  }
}

/** JavaScript's String.replace with a string: the first match only. */
fun String.replace(search: String, replacement: String): String = replaceFirst(search, replacement)

fun Any?.toString(radix: Int): String = when (this) {
  is Int -> Integer.toString(this, radix)
  is Long -> java.lang.Long.toString(this, radix)
  else -> toString()
}
