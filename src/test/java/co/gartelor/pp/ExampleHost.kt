// Stands in for the React Native app: it does React Native's part for this module (the activity,
// the React context, the bridge's calls) on Robolectric's device, and prints what JS would get.
package co.gartelor.pp

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.ViewGroup

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

import java.lang.reflect.Proxy

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/**
 * The companion holds the context and module as process-wide state, so start() has to run before
 * call() and before any HostActivity is created; run() calls installDevice() and setMode() before
 * start(), so the device is ready before the module exists.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  /**
   * Does what React Native's activity does for this module: permission requests, activity results
   * and the splash.
   */
  class HostActivity : Activity(), PermissionAwareActivity {
    /**
     * Kept from the latest request until a listener reports that it handled a result; a new
     * request replaces it.
     */
    private var permissionListener: PermissionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // module is set in start() before the activity is built, so it is ready here; creating
      // HostActivity before any start() would throw UninitializedPropertyAccessException.
      module.showSplashScreen(this)
    }

    override fun requestPermissions(
      permissions: Array<String>,
      requestCode: Int,
      listener: PermissionListener?
    ) {
      permissionListener = listener
      // This is the platform's two-argument Activity.requestPermissions, not this method again;
      // Robolectric records it as lastRequestedPermission.
      requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
    ) {
      // The listener is dropped only when it returns true; if it returns false, a later result
      // still goes to it.
      if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
        permissionListener = null
      }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      // Hands the result to the React context, so activity event listeners added to it, such as
      // those waiting on a settings screen, receive it.
      context.onActivityResult(this, requestCode, resultCode, data)
    }
  }

  /** What JS gets from a rejected promise. */
  data class Rejection(val code: String, val message: String?)

  companion object {
    /**
     * Both are lateinit: reading either before start() throws.
     */
    lateinit var context: BridgeReactContext
    lateinit var module: GartelorToolsModule

    /** Creates the React context and the module as React Native does, then resumes an activity. */
    fun start(): Activity {
      // Each start() makes a new context and module and replaces the previous ones.
      context = BridgeReactContext(RuntimeEnvironment.getApplication())
      // Assumes the module is the first native module in the list; anything else fails the cast.
      module = GartelorToolsPackage.obtain().createNativeModules(context)[0] as GartelorToolsModule
      val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
      // Makes the activity the context's current activity, which is the one the module can reach.
      context.onHostResume(activity)
      return activity
    }

    /**
     * Calls a @ReactMethod by name as the bridge does. The list gets, at each settling, what JS
     * would get: the resolved value, or a [Rejection]. Like the bridge, it takes no other class.
     */
    fun call(name: String, vararg args: Any?): List<Any?> {
      // The proxy appends synchronously, so this same list object also gets settlements that come
      // later, such as after an activity result; tests keep the returned list and check it
      // afterwards.
      val results = mutableListOf<Any?>()
      val promise = Proxy.newProxyInstance(
        Promise::class.java.classLoader,
        arrayOf(Promise::class.java)
      ) { _, method, a ->
        val result = if (method.name == "resolve") {
          // Only null, Boolean, Int, Double, Float and String are accepted; any other value, such
          // as a map, fails require and throws out of the call.
          a[0].also {
            require(
              it == null || it is Boolean || it is Int || it is Double || it is Float || it is String
            ) {
              "Cannot convert argument of type ${it!!.javaClass}"
            }
          }
        } else {
          // The code is the first argument if it is a String, else EUNSPECIFIED; the message is
          // the second argument if it is a String, else the last argument's message if that is a
          // Throwable. For example, reject("PermissionError", "Permission denied") gives
          // Rejection("PermissionError", "Permission denied").
          Rejection(
            a[0] as? String ?: "EUNSPECIFIED",
            a.getOrNull(1) as? String ?: (a.last() as? Throwable)?.message
          )
        }
        println("$name${args.toList()} -> $result")
        results += result
        // resolve and reject return nothing, so the handler returns null.
        null
      } as Promise
      // Overloads are not told apart: the first declared @ReactMethod with the name is used, and
      // NoSuchElementException is thrown if there is none.
      val method = GartelorToolsModule::class.java.declaredMethods.first {
        it.name == name && it.isAnnotationPresent(ReactMethod::class.java)
      }
      method.isAccessible = true
      // The promise always goes last, so args must match the other parameters in count and type,
      // as in getUsageStats(array, 0.0, 5000.0).
      method.invoke(module, *args, promise)
      return results
    }

    /** Sets this app's mode for an app-op, as the user does in a settings screen. */
    fun setMode(op: String, mode: Int) {
      val application = RuntimeEnvironment.getApplication()
      // Sets the mode for this app's own uid and package, the pair an app-op check for itself
      // uses.
      shadowOf(application.getSystemService(AppOpsManager::class.java))
        .setMode(op, Process.myUid(), application.packageName, mode)
    }

    /** Answers the activity's last permission request, as the permission dialog does. */
    fun answerPermissionRequest(activity: Activity, vararg grantResults: Int) {
      // Answers only the most recent request; passing no grantResults gives an empty array, the
      // case the tests treat as interrupted.
      val request = shadowOf(activity).lastRequestedPermission
      // Goes through HostActivity's override, so the stored listener gets the answer.
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults)
    }

    /** Two launcher apps with labels and versions, usage for Notes, a usage-access screen. */
    fun installDevice() {
      val application = RuntimeEnvironment.getApplication()
      val pm = shadowOf(application.packageManager)
      // Each triple is package name, label and version code; versionName is built from the code,
      // so 7 gives "7.0".
      for ((name, label, version) in listOf(
        Triple("com.example.notes", "Notes", 3),
        Triple("com.example.maps", "Maps", 7)
      )) {
        val app = ApplicationInfo().apply {
          packageName = name
          nonLocalizedLabel = label
        }
        pm.installPackage(PackageInfo().apply {
          packageName = name
          applicationInfo = app
          versionCode = version
          versionName = "$version.0"
        })
        val launcher = ResolveInfo().apply {
          nonLocalizedLabel = label
          activityInfo = ActivityInfo().apply {
            packageName = name
            this.name = "$name.Main"
            applicationInfo = app
          }
        }
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Registered for the general launcher query and for the package-scoped one, so both
        // listing launcher apps and resolving one package's launch intent find it.
        pm.addResolveInfoForIntent(main, launcher)
        pm.addResolveInfoForIntent(Intent(main).setPackage(name), launcher)
      }
      // Without this entry nothing resolves the usage-access intent, which the tests use for the
      // no-settings-screen case.
      pm.addResolveInfoForIntent(
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
        ResolveInfo().apply {
          activityInfo = ActivityInfo().apply {
            packageName = "com.android.settings"
            name = "UsageAccessSettings"
          }
        }
      )
      // Only Notes gets usage, with 600 in the foreground between timestamps 1000 and 2000; Maps
      // gets none.
      shadowOf(application.getSystemService(UsageStatsManager::class.java)).addUsageStats(
        UsageStatsManager.INTERVAL_BEST,
        UsageStatsBuilder.newBuilder()
          .setPackageName("com.example.notes")
          .setFirstTimeStamp(1000)
          .setLastTimeStamp(2000)
          .setTotalTimeInForeground(600)
          .build()
      )
    }
  }

  /** Runs each job once and prints each call and what JS would get. */
  @Test
  fun run() {
    installDevice()
    // Denied before start, so the first check reports false and the request opens the settings
    // screen.
    setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED)
    val activity = start()
    println("module ${module.name}, view managers: ${GartelorToolsPackage.obtain().createViewManagers(context)}")
    call("checkPermissionAccessUsageStats")
    call("requestPermissionAccessUsageStats")
    // peek leaves the started intent queued, so the receiveResult below can still take it.
    println("the user allows usage access in ${shadowOf(activity).peekNextStartedActivityForResult().intent}")
    // The mode changes before the result arrives, so the pending request settles with the allowed
    // state.
    setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED)
    shadowOf(activity).receiveResult(
      shadowOf(activity).nextStartedActivityForResult.intent,
      Activity.RESULT_CANCELED,
      null
    )
    call("checkPermissionDrawOverlays")
    call("requestPermissionDrawOverlays")
    call("checkPermissionQueryAllPackages")
    call("requestPermissionQueryAllPackages")
    println("the user grants ${shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()}")
    // The grant comes before the answer, so the permission is held when the listener runs.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES)
    answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED)
    call("getInstalledApks")
    call("getPackageInfo", "com.example.maps")
    call("getPackageInfo", "com.example.absent")
    call("getUsageStats", JavaOnlyArray.of("com.example.notes", "com.example.maps"), 0.0, 5000.0)
    call("launchAppWithPackageName", "com.example.maps")
    println("started: ${shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity}")
    call("isDeviceRooted")
    // The splash added in onCreate sits over the content, so the child count is printed before and
    // after hiding it.
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    println("views over the content: ${content.childCount}")
    call("hideSplashScreen", false)
    println("views over the content: ${content.childCount}")
  }
}
