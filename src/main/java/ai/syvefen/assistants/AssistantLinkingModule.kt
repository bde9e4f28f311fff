/*
 * Exposes a React Native module named AssistantLinking that lets JavaScript open a companion app
 * or a Custom Tab to an allowed https address. Each method hops to the UI thread and settles its
 * promise there. The openAlexa and openBrowser methods share amazonUri as the check for
 * caller-supplied addresses. An address that fails the check ends as a false result in openAlexa
 * or a rejection in openBrowser.
 */
package ai.syvefen.assistants

import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.browser.customtabs.CustomTabsIntent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class AssistantLinkingModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {
  override fun getName() = "AssistantLinking"

  private fun amazonUri(value: String): Uri {
    val uri = Uri.parse(value)
    require(
      uri.scheme == "https" &&
        uri.host in setOf("alexa.amazon.com", "www.amazon.com") &&
        uri.userInfo == null &&
        uri.port == -1
    )
    return uri
  }

  @ReactMethod
  fun openAlexa(value: String?, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        // With no foreground activity nothing can be started, so the call resolves false instead
        // of rejecting.
        val activity = ctx.currentActivity ?: return@runOnUiThread promise.resolve(false)
        val packageName = "com.amazon.dee.app"
        val intent = if (value == null) {
          ctx.packageManager.getLaunchIntentForPackage(packageName)
        } else {
          // getPackageInfo throws when the package is not installed, and the catch turns that into
          // false. Installs at or below the version code checked below also resolve false.
          val info = ctx.packageManager.getPackageInfo(packageName, 0)
          val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { info.longVersionCode } else { info.versionCode.toLong() }
          if (installedVersion <= 866607211) {
            return@runOnUiThread promise.resolve(false)
          }
          Intent(Intent.ACTION_VIEW, amazonUri(value)).setPackage(packageName)
        }
        // getLaunchIntentForPackage returns null when the app has no launcher entry.
        if (intent == null) promise.resolve(false)
        else { activity.startActivity(intent); promise.resolve(true) }
      } catch (e: Exception) {
        promise.resolve(false)
      }
    }
  }

  @ReactMethod
  fun openBrowser(value: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        // A missing activity is thrown so that, like a failed address check, it reaches the single
        // reject.
        val activity = ctx.currentActivity ?: error("")
        val custom = CustomTabsIntent.Builder().build()
        custom.launchUrl(activity, amazonUri(value))
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("browser_unavailable", "Could not open authorization")
      }
    }
  }

  /**
   * Resolves true without closing anything natively.
   */
  @ReactMethod
  fun dismissBrowser(promise: Promise) = promise.resolve(true)
}
