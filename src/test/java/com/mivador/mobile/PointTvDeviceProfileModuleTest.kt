/*
 * Checks PointTvDeviceProfileModule under Robolectric, using shadowed system services and a
 * shadowed package manager, with RecordingPromise capturing how each call settles. JUnit builds a
 * fresh context, module and activity for each test, and the module sees no current activity until
 * a test calls onHostResume. The settings tests cover a held install, which either an activity
 * result or the next resume must settle exactly once.
 */
package com.mivador.mobile

import android.app.Activity
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Records how the module settles a promise, as the JavaScript side would see it. */
class RecordingPromise : Promise {
  /**
   * Counts every resolve and reject, so tests can tell a pending promise (0) from one settled
   * exactly once (1).
   */
  var settled = 0
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { settled++; this.value = value }
  /**
   * Both shorter overloads pass through the three-argument reject, so each rejection is counted
   * once and its message lands in value.
   */
  override fun reject(code: String, message: String?) = reject(code, message, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)
  override fun reject(code: String, message: String?, throwable: Throwable?) { settled++; this.code = code; value = message }
  override fun toString() = code?.let { "rejected $it: $value" } ?: "resolved ${(value as? WritableMap)?.toHashMap() ?: value}"
}

@RunWith(RobolectricTestRunner::class)
class PointTvDeviceProfileModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = ReactApplicationContext(app)
  private val module = PointTvDeviceProfilePackage().createNativeModules(context).single() as PointTvDeviceProfileModule
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val packageManager = shadowOf(app.packageManager)
  private val promise = RecordingPromise()
  private val apk = "content://com.mivador.mobile.files/update.apk"

  /**
   * Registers a dummy activity for the filter, adding CATEGORY_DEFAULT because implicit intents
   * passed to startActivity only resolve to filters in that category.
   */
  private fun handles(filter: IntentFilter) {
    // Naming the component after the filter's first action lets the installer and settings
    // handlers coexist in one test.
    val component = ComponentName("android", "Handler${filter.getAction(0)}")
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
  }

  private fun handlesInstall() =
    handles(IntentFilter(Intent.ACTION_VIEW).apply { addDataType("application/vnd.android.package-archive") })

  /**
   * Leaves an install pending: installs are not allowed, so installApk must open the
   * unknown-sources screen for result 41001 without settling.
   */
  private fun waitForSettings() {
    context.onHostResume(activity)
    packageManager.setCanRequestPackageInstalls(false)
    handles(IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply { addDataScheme("package") })
    module.installApk(apk, promise)
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(41001, request.requestCode)
    assertEquals(Uri.parse("package:com.mivador.mobile"), request.intent.data)
    assertEquals(0, promise.settled)
  }

  private fun assertInstallerStarted() {
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(Uri.parse(apk), intent.data)
    assertEquals(1, promise.settled)
    assertNull(promise.code)
  }

  @Test
  fun getProfileInfoReportsMemoryBuildAndUiMode() {
    // Each shadowed value should come back under its own key, with UI_MODE_TYPE_TELEVISION
    // reported as the string television.
    shadowOf(app.getSystemService(ActivityManager::class.java)).apply { setIsLowRamDevice(true); setMemoryClass(96) }
    shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    ShadowBuild.setModel("Box 4K")
    module.getProfileInfo(promise)
    val info = (promise.value as WritableMap).toHashMap()
    assertEquals(true, info["isLowRamDevice"])
    assertEquals(96, info["memoryClass"])
    assertEquals("Box 4K", info["model"])
    assertEquals("television", info["uiModeType"])
  }

  @Test
  fun autoUpdateIsSupportedByTheManifestPermission() = assertTrue(module.isAutoUpdateSupported())

  @Test
  fun getInstallerPackageNameGivesTheInstallingPackage() {
    // Both install-source packages get the same name, so this passes whichever one the module
    // reports.
    packageManager.setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    assertEquals("com.android.vending", module.getInstallerPackageName())
  }

  @Test
  fun installApkStartsTheInstallerWhenAllowed() {
    context.onHostResume(activity)
    packageManager.setCanRequestPackageInstalls(true)
    handlesInstall()
    module.installApk(apk, promise)
    assertInstallerStarted()
  }

  @Test
  fun markFullyDrawnReportsOnTheCurrentActivity() {
    context.onHostResume(activity)
    module.markFullyDrawn()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(activity).reportFullyDrawn)
  }

  @Test
  fun grantedInSettingsStartsTheInstallerOnce() {
    handlesInstall()
    waitForSettings()
    // The permission is granted while the settings screen is open, so the activity result has to
    // check it again and start the installer.
    packageManager.setCanRequestPackageInstalls(true)
    context.onActivityResult(activity, 41001, Activity.RESULT_OK, null)
    assertInstallerStarted()
    // A later resume also triggers the check, but it must not settle the promise a second time.
    context.onHostResume(activity)
    assertEquals(1, promise.settled)
  }

  @Test
  fun deniedInSettingsRejects() {
    waitForSettings()
    // No activity result arrives here: coming back with the permission still off is enough to
    // reject.
    context.onHostResume(activity)
    assertEquals("INSTALL_PERMISSION_DENIED", promise.code)
  }

  @Test
  fun secondInstallIsRejectedWhileOneIsPending() {
    waitForSettings()
    val second = RecordingPromise()
    module.installApk(apk, second)
    assertEquals("INSTALL_IN_PROGRESS", second.code)
    assertEquals(0, promise.settled)
  }

  @Test
  fun installApkFailsWithoutActivityInstallerOrSettings() {
    // No host resume has happened yet, so the module has no current activity; the next two cases
    // are installs not allowed with no settings handler, then installs allowed with no installer.
    module.installApk(apk, promise)
    assertEquals("INSTALL_ERROR", promise.code)

    context.onHostResume(activity)
    packageManager.setCanRequestPackageInstalls(false)
    val noSettings = RecordingPromise()
    module.installApk(apk, noSettings)
    assertEquals("INSTALL_ERROR", noSettings.code)

    packageManager.setCanRequestPackageInstalls(true)
    val noInstaller = RecordingPromise()
    module.installApk(apk, noInstaller)
    assertEquals("INSTALL_ERROR", noInstaller.code)
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun invalidateRejectsThePendingInstall() {
    waitForSettings()
    module.invalidate()
    // The resume after invalidate must not settle the promise again: settled stays 1, and the code
    // is not replaced by a denial.
    context.onHostResume(activity)
    assertEquals("INSTALL_ERROR", promise.code)
    assertEquals(1, promise.settled)
  }
}
