package com.evdavel

import ai.syvefen.assistants.AssistantLinkingPackage
import ai.syvefen.store.SyvefenStorePackage
import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.ixviza.IxviZaPackage

/**
 * The React Native shell's application: hands the app's native packages to React Native, which creates
 * their modules and view managers when MainActivity starts.
 */
class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> =
      listOf(IxviZaPackage(), SyvefenStorePackage(), AssistantLinkingPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
