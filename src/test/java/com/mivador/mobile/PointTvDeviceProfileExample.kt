/*
 * Runs the module once under Robolectric as a React Native host would: it gets the module from the
 * package, resumes a real activity so the module has a current activity, then calls
 * getProfileInfo, isAutoUpdateSupported, getInstallerPackageName, installApk and markFullyDrawn
 * and prints each result. It asserts nothing, so it shows the output rather than checking it.
 */
package com.mivador.mobile

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does React Native's part: registers the package, resumes an activity and calls each job. */
@RunWith(RobolectricTestRunner::class)
class PointTvDeviceProfileExample {
  @Test
  fun run() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val module = PointTvDeviceProfilePackage().createNativeModules(context).single() as PointTvDeviceProfileModule
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)

    val profile = RecordingPromise()
    module.getProfileInfo(profile)
    println("${module.getName()}.getProfileInfo: $profile")
    println("isAutoUpdateSupported: ${module.isAutoUpdateSupported()}")
    println("getInstallerPackageName: \"${module.getInstallerPackageName()}\"")
    val install = RecordingPromise()
    module.installApk("content://com.mivador.mobile.files/update.apk", install)
    println("installApk: $install")
    module.markFullyDrawn()
    // The markFullyDrawn report only shows up after the work queued on the main looper has run.
    shadowOf(Looper.getMainLooper()).idle()
    println("markFullyDrawn: reported ${shadowOf(activity).reportFullyDrawn}")
  }
}
