/*
 * Performs a two-step wipe of local app data. request writes a flag with a synchronous commit and
 * reports whether it was stored. applyIfRequested then deletes the other shared-preferences files
 * and empties the app's storage directories, clearing the flag last. Any failure throws
 * IllegalStateException through error().
 */
package com.teltania.pachinko.data

import android.content.Context
import java.io.File

// 先登记重置请求；applyIfRequested 检查到请求时清除本地设置与文件。
object SystemReset {
    private const val PREFS_NAME = "system_reset"
    private const val KEY_REQUESTED = "requested"

    fun request(context: Context): Boolean {
        // commit writes synchronously, so a true result means the flag is already on disk.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REQUESTED, true)
            .commit()
    }

    fun applyIfRequested(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_REQUESTED, false)) return

        // Preference names are taken from the files on disk, so "x.xml" and its backup "x.xml.bak"
        // both map to "x", and distinct removes the duplicate.
        val sharedPreferencesDir = File(context.dataDir, "shared_prefs")
        val sharedPreferencesFiles = if (sharedPreferencesDir.exists()) {
            sharedPreferencesDir.listFiles()
                ?: error("无法读取本地设置")
        } else {
            emptyArray()
        }
        val namesFromFiles = sharedPreferencesFiles.mapNotNull { file ->
            when {
                file.name.endsWith(".xml.bak") -> file.name.removeSuffix(".xml.bak")
                file.name.endsWith(".xml") -> file.name.removeSuffix(".xml")
                else -> null
            }
        }
        namesFromFiles
            .distinct()
            .filterNot { it == PREFS_NAME }
            .forEach { name ->
                if (!context.deleteSharedPreferences(name)) {
                    error("无法清除设置：$name")
                }
            }

        val localDirs = buildList {
            // listOfNotNull and filterNotNull drop directories that are unavailable, such as
            // unmounted external storage, and distinctBy prevents the same path from being
            // processed twice.
            addAll(listOfNotNull(context.filesDir, context.cacheDir, context.noBackupFilesDir))
            addAll(context.getExternalFilesDirs(null).filterNotNull())
            addAll(context.externalCacheDirs.filterNotNull())
        }.distinctBy { it.absolutePath }
        localDirs.forEach { dir ->
            if (dir.exists()) {
                // Only the contents are deleted and the directories themselves remain, while a
                // null listing throws.
                dir.listFiles()?.forEach { file ->
                    if (!file.deleteRecursively()) {
                        error("无法清除文件：${file.name}")
                    }
                }
                    ?: error("无法读取本地文件")
            }
        }

        // Because the flag is cleared last, a failure anywhere above leaves the request pending,
        // and the next call starts the reset over.
        if (!prefs.edit().clear().commit()) {
            error("无法完成系统重置")
        }
    }
}
