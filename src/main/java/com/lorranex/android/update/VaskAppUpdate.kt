package com.lorranex.android.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.pm.PackageInfoCompat
import com.lorranex.android.data.VaskLocalDataStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * What the backend reports about the newest Android build, plus the check's own progress flags.
 * `requiredFlag` is the server's `required` flag: with it, or with an installed code below
 * `minCode`, a newer build is a forced update.
 */
data class VaskAppUpdateInfo(
    val latestCode: Int = 0,
    val minCode: Int = 0,
    val requiredFlag: Boolean = false,
    val downloadUrl: String? = null,
    val messageRu: String? = null,
    val messageEn: String? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val error: String? = null,
) {
    fun available(current: Int): Boolean = latestCode > current

    fun required(current: Int): Boolean = available(current) && (requiredFlag || current < minCode)
}

/**
 * The app's update check: asks the app's own backend for the newest Android build
 * (GET <api>/app/android/latest), compares it with the installed versionCode and opens the
 * download link on request.
 */
object VaskAppUpdate {
    private const val LATEST_PATH = "app/android/latest"
    private const val MIN_CHECK_INTERVAL_MS = 60_000L

    private val mutableState: MutableState<VaskAppUpdateInfo> = mutableStateOf(VaskAppUpdateInfo())
    val state: State<VaskAppUpdateInfo> = mutableState

    @Volatile
    private var lastCheckAtMs = 0L

    fun currentVersionCode(context: Context): Int = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        PackageInfoCompat.getLongVersionCode(info).toInt()
    }.getOrDefault(0)

    /**
     * Fetches the newest version. Without force, a check within a minute of the last one is
     * skipped. A failed check keeps the last known version, so a required update stays required.
     */
    suspend fun check(context: Context, force: Boolean) {
        val now = System.currentTimeMillis()
        if (mutableState.value.checking) return
        if (!force && now - lastCheckAtMs < MIN_CHECK_INTERVAL_MS) return
        lastCheckAtMs = now
        mutableState.value = mutableState.value.copy(checking = true)
        val appContext = context.applicationContext
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val base = VaskLocalDataStore.getInstance(appContext).backendApiBaseUrl().trim().trimEnd('/')
                val connection = URL("$base/$LATEST_PATH").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 15_000
                    val code = connection.responseCode
                    check(code in 200..299) { "http_$code" }
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    connection.disconnect()
                }
            }
        }
        mutableState.value = result.fold(
            onSuccess = { json ->
                mutableState.value.copy(
                    latestCode = json.optInt("latestVersionCode", 0),
                    minCode = json.optInt("minVersionCode", 0),
                    requiredFlag = json.optBoolean("required", false),
                    downloadUrl = json.optString("downloadUrl").takeIf { it.isNotBlank() },
                    messageRu = json.optString("messageRu").takeIf { it.isNotBlank() },
                    messageEn = json.optString("messageEn").takeIf { it.isNotBlank() },
                    checking = false,
                    error = null,
                )
            },
            onFailure = { e ->
                mutableState.value.copy(checking = false, error = e.message ?: "check_failed")
            },
        )
    }

    /** Opens the download link of the newest build. */
    fun startUpdate(activity: Activity) {
        val url = mutableState.value.downloadUrl
        if (url == null) {
            mutableState.value = mutableState.value.copy(error = "missing_download_url")
            return
        }
        val opened = runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        mutableState.value = mutableState.value.copy(
            error = opened.exceptionOrNull()?.let { it.message ?: "open_failed" },
        )
    }
}
