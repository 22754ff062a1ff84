/*
 * Exposes FrameRecorder to JavaScript as the NativeFrameMetrics module. start registers activity
 * lifecycle callbacks, so the recorder attaches when an activity resumes and detaches when it
 * pauses; it also attaches at once to any current activity. stop and module destruction undo this.
 * The running flag makes repeated start or stop calls do nothing.
 */
package expo.modules.nativeframemetrics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NativeFrameMetricsModule : Module() {
  private val recorder = FrameRecorder()
  private var running = false

  private var application: Application? = null

  // Activity 恢复时挂载帧监听，暂停时解绑
  private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
      // attach detaches first, so resuming another activity moves the listener to that activity.
      recorder.attach(activity)
    }

    override fun onActivityPaused(activity: Activity) {
      recorder.detach()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
  }

  override fun definition() = ModuleDefinition {
    Name("NativeFrameMetrics")

    Function("start") {
      start()
    }

    Function("stop") {
      stop()
    }

    Function("setRoute") { route: String ->
      recorder.setRoute(route)
    }

    Function("takeSummary") {
      recorder.takeSummary()
    }

    OnDestroy { stop() }
  }

  private fun start() {
    if (!running) {
      // Throws when there is no react context, before anything is registered, so running stays
      // false.
      val app = appContext.reactContext?.applicationContext as? Application
        ?: throw IllegalStateException(
          "NativeFrameMetrics: reactContext 不可用，无法注册 Activity 生命周期回调"
        )
      app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
      application = app
      running = true
      // 当前已有 Activity 时立即挂载
      appContext.currentActivity?.let { recorder.attach(it) }
    }
  }

  private fun stop() {
    if (!running) return
    running = false
    // Callbacks are unregistered before detaching, so later resumes no longer attach.
    application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    application = null
    recorder.detach()
  }
}
