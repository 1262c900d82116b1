// Stand-in for Expo's SplashScreenManager: no splash is drawn; the activity it registers takes the
// app theme in place of the splash theme.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    activity.setTheme(activity.resources.getIdentifier("AppTheme", "style", activity.packageName))
  }
}
