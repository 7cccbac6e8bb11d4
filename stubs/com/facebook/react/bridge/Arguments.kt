// Stand-in for React Native's Arguments and WritableMap (React Native's Android library is not served here).
package com.facebook.react.bridge

class WritableMap {
  private val values = HashMap<String, Any?>()

  fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun putInt(key: String, value: Int) { values[key] = value }
  fun putString(key: String, value: String?) { values[key] = value }
  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}
