/*
 * A React Native native module that reports device memory, build and UI-mode details to
 * JavaScript, says whether the app declares the install-packages permission and which package
 * installed it, and hands an APK content URI to the system package installer. installApk keeps at
 * most one promise and URI. On Android O and later, when installs from this app are not yet
 * allowed, it opens the unknown-sources settings screen and sets a waiting flag. The next activity
 * result or host resume then either launches the installer or rejects with a permission-denied
 * code. The promise resolves once the installer activity is started, not when installation
 * finishes.
 */
package com.mivador.mobile

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

/**
 * Registers itself as activity and lifecycle listener in init so it sees the return from settings;
 * invalidate removes both listeners.
 */
class PointTvDeviceProfileModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener, LifecycleEventListener {
  companion object {
    private const val INSTALL_ERROR = "INSTALL_ERROR"
    private const val INSTALL_PERMISSION_DENIED = "INSTALL_PERMISSION_DENIED"
    private const val INSTALL_IN_PROGRESS = "INSTALL_IN_PROGRESS"
    /**
     * onActivityResult ignores every other request code.
     */
    private const val REQUEST_UNKNOWN_APP_SOURCES = 41001
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
  }

  private val appContext = reactContext
  /**
   * A non-null value means an install flow is running, and a second installApk call is rejected.
   * clearPendingInstall resets it together with the URI and the waiting flag.
   */
  private var pendingInstallPromise: Promise? = null
  private var pendingInstallUri: Uri? = null
  /**
   * True only between opening settings and the next result or resume, so ordinary resumes do
   * nothing.
   */
  private var waitingForUnknownSourcesPermission = false

  init {
    reactContext.addActivityEventListener(this)
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = "PointTvDeviceProfile"

  @ReactMethod
  fun getProfileInfo(promise: Promise) {
    try {
      val activityManager =
        appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val uiModeManager = appContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

      // Null Build fields become empty strings, so JavaScript always receives strings.
      val info: WritableMap = Arguments.createMap().apply {
        putBoolean("isLowRamDevice", activityManager.isLowRamDevice)
        putInt("memoryClass", activityManager.memoryClass)
        putInt("largeMemoryClass", activityManager.largeMemoryClass)
        putString("brand", Build.BRAND ?: "")
        putString("manufacturer", Build.MANUFACTURER ?: "")
        putString("model", Build.MODEL ?: "")
        putString("device", Build.DEVICE ?: "")
        putString("product", Build.PRODUCT ?: "")
        putString("uiModeType", uiModeTypeToString(uiModeManager.currentModeType))
      }

      promise.resolve(info)
    } catch (error: Throwable) {
      promise.reject("POINT_TV_DEVICE_PROFILE", error)
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isAutoUpdateSupported(): Boolean {
    return try {
      val packageInfo = appContext.packageManager.getPackageInfo(
        appContext.packageName,
        PackageManager.GET_PERMISSIONS
      )

      // Checks only that the manifest requests REQUEST_INSTALL_PACKAGES, not that it is granted;
      // null permissions or a failed lookup give false.
      packageInfo.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) ?: false
    } catch (_: Exception) {
      false
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getInstallerPackageName(): String {
    return try {
      val packageManager = appContext.packageManager
      val packageName = appContext.packageName

      // API 30 and later use getInstallSourceInfo, older versions use the deprecated call; no
      // installer or any exception yields an empty string.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        packageManager.getInstallSourceInfo(packageName).installingPackageName ?: ""
      } else {
        @Suppress("DEPRECATION")
        packageManager.getInstallerPackageName(packageName) ?: ""
      }
    } catch (_: Exception) {
      ""
    }
  }

  @ReactMethod
  fun installApk(contentUri: String, promise: Promise) {
    try {
      val activity = currentActivity
      if (activity == null) {
        promise.reject(INSTALL_ERROR, "No hay activity disponible")
        return
      }

      // Checked before storing anything, so the earlier caller's promise is not overwritten.
      if (pendingInstallPromise != null) {
        promise.reject(INSTALL_IN_PROGRESS, "Ya hay una instalación pendiente")
        return
      }

      pendingInstallUri = Uri.parse(contentUri)
      pendingInstallPromise = promise

      // canRequestPackageInstalls exists from API 26, which the first check guarantees through
      // short-circuiting. The promise stays pending while the user is in settings.
      if (shouldRequestUnknownSourcesPermission() && !appContext.packageManager.canRequestPackageInstalls()) {
        waitingForUnknownSourcesPermission = true
        openUnknownSourcesSettings(activity)
        return
      }

      launchInstaller(activity, requireNotNull(pendingInstallUri))
    } catch (error: Exception) {
      // Resets state so a failed attempt does not block later calls with INSTALL_IN_PROGRESS.
      clearPendingInstall()
      promise.reject(INSTALL_ERROR, error.message ?: "Error al lanzar el instalador", error)
    }
  }

  @ReactMethod
  fun markFullyDrawn() {
    // reportFullyDrawn is called on the UI thread; with no current activity nothing happens.
    currentActivity?.runOnUiThread {
      currentActivity?.reportFullyDrawn()
    }
  }

  override fun invalidate() {
    appContext.removeActivityEventListener(this)
    appContext.removeLifecycleEventListener(this)
    // Rejects a still-pending install so the JavaScript caller is not left waiting.
    rejectPendingInstall(INSTALL_ERROR, "El flujo de instalación se canceló antes de completarse")
    super.invalidate()
  }

  override fun onActivityResult(
    activity: Activity?,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    if (requestCode != REQUEST_UNKNOWN_APP_SOURCES) {
      return
    }

    // This callback and onHostResume can both fire on return. The first one launches or rejects
    // and clears the flag, so the second one returns early.
    continuePendingInstallIfPossible(resolveAfterSettingsReturn = true)
  }

  override fun onNewIntent(intent: Intent?) = Unit

  override fun onHostResume() {
    // Lets a return from settings that arrives only as a resume still continue the flow.
    continuePendingInstallIfPossible(resolveAfterSettingsReturn = true)
  }

  override fun onHostPause() = Unit

  override fun onHostDestroy() = Unit

  private fun continuePendingInstallIfPossible(resolveAfterSettingsReturn: Boolean) {
    if (!waitingForUnknownSourcesPermission) {
      return
    }

    // Without an activity the state is kept for a later callback.
    val activity = currentActivity ?: return
    val pendingUri = pendingInstallUri
    if (pendingUri == null) {
      rejectPendingInstall(INSTALL_ERROR, "No hay un APK pendiente para instalar")
      return
    }

    if (appContext.packageManager.canRequestPackageInstalls()) {
      waitingForUnknownSourcesPermission = false
      launchInstaller(activity, pendingUri)
      return
    }

    // Both callers pass true, so a missing permission after returning always rejects.
    if (resolveAfterSettingsReturn) {
      rejectPendingInstall(
        INSTALL_PERMISSION_DENIED,
        "No se otorgó permiso para instalar actualizaciones"
      )
    }
  }

  private fun launchInstaller(activity: Activity, uri: Uri) {
    try {
      // The clip data plus the read grant let the installer read the content URI.
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, APK_MIME_TYPE)
        clipData = ClipData.newRawUri(appContext.packageName, uri)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }

      // Rejects instead of letting startActivity throw when no app handles APK views.
      if (intent.resolveActivity(appContext.packageManager) == null) {
        rejectPendingInstall(
          INSTALL_ERROR,
          "No hay un instalador de paquetes disponible en el dispositivo"
        )
        return
      }

      activity.startActivity(intent)
      // Resolves with null right after the installer opens; the install outcome is not reported.
      resolvePendingInstall()
    } catch (error: Throwable) {
      rejectPendingInstall(INSTALL_ERROR, error.message ?: "Error al lanzar el instalador", error)
    }
  }

  private fun openUnknownSourcesSettings(activity: Activity) {
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
      // The package: URI opens the settings page for this app specifically.
      data = Uri.parse("package:${appContext.packageName}")
    }

    if (intent.resolveActivity(appContext.packageManager) == null) {
      rejectPendingInstall(
        INSTALL_ERROR,
        "No se pudo abrir la configuración para permitir instalaciones"
      )
      return
    }

    // The result comes back to onActivityResult under REQUEST_UNKNOWN_APP_SOURCES.
    activity.startActivityForResult(intent, REQUEST_UNKNOWN_APP_SOURCES)
  }

  private fun shouldRequestUnknownSourcesPermission(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
  }

  private fun uiModeTypeToString(uiModeType: Int): String {
    // For example, UI_MODE_TYPE_TELEVISION maps to "television"; any unlisted type maps to
    // "unknown".
    return when (uiModeType) {
      Configuration.UI_MODE_TYPE_DESK -> "desk"
      Configuration.UI_MODE_TYPE_NORMAL -> "normal"
      Configuration.UI_MODE_TYPE_TELEVISION -> "television"
      Configuration.UI_MODE_TYPE_WATCH -> "watch"
      Configuration.UI_MODE_TYPE_CAR -> "car"
      Configuration.UI_MODE_TYPE_VR_HEADSET -> "vr"
      else -> "unknown"
    }
  }

  private fun rejectPendingInstall(code: String, message: String, error: Throwable? = null) {
    // The promise is read before state is cleared, so state resets even when no promise exists;
    // the throwable is forwarded only if given.
    val promise = pendingInstallPromise
    clearPendingInstall()
    if (promise == null) {
      return
    }

    if (error != null) {
      promise.reject(code, message, error)
    } else {
      promise.reject(code, message)
    }
  }

  private fun resolvePendingInstall() {
    val promise = pendingInstallPromise
    clearPendingInstall()
    promise?.resolve(null)
  }

  private fun clearPendingInstall() {
    pendingInstallPromise = null
    pendingInstallUri = null
    waitingForUnknownSourcesPermission = false
  }
}
