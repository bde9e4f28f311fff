/*
 * Registers SyvefenStoreModule and SyvefenAppUpdateModule as React Native native modules and
 * supplies no view managers.
 */
package ai.syvefen.store

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SyvefenStorePackage : ReactPackage {
	override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> = listOf(
		SyvefenStoreModule(ctx),
		SyvefenAppUpdateModule(ctx)
	)

	override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
