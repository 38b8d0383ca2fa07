// Stand-in for Expo modules core's Package and ApplicationLifecycleListener, written from this project's
// callers: a package hands the host the listeners that follow the Application's lifecycle.
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
}
