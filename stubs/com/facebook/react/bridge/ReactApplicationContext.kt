// Stand-in for React Native's ReactApplicationContext and ReactContextBaseJavaModule (React Native's
// Android library is not served here). The host calls onHostResume and onActivityResult.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArraySet

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val activityEventListeners = CopyOnWriteArraySet<ActivityEventListener>()
  private val lifecycleEventListeners = CopyOnWriteArraySet<LifecycleEventListener>()

  /**
   * This stub holds the activity by a strong reference, whereas React Native's context keeps it in
   * a WeakReference.
   */
  var currentActivity: Activity? = null
    private set

  fun addActivityEventListener(listener: ActivityEventListener) { activityEventListeners.add(listener) }
  fun removeActivityEventListener(listener: ActivityEventListener) { activityEventListeners.remove(listener) }
  fun addLifecycleEventListener(listener: LifecycleEventListener) { lifecycleEventListeners.add(listener) }
  fun removeLifecycleEventListener(listener: LifecycleEventListener) { lifecycleEventListeners.remove(listener) }

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }
}

abstract class ReactContextBaseJavaModule(
  private val reactApplicationContext: ReactApplicationContext
) : NativeModule {
  protected val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity

  override fun invalidate() = Unit
}
