/*
 * Exposes a React Native method that asks Google Play whether a newer build of this app exists. It
 * resolves a promise with the package name, a status of "available", "current" or "unavailable"
 * and, when available, the offered version code. Checks, timeouts and the shutdown flag all run on
 * the main looper, so their state is touched from one thread.
 */
package ai.syvefen.store

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability

class SyvefenAppUpdateModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = "SyvefenAppUpdate"

  private val main = Handler(Looper.getMainLooper())
  private var closed = false

  override fun invalidate() {
    // Once this runs, any later resolve reports "unavailable" whatever Play answered.
    main.post { closed = true }
    super.invalidate()
  }

  @ReactMethod
  fun check(promise: Promise) {
    main.post {
      var settled = false
      var timeout: Runnable? = null
      // The first of timeout, success, failure or exception wins and cancels the timer; later
      // calls return early, so the promise resolves once.
      fun resolve(status: String, versionCode: Int? = null) {
        if (settled) return
        settled = true
        timeout?.let { main.removeCallbacks(it) }
        val out = Arguments.createMap()
        out.putString("packageName", ctx.packageName)
        out.putString("status", if (closed) "unavailable" else status)
        versionCode?.let { out.putInt("versionCode", it) }
        promise.resolve(out)
      }
      if (closed) {
        resolve("unavailable")
        return@post
      }
      // Give up as unavailable if Play does not answer in time.
      timeout = Runnable { resolve("unavailable") }
      main.postDelayed(timeout!!, 8000)
      try {
        val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // Before API 28 only the int code exists; both become Long to compare with the offered
        // code.
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else pkg.versionCode.toLong()
        val manager = AppUpdateManagerFactory.create(ctx)
        manager.getAppUpdateInfo()
          .addOnSuccessListener { info ->
            if (info.packageName() != ctx.packageName) {
              resolve("unavailable")
            } else when (info.updateAvailability()) {
              UpdateAvailability.UPDATE_AVAILABLE,
              UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                val available = info.availableVersionCode().toLong()
                // Installed 42 and offered 42 gives "current" even when Play reports an update.
                if (available > installed) resolve("available", info.availableVersionCode()) else resolve("current")
              }
              UpdateAvailability.UPDATE_NOT_AVAILABLE -> resolve("current")
              else -> resolve("unavailable")
            }
          }
          .addOnFailureListener { resolve("unavailable") }
      } catch (_: Exception) {
        // A failed package lookup or manager creation also ends the check as unavailable.
        resolve("unavailable")
      }
    }
  }
}
