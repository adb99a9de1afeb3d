package uts.sdk.modules.appWebview

open class EvaluateResult {
  lateinit var name: String
  lateinit var data: Any

  constructor() {
    name = ""
    data = ""
  }
}
