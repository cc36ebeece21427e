/*
 * Counts pattern failures inside a sliding one-hour window and sets a ten-minute lockout once
 * three gather there. All state lives behind the four injected storage callbacks, not in fields.
 * recordFailure appends a timestamp, prunes old ones and may save a lockout end time.
 * getLockoutTimeRemaining clears both the lockout and the failure list once that end time has
 * passed, so merely reading the lockout can write storage.
 */
package com.teltania.pachinko.security

/**
 * Pattern失败记录管理器
 * 负责失败计数和锁定逻辑
 */
class PatternFailureTracker(
    private val getFailureRecords: () -> List<Long>,
    private val saveFailureRecords: (List<Long>) -> Unit,
    private val getLockoutEndTime: () -> Long?,
    private val saveLockoutEndTime: (Long?) -> Unit
) {
    companion object {
        private const val MAX_FAILURES = 3           // 1小时内最大失败次数
        private const val TIME_WINDOW_MS = 60 * 60 * 1000L  // 1小时（毫秒）
        private const val LOCKOUT_DURATION_MS = 10 * 60 * 1000L  // 10分钟锁定（毫秒）
    }
    
    /**
     * 记录一次失败尝试
     */
    fun recordFailure() {
        val currentTime = System.currentTimeMillis()
        // Works on a copy so the new timestamp can be added and stale ones pruned before saving;
        // with two failures already in the last hour, this call makes three and starts the
        // lockout.
        val records = getFailureRecords().toMutableList()
        
        // 添加新记录
        records.add(currentTime)
        
        // 清理过期记录（1小时前的）
        clearOldFailures(records)
        
        // 检查是否达到锁定条件（1小时内3次失败）
        if (records.size >= MAX_FAILURES) {
            // 触发10分钟锁定
            saveLockoutEndTime(currentTime + LOCKOUT_DURATION_MS)
        }
        
        // 保存记录
        saveFailureRecords(records)
    }
    
    /**
     * 清理1小时前的失败记录
     */
    private fun clearOldFailures(records: MutableList<Long>) {
        val currentTime = System.currentTimeMillis()
        val windowStart = currentTime - TIME_WINDOW_MS
        
        // 移除1小时窗口之外的记录
        records.removeAll { it < windowStart }
    }
    
    /**
     * 获取当前失败次数（1小时内）
     */
    fun getFailureCount(): Int {
        val records = getFailureRecords().toMutableList()
        clearOldFailures(records)
        
        // 更新存储的记录
        if (records.size != getFailureRecords().size) {
            // Writes back only when pruning removed something; the stored list is read a second
            // time for the comparison.
            saveFailureRecords(records)
        }
        
        return records.size
    }
    
    /**
     * 检查是否处于锁定状态
     */
    fun isLockedOut(): Boolean {
        return getLockoutTimeRemaining() != null
    }
    
    /**
     * 获取锁定剩余时间（毫秒）
     * @return null表示未锁定或锁定已解除
     */
    fun getLockoutTimeRemaining(): Long? {
        val endTime = getLockoutEndTime() ?: return null
        val currentTime = System.currentTimeMillis()
        
        // An end time equal to the current time already counts as expired.
        return if (currentTime >= endTime) {
            // 锁定已过期，清除锁定状态和失败记录
            saveLockoutEndTime(null)
            resetFailures()
            null
        } else {
            // For example, an end time 90,000 ms ahead returns 90,000.
            endTime - currentTime
        }
    }
    
    /**
     * 重置失败记录
     * 在验证成功时调用
     */
    fun resetFailures() {
        saveFailureRecords(emptyList())
        saveLockoutEndTime(null)
    }
    
    /**
     * 获取剩余可尝试次数（1小时内）
     */
    fun getRemainingAttempts(): Int {
        val failureCount = getFailureCount()
        // Clamped because recordFailure itself does not stop counts above three, which would
        // otherwise give a negative result.
        return (MAX_FAILURES - failureCount).coerceAtLeast(0)
    }
}
