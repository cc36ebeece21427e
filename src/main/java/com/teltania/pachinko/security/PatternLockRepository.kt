/*
 * Stores the pattern lock's data in one private SharedPreferences file: the lock state, the
 * pattern hash, a temporary hash, two version numbers, timestamps of failed attempts and the
 * lockout end time. Each setter writes its key in its own edit batch, which the core-ktx edit
 * helper applies asynchronously. Each getter turns a missing key into a default: NOT_SET, null, -1
 * or an empty list. resetAll clears all pattern data but keeps the stored app version.
 */
package com.teltania.pachinko.security

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * 密码存储仓库
 * 使用SharedPreferences存储密码相关信息
 */
class PatternLockRepository(context: Context) {

    /**
     * The file name is fixed, so every instance of this repository, whatever Context it gets,
     * reads and writes the same data.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    companion object {
        // SharedPreferences文件名
        private const val PREFS_NAME = "pattern_lock_prefs"

        // 键名常量
        private const val KEY_PATTERN_STATE = "pattern_lock_state"
        private const val KEY_PATTERN_HASH = "pattern_hash"
        private const val KEY_CURRENT_APP_VERSION = "current_app_version"
        private const val KEY_TEMP_PATTERN = "temp_pattern"
        private const val KEY_LOCKOUT_END_TIME = "pattern_lockout_end_time"
        private const val KEY_FAILURE_RECORDS = "pattern_failure_records"
        private const val KEY_PATTERN_SET_VERSION = "pattern_set_version"
    }

    /**
     * 获取密码状态
     */
    fun getPatternState(): PatternLockState {
        // setPatternState stores the enum name, so the values round-trip. Any other string,
        // including "NOT_SET" or a missing key, maps to NOT_SET.
        val stateStr = sharedPreferences.getString(KEY_PATTERN_STATE, null)
        return when (stateStr) {
            "SET" -> PatternLockState.SET
            "LOCKED_OUT" -> PatternLockState.LOCKED_OUT
            else -> PatternLockState.NOT_SET
        }
    }

    /**
     * 设置密码状态
     */
    fun setPatternState(state: PatternLockState) {
        // Because the write is applied asynchronously, a get right after it already sees the new
        // value in memory before it reaches disk.
        sharedPreferences.edit {
            putString(KEY_PATTERN_STATE, state.name)
        }
    }

    /**
     * 获取密码哈希值
     */
    fun getPatternHash(): String? {
        return sharedPreferences.getString(KEY_PATTERN_HASH, null)
    }

    /**
     * 保存密码哈希值
     */
    fun savePatternHash(hash: String) {
        sharedPreferences.edit {
            putString(KEY_PATTERN_HASH, hash)
        }
    }

    /**
     * 清除密码哈希值
     */
    fun clearPatternHash() {
        sharedPreferences.edit {
            remove(KEY_PATTERN_HASH)
        }
    }

    /**
     * 获取密码设置时的版本号
     */
    fun getPatternSetVersion(): Int {
        // -1 means no version was ever saved.
        return sharedPreferences.getInt(KEY_PATTERN_SET_VERSION, -1)
    }

    /**
     * 保存密码设置时的版本号
     */
    fun savePatternSetVersion(version: Int) {
        sharedPreferences.edit {
            putInt(KEY_PATTERN_SET_VERSION, version)
        }
    }

    /**
     * 获取当前App版本号
     */
    fun getCurrentAppVersion(): Int {
        return sharedPreferences.getInt(KEY_CURRENT_APP_VERSION, -1)
    }

    /**
     * 更新App版本号
     */
    fun updateAppVersion(version: Int) {
        sharedPreferences.edit {
            putInt(KEY_CURRENT_APP_VERSION, version)
        }
    }

    /**
     * 获取验证失败记录
     * 存储JSON数组字符串，例如: [1234567890, 1234567891]
     */
    fun getFailureRecords(): List<Long> {
        // Example: saveFailureRecords(listOf(100, 200)) writes "[100,200]", and parsing strips the
        // brackets, splits on commas and gives [100, 200].
        val json = sharedPreferences.getString(KEY_FAILURE_RECORDS, "[]") ?: "[]"
        return try {
            if (json.isEmpty() || json == "[]") {
                emptyList()
            } else {
                json.trim()
                    .removeSurrounding("[", "]")
                    .split(",")
                    .map { it.trim().toLong() }
            }
        } catch (e: Exception) {
            // If any entry is not a number, toLong throws and the whole list is dropped as empty
            // rather than partly returned.
            emptyList()
        }
    }

    /**
     * 保存验证失败记录
     */
    fun saveFailureRecords(records: List<Long>) {
        // An empty list is written as "[]", which the getter returns early as an empty list.
        val json = "[" + records.joinToString(",") + "]"
        sharedPreferences.edit {
            putString(KEY_FAILURE_RECORDS, json)
        }
    }

    /**
     * 清除验证失败记录
     */
    fun clearFailureRecords() {
        sharedPreferences.edit {
            remove(KEY_FAILURE_RECORDS)
        }
    }

    /**
     * 获取锁定结束时间
     */
    fun getLockoutEndTime(): Long? {
        val time = sharedPreferences.getLong(KEY_LOCKOUT_END_TIME, -1)
        // The key is missing when the time was set to null or never set, so it reads back as -1
        // and becomes null. A stored -1 also reads back as null.
        return if (time == -1L) null else time
    }

    /**
     * 设置锁定结束时间
     */
    fun setLockoutEndTime(timeMs: Long?) {
        if (timeMs == null) {
            sharedPreferences.edit {
                remove(KEY_LOCKOUT_END_TIME)
            }
        } else {
            sharedPreferences.edit {
                putLong(KEY_LOCKOUT_END_TIME, timeMs)
            }
        }
    }

    /**
     * 保存临时密码哈希，传入null时清除
     */
    fun saveTempPatternHash(hash: String?) {
        // Passing null removes the key, the same as calling clearTempPattern.
        if (hash == null) {
            sharedPreferences.edit {
                remove(KEY_TEMP_PATTERN)
            }
        } else {
            sharedPreferences.edit {
                putString(KEY_TEMP_PATTERN, hash)
            }
        }
    }

    /**
     * 获取临时密码哈希
     */
    fun getTempPatternHash(): String? {
        return sharedPreferences.getString(KEY_TEMP_PATTERN, null)
    }

    /**
     * 清除临时密码
     */
    fun clearTempPattern() {
        sharedPreferences.edit {
            remove(KEY_TEMP_PATTERN)
        }
    }

    /**
     * 重置所有密码数据
     */
    fun resetAll() {
        // All six removals go in one batch. KEY_CURRENT_APP_VERSION is not removed.
        sharedPreferences.edit {
            remove(KEY_PATTERN_STATE)
            remove(KEY_PATTERN_HASH)
            remove(KEY_PATTERN_SET_VERSION)
            remove(KEY_FAILURE_RECORDS)
            remove(KEY_LOCKOUT_END_TIME)
            remove(KEY_TEMP_PATTERN)
        }
    }
}
