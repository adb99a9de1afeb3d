/*
 * Robolectric tests that drive UtsWebviewComponent as the uni-app host would. Before each test it
 * is mounted on a fresh activity with a known default user agent, app version and Android ID, and
 * every evaluateJs event is collected as a name and data pair read through getEvaluateData. Tests
 * then poke the WebView's shadow clients, the jsAndroid bridge or component methods. They idle the
 * main looper before they check the last loaded url, the collected events or captured console
 * output.
 */
package uts.sdk.modules.appWebview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.View.MeasureSpec
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSSize
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings

@RunWith(RobolectricTestRunner::class)
class UtsWebviewComponentTest {
  private lateinit var activity: Activity
  private lateinit var component: UtsWebviewComponent
  private lateinit var layout: LinearLayout
  private lateinit var webview: WebView
  /**
   * Filled in emit order; tests compare whole lists, so an extra or missing event fails them.
   */
  private val events = mutableListOf<Pair<Any?, Any?>>()

  @Before
  fun mount() {
    // Set before mount so the user agent the component builds starts from a known string; see the
    // worked result in the first test.
    RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 uni-app Html5Plus/1.0")
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // This version becomes the YhkjApp/2.1 suffix of the user agent.
    shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = "2.1"
    // getIdfv answers with this value.
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
    component = UtsWebviewComponent(UniSDKInstance(activity), null, null)
    layout = component.mount()!!
    activity.setContentView(layout)
    webview = layout.getChildAt(1) as WebView
    // Nested UTSJSONObject data comes back as a plain Map, because the stub's get flattens through
    // toMap; this is why pay's data can be compared with mapOf.
    component.on("evaluateJs") { component.getEvaluateData { val o = it as UTSJSONObject; events += o["name"] to o["data"] } }
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  private fun loaded() = shadowOf(webview).lastLoadedUrl
  private fun bridge() = shadowOf(webview).getJavascriptInterface("jsAndroid") as MJavascriptInterface
  private fun chrome() = shadowOf(webview).webChromeClient

  /**
   * Captures println output, which the stub console.log uses, and restores System.out in finally
   * so a failing block does not silence later tests.
   */
  private fun printed(block: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val old = System.out
    System.setOut(PrintStream(out, true))
    try { block() } finally { System.setOut(old) }
    return out.toString()
  }

  /**
   * Each answer the component gives the chooser callback is appended, with null kept as null; an
   * empty list means the chooser is still waiting.
   */
  private fun choose(): List<List<Uri>?> {
    val files = mutableListOf<List<Uri>?>()
    chrome().onShowFileChooser(webview, ValueCallback { files += it?.toList() }, object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("*/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    })
    return files
  }

  @Test
  fun mountShowsAThinProgressBarOverAWebViewThatFillsTheRest() {
    // The bar measures 6 px tall, so the WebView gets the rest: 1920 - 6 = 1914.
    layout.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
    val pb = layout.getChildAt(0) as ProgressBar
    assertEquals(listOf(1080, 6, 1080, 1914), listOf(pb.measuredWidth, pb.measuredHeight, webview.measuredWidth, webview.measuredHeight))
    assertFalse(pb.isIndeterminate)
    val settings = webview.settings
    assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.loadWithOverviewMode)
    assertTrue(settings.useWideViewPort && settings.builtInZoomControls)
    // From "Mozilla/5.0 uni-app Html5Plus/1.0", "uni-app" and "Html5Plus" are removed, which
    // leaves the double space and "/1.0". " AXINFU2.0 YhkjApp/2.1" is then added, with 2.1 taken
    // from the package version.
    assertEquals("Mozilla/5.0  /1.0 AXINFU2.0 YhkjApp/2.1", settings.userAgentString)
    val shadow = shadowOf(webview)
    assertTrue(shadow.webViewClient is MyWebViewClient && shadow.webChromeClient is MyWebChromeClient)
    assertTrue(shadow.downloadListener is MyDownloadListener && shadow.getJavascriptInterface("jsAndroid") is MJavascriptInterface)
  }

  @Test
  fun urlPropertyAndReloadLoadTheUrl() {
    component.componentSetUrl("https://a.b/1")
    idle()
    assertEquals("https://a.b/1", loaded())
    component.reload("https://a.b/2")
    idle()
    assertEquals("https://a.b/2", loaded())
  }

  @Test
  fun receiveMsgFromNativeEscapesBackslashesAndSingleQuotes() {
    // Raw strings: the input is it's a\b, and the page gets 'it\'s a\\b', with the quote escaped
    // and the backslash doubled.
    component.receiveMsgFromNative("""it's a\b""")
    idle()
    assertEquals("""javascript:receiveMsgFromNative('it\'s a\\b')""", loaded())
  }

  @Test
  fun canGoBackFollowsTheHistoryAndGoBackGoesBack() {
    val answers = mutableListOf<Any?>()
    // canGoBack answers through a callback, so each ask idles the looper before the answer is
    // read.
    val ask = { component.canGoBack { answers += (it as UTSJSONObject)["canGoBack"] }; idle() }
    ask()
    shadowOf(webview).pushEntryToHistory("https://a.b/1")
    shadowOf(webview).pushEntryToHistory("https://a.b/2")
    // With two entries, the current index is 1 and there is one page to go back to; after goBack
    // the index is 0 and there is none.
    ask()
    component.goBack()
    idle()
    ask()
    assertEquals(listOf(false, true, false), answers)
  }

  @Test
  fun bridgeRequestsBecomeEvaluateJsEventsReadByGetEvaluateData() {
    val bridge = bridge()
    bridge.shareHref("https://a.b/s")
    bridge.fileDownload("https://a.b/f.pdf")
    bridge.yhThirdAuthTicket("T1")
    bridge.pay("S1", "wx", "{}")
    bridge.scan()
    bridge.scanBtn()
    bridge.locationService()
    bridge.closeWeb()
    idle()
    val pay = mapOf("serialNo" to "S1", "channel" to "wx", "payData" to "{}")
    // Only the first four calls carry data; scan and scanBtn both report as "scan", so the last
    // four are checked by name only.
    assertEquals(listOf("shareHref" to "https://a.b/s", "fileDownload" to "https://a.b/f.pdf", "yhThirdAuthTicket" to "T1", "pay" to pay), events.take(4))
    assertEquals(listOf("scan", "scan", "locationService", "closeWeb"), events.drop(4).map { it.first })
  }

  @Test
  fun getIdfvAndGetDeviceNameAnswerIntoThePage() {
    bridge().getIdfv()
    idle()
    assertEquals("javascript:receiveMsgFromNative('abc123')", loaded())
    bridge().getDeviceName()
    idle()
    // The device name is Build.DISPLAY, the romName that the stub getDeviceInfo reports.
    assertEquals("javascript:receiveMsgFromNative('${Build.DISPLAY}')", loaded())
  }

  @Test
  fun fileInputOpensAChooserAndHandsThePageTheChosenFile() {
    val files = choose()
    assertEquals("onShowFileChooser", events.single().first)
    val started = shadowOf(activity).nextStartedActivityForResult
    // The started intent is a chooser wrapping the GET_CONTENT request in EXTRA_INTENT, and 10000
    // is the request code that activityResult must match.
    val wanted = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(listOf(10000, Intent.ACTION_GET_CONTENT, "*/*"), listOf(started.requestCode, wanted.action, wanted.type))
    // The chosen file arrives as a path string and is parsed into a Uri for the page.
    component.activityResult(10000, Activity.RESULT_OK, "content://media/1")
    idle()
    assertEquals(listOf(listOf(Uri.parse("content://media/1"))), files)
  }

  @Test
  fun fileUploadWaitsOnOtherCodesCancelsAnOldChooserAndGivesNoFileForABlankPath() {
    val first = choose()
    // Code 1 is not the chooser's request code, so the first chooser stays unanswered.
    component.activityResult(1, Activity.RESULT_OK, "content://media/1")
    idle()
    assertEquals(emptyList<Any>(), first)
    // Opening a new chooser answers the pending one with null.
    val second = choose()
    assertEquals(listOf(null), first)
    // A blank path gives the page null, not a Uri.
    component.activityResult(10000, Activity.RESULT_OK, " ")
    idle()
    assertEquals(listOf(null), second)
  }

  @Test
  fun pageTitleBecomesATitleEvent() {
    chrome().onReceivedTitle(webview, "Home")
    // A null title is sent as an empty string.
    chrome().onReceivedTitle(webview, null)
    assertEquals(listOf("title" to "Home", "title" to ""), events)
  }

  @Test
  fun progressBarShowsTheLoadProgressAndHidesAt100() {
    val pb = layout.getChildAt(0) as ProgressBar
    chrome().onProgressChanged(webview, 40)
    assertEquals(View.VISIBLE to 40, pb.visibility to pb.progress)
    chrome().onProgressChanged(webview, 100)
    assertEquals(View.GONE, pb.visibility)
    // The bar shows again when a later load reports less than 100.
    chrome().onProgressChanged(webview, 60)
    assertEquals(View.VISIBLE to 60, pb.visibility to pb.progress)
  }

  @Test
  fun linksOpenOtherSchemesAndOtherSitesThroughIntentsCloseOnTheCloseUrlAndLoadTheAppSiteInPlace() {
    val client = shadowOf(webview).webViewClient
    // The host of this url is the one treated as the app site.
    component.reload("https://a.b/1")
    for (url in listOf("tel:10086", "http://c.d/")) {
      assertTrue(client.shouldOverrideUrlLoading(webview, url))
      val intent = shadowOf(activity).nextStartedActivity
      assertEquals(Intent.ACTION_VIEW to Uri.parse(url), intent.action to intent.data)
    }
    // Makes startActivity throw ActivityNotFoundException when no activity resolves the intent, so
    // the custom scheme fails, is logged, and the url is still reported as handled.
    shadowOf(activity.application).checkActivities(true)
    val log = printed { assertTrue(client.shouldOverrideUrlLoading(webview, "weixin://pay")) }
    assertTrue(log, log.contains("跳转自定义 scheme 失败:android.content.ActivityNotFoundException"))
    // The close url emits closeWeb instead of loading anything.
    assertTrue(client.shouldOverrideUrlLoading(webview, "https://www.close.com/"))
    assertEquals("closeWeb", events.single().first)
    // A url on the app site's host returns false, so the WebView loads it in place.
    assertFalse(client.shouldOverrideUrlLoading(webview, "https://a.b/"))
  }

  @Test
  fun downloadsBecomeFileDownloadEvents() {
    shadowOf(webview).downloadListener.onDownloadStart("https://a.b/f.zip", "ua", "attachment", "application/zip", 10)
    assertEquals(listOf("fileDownload" to "https://a.b/f.zip"), events)
  }

  @Test
  fun permissionRequestsAndGeolocationPromptsAreGrantedToTheAppSiteAlone() {
    component.reload("https://a.b/1")
    val answers = mutableListOf<Any>()
    for (page in listOf("https://a.b/", "https://c.d/")) {
      chrome().onPermissionRequest(object : PermissionRequest() {
        override fun getOrigin() = Uri.parse(page)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answers.add(resources.toList()) }
        override fun deny() { answers += "denied" }
      })
      chrome().onGeolocationPermissionsShowPrompt(page) { origin, allow, retain -> answers += Triple(origin, allow, retain) }
    }
    val granted = listOf(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), Triple("https://a.b/", true, false))
    assertEquals(granted + listOf("denied", Triple("https://c.d/", false, false)), answers)
  }

  @Test
  fun pageStartFinishAndErrorsAreLogged() {
    val client = shadowOf(webview).webViewClient
    // Only getUrl gives a real value; every other method of the proxy returns false.
    val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
      if (method.name == "getUrl") Uri.parse("https://a.b/x") else false
    } as WebResourceRequest
    val log = printed {
      client.onPageStarted(webview, "https://a.b/", null)
      client.onPageFinished(webview, "https://a.b/")
      client.onReceivedError(webview, request, object : WebResourceError() {
        // The log shows this code as "错误码: -2".
        override fun getErrorCode() = -2
        override fun getDescription() = "net down"
      })
    }
    for (line in listOf("开始加载页面:https://a.b/", "页面加载完成:https://a.b/", "加载错误: net down", "错误码: -2", "请求URL: https://a.b/x")) {
      assertTrue(log, log.contains(line))
    }
  }

  @Test
  fun measureGivesBackTheSizeItWasHanded() {
    val size = UTSSize(1080f, 1920f)
    // The very instance passed in comes back, not a copy of equal size.
    assertSame(size, component.NVMeasure(size))
  }
}
