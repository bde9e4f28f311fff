/*
 * Registers AssistantLinkingModule with React Native for each application context and contributes
 * no view managers.
 */
package ai.syvefen.assistants

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AssistantLinkingPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext) = listOf<NativeModule>(AssistantLinkingModule(ctx))
  override fun createViewManagers(ctx: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
