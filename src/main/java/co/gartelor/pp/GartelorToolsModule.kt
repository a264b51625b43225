/*
 * Exposes Android device functions to React Native JavaScript as promise-based methods. These
 * cover checking and requesting usage-access, overlay and package-query permissions, listing
 * launcher apps, reading per-package foreground time, launching apps, probing for an su binary and
 * removing a native splash view. Requests that open a system screen store the caller's promise in
 * a field; onActivityResult or onRequestPermissionsResult later settles it, matched by request
 * code, and clears the field. showSplashScreen must run before hideSplashScreen, which removes the
 * recorded view on the recorded activity's UI thread. The companion's obtain hands out one shared
 * instance.
 */
package co.gartelor.pp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

import org.json.JSONObject

import tools.InstalledAppInfo

/**
 * Registers itself as an activity event listener at construction so settings screens started with
 * startActivityForResult report back to onActivityResult; it is also the PermissionListener passed
 * to requestPermissions.
 */
class GartelorToolsModule : ReactContextBaseJavaModule, ActivityEventListener, PermissionListener {
  /**
   * Nullable so that obtain can fill it in on the shared instance; methods that need it reject or
   * return false when it is null.
   */
  private var reactContext: ReactApplicationContext? = null
  /**
   * Pending promises for requests that leave the app; each is set just before its request starts
   * and reset to null once its callback settles it, so a second request before the callback
   * overwrites the first stored promise.
   */
  private var permissionPromiseCanAccessUsageStats: Promise? = null
  private var permissionPromiseCanDrawOverlays: Promise? = null
  private var permissionPromiseQueryAllPackages: Promise? = null
  /**
   * Both are set by showSplashScreen and read by hideSplashScreen.
   */
  private var splashScreen: View? = null
  private var splashActivity: Activity? = null

  constructor(context: ReactApplicationContext) : super(context) {
    reactContext = context
    context.addActivityEventListener(this)
  }

  /**
   * Returns true when the usage-stats app op is allowed, or when it is in default mode and
   * PACKAGE_USAGE_STATS is granted. A null context yields false, and a missing AppOpsManager
   * throws an Error instead of returning.
   */
  private fun canAccessUsageStats(context: Context?): Boolean {
    if (context == null) {
      return false
    }
    Log.d(TAG, "canAccessUsageStats")
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: run {
      Log.d(TAG, "canAccessUsageStats: could not get AppOpsManager")
      throw Error("Could not get AppOpsManager")
    }
    val mode = appOps.checkOpNoThrow(
      AppOpsManager.OPSTR_GET_USAGE_STATS,
      Process.myUid(),
      context.packageName
    )
    Log.d(TAG, "canAccessUsageStats: got mode $mode")
    // In MODE_DEFAULT the op defers to the ordinary permission check, so both conditions are
    // needed there; MODE_IGNORED or MODE_ERRORED give false.
    return mode == AppOpsManager.MODE_ALLOWED ||
      mode == AppOpsManager.MODE_DEFAULT && context.checkCallingOrSelfPermission(
        "android.permission.PACKAGE_USAGE_STATS"
      ) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * First asks AppOpsManager about the system-alert-window op. If that service is missing or the
   * check throws, it instead adds and immediately removes an overlay view, treating success as
   * permission.
   */
  private fun canDrawOverlays(context: Context?): Boolean {
    if (context == null) {
      return false
    }
    Log.d(TAG, "canDrawOverlays")
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
    if (appOps != null) {
      try {
        return appOps.checkOp(
          AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
          Binder.getCallingUid(),
          context.packageName
        ) == AppOpsManager.MODE_ALLOWED
      } catch (e: Exception) {
        // Fallback to a WindowManager test below.
      }
    }
    // Fallback based on an actual test, if AppOpsManager is not available or fails.
    return try {
      val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return false
      val v = View(context)
      // The overlay window type changed in Android O, so TYPE_SYSTEM_ALERT is used only on older
      // versions.
      val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      } else {
        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
      }
      // Zero width and height keep the probe view invisible while it is briefly attached.
      val layoutParams = WindowManager.LayoutParams(
        0,
        0,
        layoutType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
          // This flag is set so that no one may use this view,
          // so it can never receive any touch event.
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSPARENT
      )
      v.layoutParams = layoutParams
      // addView throws when overlay permission is missing, and the catch turns that into false;
      // removing the view at once leaves nothing on screen.
      wm.addView(v, layoutParams)
      wm.removeView(v)
      true
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Runs the same test as canAccessUsageStats but settles the promise instead of throwing, and
   * rejects when there is no context.
   */
  @ReactMethod
  private fun checkPermissionAccessUsageStats(promise: Promise) {
    val reactContext = reactContext
    if (reactContext == null) {
      promise.reject(Error("No context"))
      return
    }
    Log.d(TAG, "checkPermissionAccessUsageStats")
    // Devices with this model prefix are always reported as granted.
    if (Build.MODEL.startsWith("SM-G920")) {
      promise.resolve(true)
      return
    }
    val appOps =
      reactContext.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: run {
        Log.d(TAG, "checkPermissionAccessUsageStats: could not get AppOpsManager")
        promise.reject(Error("Could not get AppOpsManager"))
        return
      }
    val mode = appOps.checkOpNoThrow(
      AppOpsManager.OPSTR_GET_USAGE_STATS,
      Process.myUid(),
      reactContext.packageName
    )
    Log.d(TAG, "checkPermissionAccessUsageStats: got mode $mode")
    promise.resolve(
      mode == AppOpsManager.MODE_ALLOWED ||
        mode == AppOpsManager.MODE_DEFAULT && reactContext.checkCallingOrSelfPermission(
          "android.permission.PACKAGE_USAGE_STATS"
        ) == PackageManager.PERMISSION_GRANTED
    )
  }

  /**
   * Tells whether any activity can handle the intent, so a settings screen is only launched when
   * it exists; any exception counts as not callable.
   */
  private fun isCallable(intent: Intent): Boolean {
    val reactContext = reactContext ?: return false
    return try {
      intent.resolveActivityInfo(
        reactContext.packageManager,
        0
      ) != null
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Errors thrown by canDrawOverlays become rejections; with no context the promise resolves
   * false.
   */
  @ReactMethod
  fun checkPermissionDrawOverlays(promise: Promise) {
    Log.d(TAG, "isOverlayPermissionGranted")
    try {
      promise.resolve(canDrawOverlays(reactContext))
    } catch (e: Error) {
      promise.reject(e)
    }
  }

  /**
   * QUERY_ALL_PACKAGES only exists from Android R, so earlier versions resolve true without a
   * check.
   */
  @ReactMethod
  fun checkPermissionQueryAllPackages(promise: Promise) {
    val reactContext = reactContext
    if (reactContext == null) {
      promise.reject(Error("No context"))
      return
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      promise.resolve(true)
    } else {
      val permissionCheck =
        ContextCompat.checkSelfPermission(reactContext, Manifest.permission.QUERY_ALL_PACKAGES)
      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
        Log.d(TAG, "checkPermissionQueryAllPackages: granted")
        promise.resolve(true)
      } else {
        Log.d(
          TAG,
          "checkPermissionQueryAllPackages: not granted ($permissionCheck)"
        )
        promise.resolve(false)
      }
    }
  }

  /**
   * Queries activities in the launcher category and builds one InstalledAppInfo per activity, so a
   * package with two launcher activities appears twice. The last two constructor arguments are
   * fixed for every entry.
   */
  @ReactMethod
  fun getInstalledApks(promise: Promise) {
    val reactContext = reactContext
    if (reactContext == null) {
      promise.reject(Error("No context"))
      return
    }
    try {
      val apps = ArrayList<InstalledAppInfo>()
      val pm = reactContext.packageManager
      val mainIntent = Intent(
        Intent.ACTION_MAIN,
        null
      )
      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
      val resolvedApps = pm.queryIntentActivities(mainIntent, 0)
      for (resolvedApp in resolvedApps) {
        val app = InstalledAppInfo(
          resolvedApp.loadLabel(pm).toString(),
          resolvedApp.activityInfo.packageName,
          0,
          ""
        )
        apps.add(app)
        Log.d(TAG, app.toString())
      }
      Log.d(TAG, apps.toString())
      // The result is the list's toString, so its format comes from ArrayList and each element's
      // toString rather than from a JSON encoder.
      promise.resolve(apps.toString())
    } catch (e: Exception) {
      promise.reject("Error", e)
    }
  }

  /**
   * JavaScript finds the module under this name in NativeModules.
   */
  override fun getName(): String {
    return "GartelorToolsModule"
  }

  /**
   * Resolves the string form of one package's label, name, versionCode and versionName. Any
   * failure, including an unknown package name, resolves null rather than rejecting.
   */
  @ReactMethod
  fun getPackageInfo(packageName: String, promise: Promise) {
    val reactContext = reactContext
    if (reactContext == null) {
      promise.reject(Error("No context"))
      return
    }
    try {
      val pm = reactContext.packageManager
      val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
      promise.resolve(
        InstalledAppInfo(
          packageInfo.applicationInfo?.loadLabel(pm).toString(),
          packageInfo.packageName,
          packageInfo.versionCode,
          packageInfo.versionName
        ).toString()
      )
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  /**
   * from and until arrive as JavaScript numbers in milliseconds and are truncated to Long. The
   * permission is checked first so the query is only made when usage access is granted.
   */
  @ReactMethod
  fun getUsageStats(packageNames: ReadableArray, from: Double, until: Double, promise: Promise) {
    val reactContext = reactContext
    if (reactContext == null) {
      promise.reject(Error("No context"))
      return
    }
    try {
      Log.d(
        TAG,
        "getUsageStats: $packageNames, from=$from, until=$until"
      )
      if (!canAccessUsageStats(reactContext)) {
        Log.e(TAG, "getUsageStats: no permissions given")
        promise.reject(Error("No permissions given"))
        return
      }
      val usageStatsManager = reactContext.getSystemService(
        Context.USAGE_STATS_SERVICE
      ) as UsageStatsManager
      val stats = usageStatsManager.queryAndAggregateUsageStats(
        from.toLong(),
        until.toLong()
      )
      if (stats == null) {
        promise.resolve(null)
        return
      }
      // LinkedHashMap keeps the caller's order. A package without stats maps to null, and
      // duplicate names collapse into one key; e.g. ["a","a","b"] gives entries for a and b only.
      val packageNameList = packageNames.toArrayList()
      val timeMap = LinkedHashMap<String, Long?>()
      packageNameList.forEach {
        val packageName = it as String
        timeMap[packageName] = stats[packageName]?.totalTimeInForeground
      }
      val json = JSONObject(timeMap)
      promise.resolve(json.toString())
    } catch (e: Exception) {
      Log.e(TAG, "getUsageStats: $e")
      promise.reject(Error("getUsage stats failed: ${e.message}"))
    }
  }

  /**
   * Posts view removal to the splash activity's UI thread and blocks the calling thread on the
   * future until that runnable completes it. It resolves false when no splash activity was
   * recorded. With fade the view waits 250 ms, fades out over 250 ms and is detached in the end
   * action, but the promise resolves as soon as the animation starts. A CompletableFuture keeps
   * only its first completion, so when the view is missing or detached the later complete(true)
   * has no effect and false is returned.
   */
  @Throws(
    InterruptedException::class, ExecutionException::class
  )
  @ReactMethod
  fun hideSplashScreen(usingFade: Boolean = true, promise: Promise) {
    val cf = CompletableFuture<Boolean>()
    if (splashActivity == null) {
      promise.resolve(false)
      return
    }
    splashActivity?.runOnUiThread {
      if (splashScreen == null || splashScreen!!.parent == null) {
        cf.complete(false)
      }
      if (usingFade) {
        splashScreen?.animate()
          ?.alpha(0f)
          ?.setDuration(250)
          ?.setStartDelay(250)
          ?.withEndAction {
            val parentView = splashScreen?.parent as ViewGroup?
            parentView?.removeView(splashScreen)
          }?.start()
      } else {
        val parentView = splashScreen?.parent as ViewGroup?
        parentView?.removeView(splashScreen)
      }
      cf.complete(true)
    }
    cf.join()
    promise.resolve(cf.get())
  }

  /**
   * Resolves true as soon as a file named su exists in any listed directory, otherwise false;
   * errors are logged and keep the value found so far.
   */
  @ReactMethod
  fun isDeviceRooted(promise: Promise) {
    var rooted = false
    try {
      // Look for an su binary in common locations.
      val paths = arrayOf(
        "/sbin/",
        "/system/bin/",
        "/system/xbin/",
        "/data/local/xbin/",
        "/data/local/bin/",
        "/system/sd/xbin/",
        "/system/bin/failsafe/",
        "/data/local/"
      )
      for (path in paths) {
        if (File(path + "su").exists()) {
          Log.w(TAG, "isDeviceRooted: found ${path}su")
          rooted = true
          break
        }
      }
    } catch (e: Throwable) {
      Log.e(TAG, "Failed checking is device is rooted: ${e.message}")
    }
    promise.resolve(rooted)
  }

  /**
   * Starts the package's launch intent from the application context; rejects when there is none,
   * e.g. for a package that is not installed or has no launcher activity.
   */
  @ReactMethod
  fun launchAppWithPackageName(packageName: String, promise: Promise) {
    val reactContext = reactContext
    if (reactContext == null) {
      promise.reject(Error("No context"))
      return
    }
    val intent = reactContext.packageManager.getLaunchIntentForPackage(packageName)
    if (intent == null) {
      promise.reject(Error("Could not get Intent for package name '$packageName'"))
      return
    }
    ContextCompat.startActivity(reactContext, intent, null)
    promise.resolve(true)
  }

  /**
   * These settings screens return no grant result, so the pending promise is settled by
   * re-checking the permission; resultCode is only logged.
   */
  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    Log.d(TAG, "onActivityResult $requestCode, $resultCode, $data")
    if (requestCode == REQUEST_CODE_CAN_ACCESS_USAGE_STATS) {
      permissionPromiseCanAccessUsageStats?.resolve(canAccessUsageStats(reactContext))
      permissionPromiseCanAccessUsageStats = null
    } else if (requestCode == REQUEST_CODE_CAN_DRAW_OVERLAYS) {
      permissionPromiseCanDrawOverlays?.resolve(canDrawOverlays(reactContext))
      permissionPromiseCanDrawOverlays = null
    }
  }

  override fun onNewIntent(intent: Intent) {}
  /**
   * Handles the QUERY_ALL_PACKAGES dialog result. An empty grantResults, as when the request is
   * interrupted, counts as denied. Returns true only when the permission was granted.
   */
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ): Boolean {
    Log.d(
      TAG,
      "onRequestPermissionsResult, requestCode=$requestCode, permissions=$permissions, grantResults=$grantResults"
    )
    if (requestCode == REQUEST_CODE_CAN_QUERY_ALL_PACKAGES) {
      if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        permissionPromiseQueryAllPackages?.reject(
          "PermissionError",
          "Permission denied"
        )
        permissionPromiseQueryAllPackages = null
        return false
      } else {
        permissionPromiseQueryAllPackages?.resolve(true)
        permissionPromiseQueryAllPackages = null
        return true
      }
    }
    return false
  }

  /**
   * Resolves true if access is already granted. Otherwise it opens the usage-access settings for
   * this package and leaves the promise to onActivityResult. It resolves null, not false, when no
   * settings screen exists or anything throws.
   */
  @ReactMethod
  fun requestPermissionAccessUsageStats(promise: Promise) {
    Log.d(TAG, "requestPermissionAccessUsageStats")
    val reactContext = reactContext
    if (reactContext == null) {
      promise.reject(Error("No context"))
      return
    }
    try {
      if (canAccessUsageStats(reactContext)) {
        promise.resolve(true)
      } else {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        // Callability is tested on the plain action, while the screen actually started carries
        // this package's uri.
        if (!isCallable(intent)) {
          promise.resolve(null)
        } else {
          permissionPromiseCanAccessUsageStats = promise
          reactContext.startActivityForResult(
            Intent(
              Settings.ACTION_USAGE_ACCESS_SETTINGS,
              Uri.parse("package:" + reactContext.packageName)
            ),
            REQUEST_CODE_CAN_ACCESS_USAGE_STATS,
            null
          )
        }
      }
    } catch (t: Throwable) {
      promise.resolve(null)
    }
  }

  /**
   * Resolves true if already allowed; otherwise onActivityResult resolves the stored promise. Rejects
   * if anything throws, such as when the settings screen cannot be started.
   */
  @ReactMethod
  fun requestPermissionDrawOverlays(promise: Promise) {
    Log.d(TAG, "requestPermissionDrawOverlays")
    try {
      if (canDrawOverlays(reactContext)) {
        promise.resolve(true)
      } else {
        permissionPromiseCanDrawOverlays = promise
        val reactContext = reactContext
        val intent = Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + reactContext?.packageName)
        )
        reactContext?.startActivityForResult(
          intent,
          REQUEST_CODE_CAN_DRAW_OVERLAYS,
          null
        )
      }
    } catch (e: Throwable) {
      promise.reject(e)
    }
  }

  /**
   * The current activity must implement PermissionAwareActivity so the dialog's result reaches
   * this module's onRequestPermissionsResult; before Android R it resolves true at once.
   */
  @ReactMethod
  fun requestPermissionQueryAllPackages(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      Log.d(
        TAG,
        "requestPermissionQueryAllPackages. API version is " + Build.VERSION.SDK_INT
      )
      promise.resolve(true)
      return
    }
    Log.d(TAG, "requestPermissionQueryAllPackages")
    try {
      if (currentActivity is PermissionAwareActivity) {
        val activity = currentActivity as PermissionAwareActivity
        permissionPromiseQueryAllPackages = promise
        activity.requestPermissions(
          arrayOf(Manifest.permission.QUERY_ALL_PACKAGES),
          REQUEST_CODE_CAN_QUERY_ALL_PACKAGES,
          this
        )
      } else {
        promise.reject("PermissionError", "Activity must implement PermissionAwareActivity")
      }
    } catch (e: Exception) {
      // Clears the stored promise before rejecting so a later callback cannot settle it again.
      permissionPromiseQueryAllPackages = null
      Log.e(TAG, e.toString())
      promise.reject(e)
    }
  }

  /**
   * Inflates the splash layout and adds it on top of the activity's content view; it touches views
   * directly, so it must run on that activity's UI thread. The activity is recorded even when the
   * content view is missing, so hideSplashScreen may later find no view.
   */
  fun showSplashScreen(activity: Activity) {
    splashActivity = activity
    val rootView = activity.window?.findViewById<ViewGroup>(android.R.id.content)
    if (rootView == null) {
      return
    }
    val inflater = splashActivity?.layoutInflater
    val ourView = inflater?.inflate(R.layout.splash_screen, null)
    if (ourView != null) {
      splashScreen = ourView
      rootView.addView(ourView)
    }
  }

  /**
   * The request codes tell the result callbacks which stored promise to settle.
   */
  companion object {
    private const val REQUEST_CODE_CAN_DRAW_OVERLAYS = 3215
    private const val REQUEST_CODE_CAN_ACCESS_USAGE_STATS = 2712
    private const val REQUEST_CODE_CAN_QUERY_ALL_PACKAGES = 815
    private const val TAG = "GartelorToolsModule"

    /**
     * obtain returns one shared module under a lock. An existing instance takes the new context
     * only when it has none, and otherwise keeps its first one.
     */
    @SuppressLint("StaticFieldLeak") @Volatile private var instance: GartelorToolsModule? = null
    fun obtain(context: ReactApplicationContext): GartelorToolsModule {
      synchronized(this) {
        if (instance != null) {
          instance!!.reactContext = instance!!.reactContext ?: context
        }
        return instance ?: GartelorToolsModule(context).also {
          instance = it
        }
      }
    }
  }
}
