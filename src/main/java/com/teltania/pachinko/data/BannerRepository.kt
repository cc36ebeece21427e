/*
 * Keeps the banner list in a StateFlow for the UI and funnels every catalog read and change
 * through one Mutex, so a refresh and an import or delete never interleave. Each call builds a
 * fresh BannerStore wired to callbacks that read and write the catalog in SharedPreferences,
 * validate images and fsync directories. A write that throws is held in pendingCatalog and
 * rewritten before the next read. scanUsbImages is separate: it only lists candidate image files
 * on external storage and takes no lock, so its result can be passed on to importImages.
 */
package com.teltania.pachinko.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object BannerRepository {
    private const val TAG = "BannerRepository"
    private const val PREFS_NAME = "banner_config"
    private const val KEY_LIST = "banner_list"
    private const val KEY_DELETED = "banner_deleted_names"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val gson = Gson()

    private val mutableState = MutableStateFlow(BannerState())
    val state: StateFlow<BannerState> = mutableState.asStateFlow()

    /**
     * Catalog whose write has not been confirmed; it is set before commit and cleared only after
     * commit and both directory syncs succeed, so a failure anywhere leaves it non-null.
     */
    private var pendingCatalog: BannerCatalog? = null

    /**
     * Up to seven attempts with waits of 0, 1, 2, 4, 8, 15 and 30 seconds (60 s in total); the
     * loop stops as soon as refresh reports no retry is needed, and after the last attempt it just
     * ends.
     */
    suspend fun refreshWithRetry(context: Context) {
        val appContext = context.applicationContext
        val delays = listOf(0L, 1_000L, 2_000L, 4_000L, 8_000L, 15_000L, 30_000L)
        for (delayMillis in delays) {
            delay(delayMillis)
            if (!refresh(appContext)) return
        }
    }

    /**
     * Returns true when the caller should try again, either because the store asked for a retry or
     * because loading threw.
     */
    suspend fun refresh(context: Context): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                val result = store(context.applicationContext).load()
                mutableState.value = mutableState.value.copy(
                    items = result.items,
                    isLoading = false,
                    loadError = null
                )
                result.needsRetry
            } catch (error: Exception) {
                Log.e(TAG, "读取 Banner 失败，保留现有配置", error)
                // items is left unchanged, so the last good list stays visible.
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    loadError = "图片读取失败，请稍后重试：${error.message}"
                )
                // A failed load always asks for a retry.
                true
            }
        }
    }

    fun importImages(context: Context, files: List<File>) {
        // Takes a snapshot so that later changes to the caller's list cannot affect the coroutine
        // that runOperation launches.
        val sources = files.toList()
        runOperation(context) { store ->
            var imported = 0
            // For example, 5 files with 3 saved, 1 duplicate and 1 throwing give counts 3 and 1,
            // one failed name and an error flag of true.
            var duplicates = 0
            val failed = mutableListOf<String>()
            sources.forEach { source ->
                try {
                    if (store.importImage(source)) imported++ else duplicates++
                } catch (error: Exception) {
                    Log.e(TAG, "导入失败：${source.name}", error)
                    failed.add(source.name)
                }
            }
            buildString {
                append("已保存 $imported 张，同名跳过 $duplicates 张")
                if (failed.isNotEmpty()) {
                    // Only the first three failed names are shown, though the count covers all of
                    // them.
                    append("；失败 ${failed.size} 张：${failed.take(3).joinToString()}")
                } else {
                    append("。保存完成后可关机。")
                }
            } to failed.isNotEmpty()
        }
    }

    fun delete(context: Context, item: BannerItem) {
        runOperation(context) { store ->
            if (store.delete(item)) {
                "图片已删除" to false
            } else {
                "图片已从轮播移除，但本地文件清理失败" to true
            }
        }
    }

    /**
     * Returns at once and runs the operation on the IO scope; its outcome appears only through
     * state. The operation returns a message plus an error flag.
     */
    private fun runOperation(
        context: Context,
        operation: (BannerStore) -> Pair<String, Boolean>
    ) {
        val appContext = context.applicationContext
        // The SupervisorJob keeps one failed launch from cancelling the scope for later
        // operations.
        scope.launch {
            mutex.withLock {
                mutableState.value = mutableState.value.copy(
                    isBusy = true,
                    message = null,
                    isError = false
                )
                try {
                    val store = store(appContext)
                    // Loads before the operation so the store sees the current catalog, then loads
                    // again afterwards so state shows the result.
                    store.load()
                    val (message, isError) = operation(store)
                    val refreshed = store.load()
                    mutableState.value = mutableState.value.copy(
                        items = refreshed.items,
                        isLoading = false,
                        message = message,
                        isError = isError,
                        loadError = null
                    )
                } catch (error: Exception) {
                    Log.e(TAG, "Banner 操作未完成", error)
                    // Items are left unchanged on failure, so the list shown is the last one
                    // loaded.
                    mutableState.value = mutableState.value.copy(
                        message = "操作未完全完成，请重试：${error.message}",
                        isError = true
                    )
                } finally {
                    // Runs even on failure, so isBusy never stays true.
                    mutableState.value = mutableState.value.copy(isBusy = false)
                }
            }
        }
    }

    /**
     * A new store is built on every call; the legacy directory lambda yields null when no external
     * files directory is available.
     */
    private fun store(context: Context): BannerStore {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return BannerStore(
            directory = File(context.filesDir, "banners"),
            legacyDirectory = { context.getExternalFilesDir(null)?.let { File(it, "banners") } },
            readCatalog = { loadOrMigrateCatalog(preferences, context) },
            writeCatalog = { catalog -> persist(preferences, context, catalog) },
            validateImage = ::isDecodableImage,
            syncDirectory = ::syncDirectory,
            reportError = { message, error -> Log.w(TAG, message, error) }
        )
    }

    private fun loadOrMigrateCatalog(
        preferences: SharedPreferences,
        context: Context
    ): BannerCatalog {
        // Rewrites a catalog left over from an earlier failed persist before reading, so the read
        // sees it instead of the older stored copy; if this write throws again, the read fails
        // too.
        pendingCatalog?.let { persist(preferences, context, it) }
        val json = preferences.getString(KEY_LIST, null)
        val deleted = preferences.getStringSet(KEY_DELETED, emptySet()).orEmpty().toSet()
        return BannerCatalog(BannerStore.decodeItems(json), deleted)
    }

    private fun persist(
        preferences: SharedPreferences,
        context: Context,
        catalog: BannerCatalog
    ) {
        pendingCatalog = catalog
        // commit writes synchronously and returns whether it succeeded, which is what lets the
        // check below throw.
        val committed = preferences.edit()
            .putString(KEY_LIST, gson.toJson(catalog.items))
            .putStringSet(KEY_DELETED, catalog.deletedNames)
            .commit()
        if (!committed) throw IOException("图片配置写入失败")
        // Syncs the prefs directory and then the data directory so that the new directory entries
        // reach storage too.
        syncDirectory(File(context.dataDir, "shared_prefs"))
        syncDirectory(context.dataDir)
        pendingCatalog = null
    }

    private fun isDecodableImage(file: File): Boolean {
        // Decodes only the header, so no pixel memory is allocated.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // A file that is not a decodable image leaves a non-positive size, so it is rejected.
        return options.outWidth > 0 && options.outHeight > 0
    }

    private fun syncDirectory(directory: File) {
        if (!directory.isDirectory) throw IOException("无法同步目录：${directory.name}")
        // The descriptor is opened read-only just to fsync the directory and is closed even if
        // fsync throws.
        val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    /**
     * 仅扫描各存储根目录及常见图片子目录，不做递归遍历。
     */
    fun scanUsbImages(context: Context): List<File> {
        return runCatching {
            val candidates = mutableListOf<File>()
            val externalDirs = context.getExternalFilesDirs(null).filterNotNull()

            // 从外部存储目录向上推导出所有可能的存储根目录
            val roots = externalDirs
                .mapIndexed { index, file ->
                    var dir = file
                    // Walks up four levels, for example from
                    // /storage/emulated/0/Android/data/<pkg>/files to /storage/emulated/0; at the
                    // filesystem root, parentFile is null and dir stays put.
                    repeat(4) { dir = dir.parentFile ?: dir }
                    index to dir
                }
                .filter { (_, root) -> root.exists() && root.canRead() }
                .toMutableList()

            // 再加入 /storage 下除 emulated 外的可读目录
            File("/storage/").listFiles()
                ?.filter { it.isDirectory && it.name != "emulated" && it.canRead() }
                ?.forEach { storageRoot -> roots.add(-1 to storageRoot) }

            // Roots from both sources can point to the same place, so they are deduplicated by
            // canonical path, falling back to the absolute path when it can't be resolved.
            val seenPaths = mutableSetOf<String>()
            // The empty entry stands for the root itself; each folder is listed one level deep
            // only.
            val subfolders = listOf("", "DCIM", "Pictures", "Download", "Downloads", "Images", "Photos")

            for ((_, root) in roots) {
                if (!seenPaths.add(runCatching { root.canonicalPath }.getOrElse { root.absolutePath })) continue
                for (folder in subfolders) {
                    val baseDir = if (folder.isEmpty()) root else File(root, folder)
                    if (!baseDir.exists() || !baseDir.isDirectory) continue
                    baseDir.listFiles()
                        ?.filter { it.isFile && BannerStore.isImageName(it.name) }
                        ?.let { candidates.addAll(it) }
                }
            }

            // Removes duplicates again by canonical path; any exception during the scan gives an
            // empty list.
            candidates
                .distinctBy { file -> runCatching { file.canonicalPath }.getOrElse { file.absolutePath } }
        }.onFailure { error ->
            Log.w(TAG, "扫描外部图片失败", error)
        }.getOrElse { emptyList() }
    }
}
