package tools

import org.json.JSONObject

/**
 * One app as handed to JS: toString() is a JSON object of the four fields.
 */
class InstalledAppInfo(
  private val label: String,
  private val packageName: String,
  private val versionCode: Int,
  private val versionName: String?
) {
  override fun toString(): String {
    return JSONObject()
      .put("label", label)
      .put("packageName", packageName)
      .put("versionCode", versionCode)
      .put("versionName", versionName ?: JSONObject.NULL)
      .toString()
  }
}
