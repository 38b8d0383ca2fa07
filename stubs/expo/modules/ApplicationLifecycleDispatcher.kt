// Stand-in for Expo modules core's ApplicationLifecycleDispatcher, written from this project's callers: on app
// create it runs the lifecycle listeners of every package in the autolinking list.
package expo.modules

import android.app.Application

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {
    ExpoModulesPackageList.getPackageList()
      .flatMap { it.createApplicationLifecycleListeners(application) }
      .forEach { it.onCreate(application) }
  }
}
