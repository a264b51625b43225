/*
 * Checks GartelorToolsModule's JS-facing results through ExampleHost's helpers: each test sets
 * device state (installed apps, app-op modes, grants), calls start() for a new context and module,
 * and compares the list that call() returns. The @Before step clears the module's static instance,
 * so each test's new application gets its own module. Permission-request tests call first and then
 * deliver activity results or permission answers, relying on the returned list to collect
 * settlements that arrive later.
 */
package co.gartelor.pp

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.ViewGroup

import co.gartelor.pp.ExampleHost.Companion.answerPermissionRequest
import co.gartelor.pp.ExampleHost.Companion.call
import co.gartelor.pp.ExampleHost.Companion.context
import co.gartelor.pp.ExampleHost.Companion.installDevice
import co.gartelor.pp.ExampleHost.Companion.module
import co.gartelor.pp.ExampleHost.Companion.setMode
import co.gartelor.pp.ExampleHost.Companion.start
import co.gartelor.pp.ExampleHost.Rejection

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GartelorToolsModuleTest {
  /**
   * A getter, since Robolectric gives each test a new application.
   */
  private val application get() = RuntimeEnvironment.getApplication()

  /** Each test has a new application, so the module kept per process is dropped. */
  @Before
  fun dropModule() {
    // Reflection on the static field named instance; renaming it makes every test fail with
    // NoSuchFieldException.
    GartelorToolsModule::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
  }

  /**
   * Requests while denied, then while the user allows it in the settings screen; each time the
   * screen's result is handed back twice. Each promise settles once: false, then true.
   */
  private fun assertRequestSettlesThroughSettings(
    activity: Activity,
    method: String,
    op: String,
    action: String
  ) {
    // For each mode, the request starts the settings screen, the mode changes, and then the result
    // arrives; the expected [[false], [true]] shows the answer reflects the mode at result time.
    val results = listOf(AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED).map { mode ->
      val result = call(method)
      val started = shadowOf(activity).nextStartedActivityForResult
      assertEquals(action, started.intent.action)
      setMode(op, mode)
      // A second settlement on the same request would turn a list into [false, false].
      repeat(2) {
        shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null)
      }
      result
    }
    assertEquals(listOf(listOf(false), listOf(true)), results)
  }

  @Test
  fun packageHandsOneNamedModuleAndNoViewManagers() {
    start()
    assertSame(GartelorToolsPackage.obtain(), GartelorToolsPackage.obtain())
    assertEquals("GartelorToolsModule", module.name)
    assertTrue(GartelorToolsPackage.obtain().createViewManagers(context).isEmpty())
  }

  @Test
  fun usageAccessCheckAndUsageStatsFollowTheAppOp() {
    start()
    // With no mode set, the check reports true, as this assertion shows.
    assertEquals(listOf(true), call("checkPermissionAccessUsageStats"))
    setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED)
    assertEquals(listOf(false), call("checkPermissionAccessUsageStats"))
    // The rejection carries no code, so call() maps it to EUNSPECIFIED.
    assertEquals(
      listOf(Rejection("EUNSPECIFIED", "No permissions given")),
      call("getUsageStats", JavaOnlyArray.of("com.example.notes"), 0.0, 5000.0)
    )
  }

  @Test
  fun usageAccessRequestSettlesOnceWithTheStateAfterTheSettingsScreen() {
    installDevice()
    setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED)
    assertRequestSettlesThroughSettings(
      start(),
      "requestPermissionAccessUsageStats",
      AppOpsManager.OPSTR_GET_USAGE_STATS,
      Settings.ACTION_USAGE_ACCESS_SETTINGS
    )
  }

  @Test
  fun usageAccessRequestWithoutSettingsScreenResolvesNull() {
    // installDevice() is not called, so nothing resolves the usage-access intent and the request
    // resolves null rather than opening a screen.
    setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED)
    start()
    assertEquals(listOf(null), call("requestPermissionAccessUsageStats"))
  }

  @Test
  fun overlayCheckAndRequestSettleWithTheAppOp() {
    setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, AppOpsManager.MODE_IGNORED)
    val activity = start()
    assertEquals(listOf(false), call("checkPermissionDrawOverlays"))
    assertRequestSettlesThroughSettings(
      activity,
      "requestPermissionDrawOverlays",
      AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION
    )
  }

  @Test
  fun overlayRequestWithoutSettingsScreenRejects() {
    setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, AppOpsManager.MODE_IGNORED)
    start()
    // Makes starting an activity that nothing resolves fail instead of only being recorded; only
    // the code is checked.
    shadowOf(application).checkActivities(true)
    assertEquals("EUNSPECIFIED", (call("requestPermissionDrawOverlays").single() as Rejection).code)
  }

  @Test
  fun queryAllPackagesCheckFollowsTheGrant() {
    start()
    assertEquals(listOf(false), call("checkPermissionQueryAllPackages"))
    shadowOf(application).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES)
    assertEquals(listOf(true), call("checkPermissionQueryAllPackages"))
  }

  @Test
  fun queryAllPackagesRequestSettlesByTheResultInAPermissionAwareActivity() {
    val activity = start()
    // Each list is kept before the answer, and the answer then appends to it.
    val granted = call("requestPermissionQueryAllPackages")
    answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED)
    val denied = call("requestPermissionQueryAllPackages")
    answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED)
    val interrupted = call("requestPermissionQueryAllPackages")
    // An empty result array is rejected the same way as a denial.
    answerPermissionRequest(activity)
    assertEquals(listOf(true), granted)
    assertEquals(listOf(Rejection("PermissionError", "Permission denied")), denied)
    assertEquals(listOf(Rejection("PermissionError", "Permission denied")), interrupted)

    // A plain Activity becomes current, and since it is not a PermissionAwareActivity the request
    // rejects at once.
    context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    assertEquals(
      listOf(Rejection("PermissionError", "Activity must implement PermissionAwareActivity")),
      call("requestPermissionQueryAllPackages")
    )
  }

  @Test
  fun installedApksAreLauncherAppsAsJsonArray() {
    installDevice()
    start()
    // single() also checks that the promise settled exactly once.
    val apps = JSONArray(call("getInstalledApks").single() as String)
    assertEquals(
      setOf("Notes" to "com.example.notes", "Maps" to "com.example.maps"),
      List(apps.length()) { apps.getJSONObject(it) }
        .map { it.getString("label") to it.getString("packageName") }
        .toSet()
    )
    // The set ignores order and duplicates, so the length check rules out duplicates and extra
    // entries.
    assertEquals(2, apps.length())
  }

  @Test
  fun packageInfoOfAnInstalledPackageIsJsonText() {
    installDevice()
    start()
    val info = JSONObject(call("getPackageInfo", "com.example.maps").single() as String)
    assertEquals("Maps", info.getString("label"))
    assertEquals("com.example.maps", info.getString("packageName"))
    // 7 and "7.0" come from the Maps triple in installDevice().
    assertEquals(7, info.getInt("versionCode"))
    assertEquals("7.0", info.getString("versionName"))
  }

  @Test
  fun packageInfoOfAMissingPackageIsNull() {
    start()
    assertEquals(listOf(null), call("getPackageInfo", "com.example.absent"))
  }

  @Test
  fun usageStatsKeepTheAskedOrderWithTimeOrNull() {
    installDevice()
    start()
    assertEquals(
      listOf("{\"com.example.maps\":null,\"com.example.notes\":600}"),
      call("getUsageStats", JavaOnlyArray.of("com.example.maps", "com.example.notes"), 0.0, 5000.0)
    )
  }

  @Test
  fun launchStartsTheAppOrRejectsNamingThePackage() {
    installDevice()
    start()
    assertEquals(listOf(true), call("launchAppWithPackageName", "com.example.maps"))
    // The started component's package shows that the launch intent resolved to the Maps launcher
    // entry.
    assertEquals("com.example.maps", shadowOf(application).nextStartedActivity.component?.packageName)
    assertEquals(
      listOf(Rejection("EUNSPECIFIED", "Could not get Intent for package name 'com.example.absent'")),
      call("launchAppWithPackageName", "com.example.absent")
    )
  }

  @Test
  fun deviceWithoutSuIsNotRooted() {
    start()
    // On Robolectric's device, the check resolves false.
    assertEquals(listOf(false), call("isDeviceRooted"))
  }

  @Test
  fun splashCoversTheContentUntilHiddenWithoutFade() {
    val activity = start()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // The single child is the splash that HostActivity.onCreate shows.
    assertEquals(1, content.childCount)
    // With false, the splash is gone right after the call resolves.
    assertEquals(listOf(true), call("hideSplashScreen", false))
    assertEquals(0, content.childCount)
  }

  @Test
  fun hidingWithNoSplashShownResolvesFalse() {
    // call() uses the companion's module, so this swaps in one made on a context with no resumed
    // activity, where no splash was shown.
    module = GartelorToolsPackage.obtain().createNativeModules(BridgeReactContext(application))[0] as GartelorToolsModule
    assertEquals(listOf(false), call("hideSplashScreen", false))
  }
}
