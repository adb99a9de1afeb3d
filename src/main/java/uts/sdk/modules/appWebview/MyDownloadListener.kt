/*
 * Stores each WebView download as a "fileDownload" result holding only the url in the shared
 * EvaluateResult, then emits evaluateJs so listeners can read it.
 */
package uts.sdk.modules.appWebview

import android.webkit.DownloadListener

//网页下载文件，交给前端页面处理
class MyDownloadListener(
  private val component: UtsWebviewComponent,
  private val evaluateResult: EvaluateResult
) : DownloadListener {
  override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
    evaluateResult.name = "fileDownload"
    evaluateResult.data = url
    component.`$emit`("evaluateJs")
  }
}
