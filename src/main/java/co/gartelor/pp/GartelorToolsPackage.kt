/*
 * Supplies React Native with the shared GartelorToolsModule through a single process-wide package
 * instance, and registers no view managers.
 */
package co.gartelor.pp

import android.util.Log

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * React package that provides [GartelorToolsModule].
 */
class GartelorToolsPackage : ReactPackage {
  companion object PackageCompanion {
    @Volatile private var instance: GartelorToolsPackage? = null

    fun obtain(): GartelorToolsPackage {
      // Double-checked locking so that only one instance is ever created.
      return instance ?: synchronized(this) {
        instance ?: GartelorToolsPackage().also { instance = it }
      }
    }
  }

  /**
   * Goes through GartelorToolsModule.obtain, so every call returns the same module object, which
   * keeps its first context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    Log.d("GartelorToolsPackage", "createNativeModules")
    Log.d("createNativeModules", reactContext.toString())
    return listOf(GartelorToolsModule.obtain(reactContext))
  }

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> {
    return emptyList()
  }
}
