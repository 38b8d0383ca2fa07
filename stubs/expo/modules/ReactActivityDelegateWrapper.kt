// Stand-in for Expo modules core's ReactActivityDelegateWrapper, written from this project's callers: Expo
// ships only Gradle-built sources on top of React Native, which is not served here. It hands the activity's
// lifecycle on to the wrapped delegate. When the activity loads the app it creates every module of the
// autolinking list with an AppContext on the application context; when the activity is destroyed it runs
// their OnDestroy.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /** The host that the JavaScript side reaches the modules through; set when the app loads. */
  lateinit var appContext: AppContext
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    appContext = AppContext(activity.applicationContext)
    ExpoModulesPackageList.getModulesList().forEach {
      appContext.register(it.getDeclaredConstructor().newInstance())
    }
  }

  override fun onDestroy() {
    appContext.destroy()
    delegate.onDestroy()
  }
}
