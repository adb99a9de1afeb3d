/*
 * Receives calls from page scripts and turns most of them into one shared event. Each such method
 * switches to the main dispatcher, writes the shared evaluateResult fields and then emits
 * "evaluateJs", so the host can read them through getEvaluateData. There is only one
 * EvaluateResult, so a second call that lands before the host reads the first overwrites it. The
 * device methods instead reply at once through receiveMsgFromNative.
 */
package uts.sdk.modules.appWebview

import android.webkit.JavascriptInterface
import io.dcloud.uniapp.extapi.getDeviceInfo
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

//可以通过 <JavascriptInterface> 标注检测哪些方法可以被 JavaScript 脚本调用。没有标注的方法无法被 JavaScript 脚本调用。
open class MJavascriptInterface(private var comp: UtsWebviewComponent) {

    @JavascriptInterface
    fun scan() {
        // Only name is set. data keeps whatever the previous event stored.
        UTSAndroid.getDispatcher("main").async({ _ ->
            evaluateResult.name = "scan"
            comp.`$emit`("evaluateJs")
        }, null)
    }

    @JavascriptInterface
    fun scanBtn() {
        // Raises the same event as scan, so the page may call either name.
        scan()
    }

    //定位服务
    @JavascriptInterface
    fun locationService() {
        UTSAndroid.getDispatcher("main").async({ _ ->
            evaluateResult.name = "locationService"
            comp.`$emit`("evaluateJs")
        }, null)
    }

    //	分享
    @JavascriptInterface
    fun shareHref(data: String) {
        UTSAndroid.getDispatcher("main").async({ _ ->
            evaluateResult.name = "shareHref"
            evaluateResult.data = data
            comp.`$emit`("evaluateJs")
        }, null)
    }

    //获取设备id
    @JavascriptInterface
    fun getIdfv() {
        // Runs on the bridge thread. receiveMsgFromNative posts the script to the main thread
        // itself.
        comp.receiveMsgFromNative(getDeviceInfo(null).deviceId)
    }

    //获取设备名称
    @JavascriptInterface
    fun getDeviceName(){
        comp.receiveMsgFromNative(getDeviceInfo(null).romName)
    }

    /**
     * 发起支付
     *
     * @param {String} serialNo 支付流水号
     * @param {String} channel 三方标识
     * @param {String} payData 发起三方支付的参数
     * */
    @JavascriptInterface
    fun pay(serialNo: String, channel: String, payData: String) {
        UTSAndroid.getDispatcher("main").async({ _ ->
            evaluateResult.name = "pay"
            // The payload is an anonymous UTSJSONObject whose three properties carry the call's
            // arguments.
            evaluateResult.data = object : UTSJSONObject() {
                var serialNo = serialNo
                var channel = channel
                var payData = payData
            }
            comp.`$emit`("evaluateJs")
        }, null)
    }

    //    关闭页面
    @JavascriptInterface
    fun closeWeb() {
        UTSAndroid.getDispatcher("main").async({ _ ->
            evaluateResult.name = "closeWeb"
            comp.`$emit`("evaluateJs")
        }, null)
    }

    //文件下载
    @JavascriptInterface
    fun fileDownload(url: String) {
        UTSAndroid.getDispatcher("main").async({ _ ->
            evaluateResult.name = "fileDownload"
            evaluateResult.data = url
            comp.`$emit`("evaluateJs")
        }, null)
    }

    //把 ticket 交给前端页面，由前端监听回调处理跳转
    @JavascriptInterface
    fun yhThirdAuthTicket(data: String) {
        UTSAndroid.getDispatcher("main").async({ _ ->
            evaluateResult.name = "yhThirdAuthTicket"
            evaluateResult.data = data
            comp.`$emit`("evaluateJs")
        }, null)
    }
}
