/*
 * Native web view component. NVLoad builds a vertical layout with a 6-pixel progress bar above a
 * WebView. It also wires up the chrome client, the navigation client and the "jsAndroid" bridge,
 * and rewrites the user agent. Page events land in the shared evaluateResult and surface as
 * "evaluateJs"; script code then calls getEvaluateData to read them. Setting the url prop fires
 * the watcher from $init, which calls reload. reload records the host that isTrusted checks links
 * and permissions against. The JS methods run with uiThread = false, so those that touch the
 * WebView post that work to the main dispatcher.
 */
package uts.sdk.modules.appWebview

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.component.UTSSize
import io.dcloud.uts.console
import io.dcloud.uts.replace
import io.dcloud.uts.toString

open class UtsWebviewComponent : UTSComponent<LinearLayout> {
  constructor(instance: UniSDKInstance?, parent: AbsVContainer<*>?, componentData: AbsComponentData<*>?) : super(instance, parent, componentData)

  override fun created() {}

  private var webChromeClient: MyWebChromeClient? = null;
  private var webview: WebView? = null
  //应用自己加载的站点：只有它的网页留在 WebView 中，并获得权限
  private var host: String? = null

  fun isTrusted(page: String?): Boolean {
    return host != null && page != null && Uri.parse(page).host == host
  }

  override fun NVLoad(): LinearLayout? {
    val context = `$androidContext`!!
    val activity = UTSAndroid.getUniActivity()
    val pb = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    webview = WebView(context)
    // 使用自定义的 MyWebViewClient 来处理 WebView 的各种事件
    webview?.webViewClient = MyWebViewClient(activity, this)
    webview?.setDownloadListener(MyDownloadListener(this,evaluateResult))
    webChromeClient = MyWebChromeClient(activity, pb, this,evaluateResult)
    webview?.webChromeClient = webChromeClient

    var settings: WebSettings? = webview?.getSettings();
    settings?.javaScriptEnabled = true;//设置支持javaScript脚本
    settings?.domStorageEnabled = true;// 设置适应Html5的一些方法//设置支持JS脚本语言
    settings?.loadWithOverviewMode = true;//设置此属性，可以使webview更适应手机屏幕
    settings?.setUseWideViewPort(true);//设置此属性，可任意比例缩放大视图
    settings?.builtInZoomControls = true; // 设置显示放大缩小

    var ua = settings?.userAgentString //获取原有通过userAgent,在原基础上追加 添加自定义信息
    ua = "$ua AXINFU2.0"
    ua = "$ua YhkjApp/${UTSAndroid.getAppVersion()["name"].toString(10)}"
    //去掉 uni-app 和 Html5Plus 标识
    ua= ua?.replace("uni-app","")?.replace("Html5Plus","")?.trim()
    settings?.userAgentString=ua

    //按照网页要求的名称+对应的对象添加
    webview?.addJavascriptInterface(MJavascriptInterface(this), "jsAndroid")
    val layout = LinearLayout(context);
    layout.orientation = LinearLayout.VERTICAL
    //ProgressBar
    layout.addView(pb, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6))
    //WebView
    layout.addView(webview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return layout
  }

  @JSMethod(uiThread = false)
  fun getEvaluateData(call: UniJSCallback) {
    // Reading does not clear the event, so repeated calls return the same values until a new event
    // arrives.
    call.invoke(_uO("name" to evaluateResult.name, "data" to evaluateResult.data))
  }

  @JSMethod(uiThread = false)
  fun reload(url: String) {
    // The host is recorded before loading. A url with no host gives null, and then isTrusted
    // rejects every page.
    host = Uri.parse(url).host
    UTSAndroid.getDispatcher("main").async({ _ -> webview?.loadUrl(url) }, null)
  }

  @JSMethod(uiThread = false)
  fun receiveMsgFromNative(msg: String?) {
    // 转义反斜杠、单引号和换行，避免消息内容破坏 JS 字符串；% 写作 %25，因为 javascript: 地址会被解码
    val url="javascript:receiveMsgFromNative('${msg?.replace("\\", "\\\\", false)?.replace("'", "\\'", false)?.replace("\n", "\\n", false)?.replace("\r", "\\r", false)?.replace("%", "%25", false)}')"
    console.log(msg)
    UTSAndroid.getDispatcher("main").async({ _ ->
      webview?.loadUrl(url)
    }, null)
  }

  @JSMethod(uiThread = false)
  fun canGoBack(call: UniJSCallback) {
    // The history is read on the main thread, and the callback is invoked from there.
    UTSAndroid.getDispatcher("main").async({ _ ->
      call.invoke(_uO("canGoBack" to webview?.canGoBack()))
    }, null)
  }

  @JSMethod(uiThread = false)
  fun goBack() {
    UTSAndroid.getDispatcher("main").async({ _ ->
      webview?.goBack()
    }, null)
  }

  @JSMethod(uiThread = false)
  fun activityResult(requestCode: Int, resultCode: Int, data: String) {
    console.log(requestCode)
    console.log(data)
    // data is passed on as the chosen path. MyWebChromeClient ignores any code other than its
    // chooser code.
    UTSAndroid.getDispatcher("main").async({ _ ->
      //方法可以在主线程或者后台线程异步执行
      webChromeClient?.activityResult(requestCode, resultCode, data)
    }, null)
  }

  override fun `$init`() {
    // Every url value set through componentSetUrl reaches reload, which loads the page and resets
    // the trusted host.
    `$watch`("url", { value: String, oldValue: String ->
      reload(value)
    })
  }

  var url: String = ""
  @WXComponentProp(name = "url")
  open fun componentSetUrl(value: String) {
    url = value
    `$componentWatchDispatch`("url", value)
  }

  /**
   * Accepts whatever size the layout offers.
   */
  override fun NVMeasure(size: UTSSize): UTSSize {
    return size
  }
}
