/*
 * Downloads an update APK into the app's cache, checks it against the installed app, and opens the
 * system installer for it. download streams the response into cacheDir/updates, reports percent
 * progress, then calls validate, and deletes the file on any failure before rethrowing. validate
 * requires the same package name, a strictly higher version code and an identical non-empty signer
 * set. install repeats validate before sharing the file through a FileProvider.
 */
package com.teltania.pachinko.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object SystemUpdater {
    // 设了系统属性 pachinko.server（如 http://127.0.0.1:8080）时从它下载，否则用原地址
    private val APK_URL get() = (System.getProperty("pachinko.server") ?: "http://203.0.113.10") + "/upgrade/app-release.apk"
    /**
     * 200 MiB (209,715,200 bytes), checked against both the declared length and the running byte
     * count.
     */
    private const val MAX_APK_BYTES = 200L * 1024 * 1024

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES)
        .build()

    suspend fun download(context: Context, onProgress: (Int?) -> Unit): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { if (!isDirectory && !mkdirs()) error("无法创建更新目录") }
        val file = File(dir, "app-release.apk")
        runCatching {
            val request = Request.Builder().url(APK_URL)
                .header("Cache-Control", "no-cache")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("下载失败（HTTP ${response.code}）")
                val body = response.body ?: error("下载内容为空")
                val total = body.contentLength()
                // contentLength is -1 when the length is unknown, so this catches only a declared
                // oversize; the in-loop check catches the rest.
                if (total > MAX_APK_BYTES) error("更新文件过大")
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                        var downloaded = 0L
                        var lastPct: Int? = null
                        // Reported before the first read so the caller can show indeterminate
                        // progress straight away.
                        onProgress(null)
                        while (true) {
                            // Lets cancelling the calling coroutine stop the blocking copy between
                            // chunks; the resulting exception takes the delete-and-rethrow path.
                            coroutineContext.ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            downloaded += n
                            if (downloaded > MAX_APK_BYTES) error("更新文件过大")
                            output.write(buf, 0, n)
                            // Progress is unknown (null) when the server sends no content length
                            val pct = if (total > 0) (downloaded * 100 / total).toInt() else null
                            // Only changes are reported, so with total 1,000,000 and 8192-byte
                            // reads each percent is sent once, not on every read.
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                        // Rejects an empty body and, when a length was declared, any size
                        // mismatch; with total -1 only emptiness is checked.
                        if (downloaded <= 0L || total >= 0 && downloaded != total)
                            error("APK 下载不完整，请重试")
                    }
                }
            }
            validate(context, file)
            file
        }.getOrElse { error ->
            file.delete()
            throw error
        }
    }

    fun validate(context: Context, apk: File) {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val downloaded = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: error("下载文件不是有效的 APK")
        val current = pm.getPackageInfo(context.packageName, flags)
        if (downloaded.packageName != context.packageName) error("更新 APK 的包名不匹配")
        val currentVersion = PackageInfoCompat.getLongVersionCode(current)
        val downloadedVersion = PackageInfoCompat.getLongVersionCode(downloaded)
        // Equal versions get the already-latest message, and lower versions get the downgrade
        // message.
        if (!isUpgradeVersion(currentVersion, downloadedVersion))
            error(if (downloadedVersion == currentVersion) "已是最新版本，无需更新" else "下载的 APK 版本低于当前版本，禁止降级")
        val newSig = signatures(downloaded)
        // An empty set is refused so that two empty signer lists cannot count as a match.
        if (newSig.isEmpty() || newSig != signatures(current)) error("更新 APK 的签名与当前应用不一致，无法升级")
    }

    private fun signatures(info: PackageInfo): Set<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        /**
         * Compared as sets, so the order of the signers does not matter.
         */
        info.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
    else @Suppress("DEPRECATION") info.signatures?.map { it.toCharsString() }?.toSet().orEmpty()

    fun canInstall(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun install(context: Context, apk: File) {
        validate(context, apk)
        // getUriForFile throws IllegalArgumentException if no configured provider path covers this
        // file.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".updates", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting from a non-Activity context; the read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
/**
 * Strictly greater: installed 41 and candidate 42 gives true, while 42 and 42 gives false.
 */
fun isUpgradeVersion(installed: Long, candidate: Long): Boolean = candidate > installed
