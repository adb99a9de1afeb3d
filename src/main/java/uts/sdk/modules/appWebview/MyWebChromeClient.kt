/*
 * Drives the progress bar and reports page titles and file-chooser openings as "evaluateJs" events
 * through the given EvaluateResult. It grants web permission and geolocation requests by comparing
 * the origin with the component's loaded host. Uploading a file takes two steps. First,
 * onShowFileChooser keeps the page's callback and starts a system chooser. Later, the component
 * passes the chosen path to activityResult, which answers that callback. Only one pending callback
 * is held at a time.
 */
package uts.sdk.modules.appWebview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

class MyWebChromeClient(
  private val activity: Activity?,
  private val pb: ProgressBar,
  private val component: UtsWebviewComponent,
  private val evaluateResult: EvaluateResult
) : WebChromeClient() {
  //如果为空，说明不是之前H5执行的file事件
  private var uploadMessage: ValueCallback<Array<Uri>>? = null

  override fun onProgressChanged(view: WebView?, newProgress: Int) {
    // At 100 the bar is hidden. Any lower value shows it again, so a later navigation brings the
    // bar back.
    if (newProgress == 100) {
      pb.visibility = View.GONE//加载完成
    } else {
      if (pb.visibility == View.GONE) {
        pb.visibility = View.VISIBLE
      }
      pb.progress = newProgress//设置进度值
    }
    super.onProgressChanged(view, newProgress)
  }

  override fun onReceivedTitle(view: WebView?, title: String?) {
    evaluateResult.name = "title"
    evaluateResult.data = title ?: ""
    component.`$emit`("evaluateJs")
  }

  override fun onShowFileChooser(
    webView: WebView,
    filePathCallback: ValueCallback<Array<Uri>>,
    fileChooserParams: FileChooserParams
  ): Boolean {
    evaluateResult.name = "onShowFileChooser"
    component.`$emit`("evaluateJs")
    // An earlier pending request is answered with null before its callback is replaced.
    if (uploadMessage != null) {
      uploadMessage?.onReceiveValue(null)
    }
    uploadMessage = filePathCallback
    openFileChooseProcess()
    // Returning true tells WebView that this client will answer the callback.
    return true
  }

  //交互式对话框始终受浏览器用户界面的约束。应用程序无法显示自定义对话框。此回调的默认操作是返回false。返回true则显示自定义窗口。
  override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
    return super.onJsAlert(view, url, message, result)
  }

  override fun onPermissionRequest(permissionRequest: PermissionRequest) {
    // Grants every requested resource when the origin's host equals the loaded host, and otherwise
    // denies them all.
    if (component.isTrusted(permissionRequest.origin.toString())) permissionRequest.grant(permissionRequest.resources) else permissionRequest.deny()
  }

  override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
    // The false argument means the decision is not retained, so later requests are asked again.
    callback?.invoke(origin, component.isTrusted(origin), false)
  }

  private fun openFileChooseProcess() {
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "*/*"//设置类型
    activity?.startActivityForResult(Intent.createChooser(intent, "选择文件"), FILE_CHOOSER_RESULT_CODE)
  }

  private fun reset(filePathCallback: ValueCallback<Array<Uri>>) {
    filePathCallback.onReceiveValue(null)
  }

  fun activityResult(requestCode: Int, resultCode: Int, path: String?) {
    // Other request codes, or a call with no pending chooser, are ignored and leave uploadMessage
    // as it is. A null or blank path sends null, which WebView takes as a cancelled choice.
    if (requestCode == FILE_CHOOSER_RESULT_CODE && uploadMessage != null && activity != null) {
      val uri:Uri?
      if (path.isNullOrBlank()) {
        uri = null
      } else {
        uri = Uri.parse(path)
      }
      uploadMessage?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
      uploadMessage = null//选择完后置空，下次onShowFileChooser回调才会打开文件夹
    }
  }

  companion object {
    private const val FILE_CHOOSER_RESULT_CODE = 10000
  }
}
