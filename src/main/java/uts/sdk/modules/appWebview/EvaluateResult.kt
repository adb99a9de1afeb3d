/*
 * Holds the name and payload of the latest page event.
 */
package uts.sdk.modules.appWebview

open class EvaluateResult {
  lateinit var name: String
  lateinit var data: Any

  constructor() {
    name = ""
    data = ""
  }
}

//最近一次事件，由 getEvaluateData 读取
val evaluateResult = EvaluateResult()
