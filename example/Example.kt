/*
 * Runs the app-webview component headless under Robolectric, with a fixed app version and Android
 * ID, and prints its user agent, each newly loaded url and the data behind every evaluateJs event.
 * Bridge calls are found by reflection, and the main looper is idled after the url is set and
 * after each call so posted work runs first.
 */
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import io.dcloud.feature.uniapp.UniSDKInstance
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.appWebview.UtsWebviewComponent

/** Plays the app page: mounts <app-webview>, sets its url, and makes the page's `jsAndroid` calls given in -Djs. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = "1.0.0"
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978")
    val component = UtsWebviewComponent(UniSDKInstance(activity), null, null)
    val layout = component.mount()!!
    activity.setContentView(layout)
    // Child 0 is the progress bar, so the WebView sits at index 1.
    val view = layout.getChildAt(1) as WebView
    val webview = shadowOf(view)
    component.on("evaluateJs") { component.getEvaluateData { println("evaluateJs: $it") } }
    println("user agent: " + view.settings.userAgentString)

    var loaded: String? = null
    fun idle() {
      shadowOf(Looper.getMainLooper()).idle()
      if (webview.lastLoadedUrl != loaded) println("loaded: " + webview.lastLoadedUrl.also { loaded = it })
    }
    component.componentSetUrl(System.getProperty("url", "https://example.com/"))
    idle()
    val bridge = webview.getJavascriptInterface("jsAndroid")
    for (call in System.getProperty("js", "").split(';').filter { it.isNotBlank() }) {
      // Example: -Djs="getIdfv;pay:S1,wx,{}" calls getIdfv() and then pay("S1", "wx", "{}"); every
      // argument is a String, and none can hold a comma or semicolon.
      val args = if (':' in call) call.substringAfter(':').split(',') else emptyList()
      bridge.javaClass.methods.first {
        it.name == call.substringBefore(':') && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
      }.invoke(bridge, *args.toTypedArray())
      idle()
    }
  }
}
