/*
 * Keeps a directory of banner images and a catalog of items that point at them in agreement, with
 * catalog access, image validation, directory sync and error reporting all passed in by the
 * caller. load merges catalog entries with files from an optional legacy directory and copies
 * missing images in. It then rescans the directory, gives duplicate ids fresh values and writes
 * the catalog back only if it changed. importImage and delete change both the file and the
 * catalog, and deletedNames acts as a tombstone list that stops load from bringing a deleted name
 * back. New files are written to a synced temp file and renamed into place.
 */
package com.teltania.pachinko.data

import com.google.gson.JsonParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

class BannerStore(
    private val directory: File,
    private val legacyDirectory: () -> File?,
    private val readCatalog: () -> BannerCatalog,
    private val writeCatalog: (BannerCatalog) -> Unit,
    private val validateImage: (File) -> Boolean,
    private val syncDirectory: (File) -> Unit,
    private val reportError: (String, Exception?) -> Unit
) {
    companion object {
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

        fun isImageName(name: String): Boolean = File(name).extension.lowercase() in IMAGE_EXTENSIONS

        /**
         * Null or non-array JSON yields an empty list; each element with a missing or mistyped id
         * or filePath, a blank path or a non-image name is dropped on its own.
         */
        fun decodeItems(raw: String?): List<BannerItem> {
            if (raw == null) return emptyList()
            val array = runCatching { JsonParser.parseString(raw).asJsonArray }.getOrNull() ?: return emptyList()
            return array.mapNotNull { runCatching {
                val obj = it.asJsonObject
                val path = obj["filePath"].asString
                require(path.isNotBlank() && isImageName(File(path).name))
                BannerItem(obj["id"].asLong, path, File(path).name)
            }.getOrNull() }
        }
    }

    fun load(): BannerLoadResult {
        ensureDirectory()
        val catalog = readCatalog()
        val items = linkedMapOf<String, BannerItem>()
        catalog.items.forEach { item ->
            val name = File(item.filePath).name
            // putIfAbsent keeps the first catalog entry for each file name, so later entries with
            // the same name are dropped.
            if (isImageName(name) && name !in catalog.deletedNames) items.putIfAbsent(name, item)
        }
        val legacyFiles = try { legacyDirectory()?.listFiles().orEmpty() } catch (e: Exception) {
            reportError("旧图片目录暂不可用", e); emptyArray<File>()
        }
        // Legacy files override catalog paths for the same name
        val sources = linkedMapOf<String, File>()
        // Legacy files are added after catalog paths, so when "a.png" is in both, the legacy file
        // becomes the migration source.
        items.forEach { (name, item) -> sources[name] = File(item.filePath) }
        legacyFiles.filter { it.isFile && isImageName(it.name) }.sortedBy { it.name }
            .forEach { sources[it.name] = it }
        var migrationFailed = false
        sources.forEach { (name, source) ->
            if (name !in catalog.deletedNames) {
                val target = ownedFile(name)
                // A copy happens only if the owned file is missing or invalid, the source is not
                // that same file, and the source validates; a failure is flagged and reported so
                // that the other names still migrate.
                if (!isUsable(target) && source.absolutePath != target.absolutePath && isUsable(source)) {
                    try { copyDurably(source, target) } catch (e: Exception) {
                        migrationFailed = true; reportError("迁移图片失败：$name", e)
                    }
                }
            }
        }

        // The rescan points known names at their owned file and creates items for untracked ones;
        // an unreadable directory throws.
        directory.listFiles()?.filter { isImageName(it.name) && it.name !in catalog.deletedNames && isUsable(it) }
            ?.sortedBy { it.name }?.forEach { file ->
                items[file.name] = items[file.name]?.copy(filePath = file.absolutePath, label = file.name)
                    ?: newItem(file, items.values)
            } ?: throw IOException("无法读取图片目录")

        // Give duplicated ids a fresh one, keeping the label
        val uniq = linkedSetOf<Long>()
        // The first item with an id keeps it; later ones get an id not used by any current item.
        val newItems = items.values.map { item ->
            if (uniq.add(item.id)) item else newItem(File(item.filePath), items.values).copy(label = item.label)
                .also { uniq.add(it.id) }
        }
        val newCatalog = catalog.copy(items = newItems)
        if (newCatalog != catalog) {
            // Newly referenced files in the directory and the directory itself are synced before
            // the catalog is written.
            newItems.filter { it !in catalog.items && File(it.filePath).absoluteFile.parentFile == directory.absoluteFile && isUsable(File(it.filePath)) }
                .forEach { syncFile(File(it.filePath)) }
            syncDirectory(directory); writeCatalog(newCatalog)
        }
        val valid = newItems.filter { File(it.filePath).absoluteFile.parentFile == directory.absoluteFile && isUsable(File(it.filePath)) }
        // The result is flagged if any item fails the check, for example 2 valid out of 3, or if
        // none are valid.
        return BannerLoadResult(valid, migrationFailed || valid.isEmpty() || valid.size != newItems.size)
    }

    fun importImage(source: File): Boolean {
        ensureDirectory()
        require(isImageName(source.name)) { "不支持的图片格式" }
        val catalog = readCatalog(); val target = ownedFile(source.name)
        val old = catalog.items.firstOrNull { File(it.filePath).name == source.name }
        // When the name is not tombstoned and the owned file already validates, the source is not
        // copied; the method returns true only when it copied.
        val reused = source.name !in catalog.deletedNames && isUsable(target)
        if (reused) { syncFile(target); syncDirectory(directory) } else copyDurably(source, target)
        val itemToSave = if (reused && old != null) {
            old.copy(filePath = target.absolutePath, label = target.name)
        } else newItem(target, catalog.items)
        val newItems = if (old == null) catalog.items + itemToSave else catalog.items.map { if (File(it.filePath).name == source.name) itemToSave else it }
        // Clearing the tombstone lets load list this name again.
        writeCatalog(catalog.copy(items = newItems, deletedNames = catalog.deletedNames - source.name))
        return !reused
    }

    fun delete(item: BannerItem): Boolean {
        val target = ownedFile(File(item.filePath).name)
        val catalog = readCatalog()
        // The tombstone is written before the file is removed, so if delete fails and false is
        // returned, load still skips the leftover file.
        writeCatalog(catalog.copy(items = catalog.items.filter { File(it.filePath).name != target.name }, deletedNames = catalog.deletedNames + target.name)); return if (!target.exists() || target.delete()) { syncDirectory(directory); true } else false
    }

    private fun ensureDirectory() {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("无法创建图片目录")
        // Syncing the parent makes a newly created directory entry durable.
        syncDirectory(directory.parentFile ?: throw IOException("图片目录缺少父目录"))
    }

    // Copies into a synced temp file in the directory, then renames it onto the target
    private fun copyDurably(source: File, target: File) {
        if (!source.isFile || source.length() <= 0L) throw IOException("图片为空或无法读取")
        val expected = source.length()
        // The temp file lives in the target directory so renameTo stays within one directory.
        val temp = File.createTempFile(".banner-", ".pending", directory)
        try {
            FileOutputStream(temp).use { output ->
                val copied = FileInputStream(source).use { it.copyTo(output) }
                // Both the byte count and the source length after copying must match the length
                // read before, which rejects a source that changed during the copy.
                if (copied != expected || source.length() != expected) throw IOException("图片复制不完整或源文件发生变化")
                output.flush(); output.fd.sync()
            }
            if (!isUsable(temp)) throw IOException("无法解析图片")
            if (!temp.renameTo(target)) throw IOException("无法发布图片")
            syncDirectory(directory)
        } finally {
            // After a successful rename the temp file is gone; on any failure it is removed here.
            if (temp.exists() && !temp.delete()) reportError("临时图片清理失败", IOException(temp.name))
        }
    }

    private fun syncFile(file: File) {
        RandomAccessFile(file, "rw").use { it.fd.sync() }
    }

    /**
     * A validator exception is reported and the file counts as unusable.
     */
    private fun isUsable(file: File) = try {
        file.isFile && file.length() > 0L && file.canRead() && validateImage(file)
    } catch (e: Exception) { reportError("图片校验失败：${file.name}", e); false }

    // Resolves a plain file name inside the directory, rejecting path escapes
    private fun ownedFile(name: String): File {
        require(isImageName(name) && !name.contains('/') && !name.contains('\\')) { "无效的图片文件名" }
        val result = File(directory, name)
        // The canonical path must still sit directly in the directory, which rejects names
        // resolving elsewhere through links.
        require(result.canonicalFile.parentFile == directory.canonicalFile) { "图片路径越界" }
        return result
    }

    private fun newItem(file: File, existing: Collection<BannerItem>): BannerItem {
        var id: Long
        // Masking the sign bit keeps ids non-negative; zero and ids already in existing are drawn
        // again.
        do { id = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE } while (id == 0L || existing.any { it.id == id })
        return BannerItem(id, file.absolutePath, file.name)
    }
}
