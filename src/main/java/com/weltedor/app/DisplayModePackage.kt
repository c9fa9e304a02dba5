/*
 * Works as a pair: the info provider tells React Native which module names exist, and getModule
 * builds a module only when one of those names is first asked for.
 */
package com.weltedor.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Registers the app's native modules (display modes, cache, booster, updater)
 * as classic bridge modules.
 */
class DisplayModePackage : BaseReactPackage() {
  /**
   * Each known name yields a new module bound to the given context; any other name gets null, so a
   * name listed in the provider below but missing here would never be built.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return when (name) {
      DisplayModeModule.NAME -> DisplayModeModule(reactContext)
      BoosterModule.NAME -> BoosterModule(reactContext)
      UpdateModule.NAME -> UpdateModule(reactContext)
      CacheModule.NAME -> CacheModule(reactContext)
      else -> null
    }
  }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      DisplayModeModule.NAME to classic(DisplayModeModule.NAME, DisplayModeModule::class.java.name),
      CacheModule.NAME to classic(CacheModule.NAME, CacheModule::class.java.name),
      BoosterModule.NAME to classic(BoosterModule.NAME, BoosterModule::class.java.name),
      UpdateModule.NAME to classic(UpdateModule.NAME, UpdateModule::class.java.name),
    )
  }

  /**
   * Every flag is false: no module may replace one already registered under its name, none is
   * created at startup, and none is treated as a C++ or Turbo module.
   */
  private fun classic(name: String, className: String) = ReactModuleInfo(
    /* name = */ name,
    /* className = */ className,
    /* canOverrideExistingModule = */ false,
    /* needsEagerInit = */ false,
    /* isCxxModule = */ false,
    /* isTurboModule = */ false,
  )
}
