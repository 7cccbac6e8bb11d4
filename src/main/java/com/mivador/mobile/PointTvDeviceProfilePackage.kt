/*
 * Exposes PointTvDeviceProfileModule to React Native, creating one new module for each context
 * handed in.
 */
package com.mivador.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class PointTvDeviceProfilePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(PointTvDeviceProfileModule(reactContext))
}
