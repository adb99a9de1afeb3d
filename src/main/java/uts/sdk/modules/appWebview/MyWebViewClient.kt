package uts.sdk.modules.appWebview

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.dcloud.uts.console

/**
 * 自定义WebViewClient类，用于处理WebView的各种事件
 */
open class MyWebViewClient : WebViewClient {
  private val activity: Activity?
  private var comp:UtsWebviewComponent
  constructor(activity: Activity?, comp: UtsWebviewComponent) : super() {
    this.activity = activity
    this.comp = comp
  }
  /**
   * 处理URL跳转事件，可以在此拦截特定URL并执行自定义操作
   * @param webview WebView实例
   * @param url 即将跳转的URL
   * @return 返回true表示拦截该URL，不进行跳转；返回false则继续正常跳转
   */
  override fun shouldOverrideUrlLoading(webview: WebView?, url: String): Boolean {
    //Handle intent
    try {
      if (!url.startsWith("http") || !comp.isTrusted(url) && !url.contains("//www.close.com/")) {//处理自定义scheme.scheme可以完成自定义动作，也就是实现js方法调用，而不是仅仅用来跳转。应用站点以外的网页也交给外部打开，不在 WebView 中调用 jsAndroid
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity!!.startActivity(intent)
        return true
      }
    } catch (e: Exception) {
      //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
      //没有可用活动来处理意图的异常
      //AndroidRuntime: android.content.ActivityNotFoundException: No Activity found to handle Intent
      console.log("shouldOverrideUrlLoading", "跳转自定义 scheme 失败:" + e, " at uni_modules/app-webview/utssdk/app-android/index.vue:219")
      return true
    }
    if (url.contains("//www.close.com/")) {
      evaluateResult.name="closeWeb"
      comp.`$emit`("evaluateJs")
      return true
    }
    return false
  }

  /**
   * 页面开始加载时的回调方法
   * @param view WebView实例
   * @param url 开始加载的URL
   * @param favicon 网站图标
   */
  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    super.onPageStarted(view, url, favicon)
    // 可以显示加载进度条等
    console.log("WebView", "开始加载页面:$url", " at uni_modules/app-webview/utssdk/app-android/index.vue:219")
  }

  /**
   * 页面加载完成时的回调方法
   * @param view WebView实例
   * @param url 加载完成的URL
   */
  override fun onPageFinished(view: WebView?, url: String?) {
    super.onPageFinished(view, url)
    // 可以隐藏加载进度条等
    console.log("WebView", "页面加载完成:$url", " at uni_modules/app-webview/utssdk/app-android/index.vue:224")
  }

  /**
   * 页面加载错误时的回调方法
   * @param view WebView实例
   * @param request 请求信息
   * @param error 错误信息
   */
  override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
    super.onReceivedError(view, request, error)
    // 处理加载错误，如显示错误页面等
    console.log("WebView", "加载错误: ${error?.description}", " at uni_modules/app-webview/utssdk/app-android/index.vue:233")
    console.log("WebView", "错误码: ${error?.errorCode}", " at uni_modules/app-webview/utssdk/app-android/index.vue:234")
    console.log("WebView", "请求URL: ${request?.url}", " at uni_modules/app-webview/utssdk/app-android/index.vue:235")
  }
}
