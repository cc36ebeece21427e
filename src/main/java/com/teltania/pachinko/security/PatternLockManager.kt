/*
 * Coordinates pattern-lock setup, confirmation and verification, combining a repository for
 * persisted state, a validator for checking and hashing, and a failure tracker wired to the
 * repository. Setup takes two steps: saveTempPattern stores a hash of the first entry,
 * confirmTempPattern checks the second entry against it, and setupPatternLock saves the real hash
 * with versionCode and marks the state SET. A stored pattern counts only while its recorded
 * version equals versionCode, so a version change reads as NOT_SET.
 */
package com.teltania.pachinko.security

import android.content.Context

/**
 * Pattern锁管理系统
 * 统一管理Pattern锁的生命周期、验证和状态
 */
class PatternLockManager(
    private val context: Context,
    private val versionCode: Int = 23
) {
    private val repository = PatternLockRepository(context)
    private val validator = PatternValidator()
    /**
     * The tracker keeps nothing itself; each lambda goes to the repository, so failure counts and
     * lockouts persist there.
     */
    private val failureTracker = PatternFailureTracker(
        getFailureRecords = { repository.getFailureRecords() },
        saveFailureRecords = { repository.saveFailureRecords(it) },
        getLockoutEndTime = { repository.getLockoutEndTime() },
        saveLockoutEndTime = { repository.setLockoutEndTime(it) }
    )
    
    /**
     * 系统初始化 - 在APP启动时调用
     * @return Pattern锁状态
     */
    fun initializeOnAppStart(): PatternLockState {
        // 1. 更新应用版本号
        repository.updateAppVersion(versionCode)
        
        // 2. 清理未确认的临时数据
        repository.clearTempPattern()
        
        // 3. 检查是否需要重置Pattern（版本变化时）
        if (shouldResetPattern()) {
            // Also reached when no pattern was ever set, since shouldResetPattern returns true for
            // NOT_SET.
            forceResetPattern()
            return PatternLockState.NOT_SET
        }
        
        // 4. 检查当前状态
        val currentState = repository.getPatternState()
        
        // 如果已设置Pattern，检查是否处于锁定期间
        if (currentState == PatternLockState.SET && failureTracker.isLockedOut()) {
            // Checking the lockout may also clear an expired lockout and its failure records.
            return PatternLockState.LOCKED_OUT
        }
        
        return currentState
    }
    
    /**
     * 首次设定Pattern锁
     * @param pattern 用户输入的Pattern步骤列表（节点索引）
     * @return 是否成功
     */
    fun setupPatternLock(pattern: List<Int>): Boolean {
        // 1. 验证Pattern是否有效
        if (!validator.validatePattern(pattern)) {
            return false
        }
        
        // 2. 生成Pattern的哈希值
        val patternHash = validator.hashPattern(pattern)
        
        // 3. 保存Pattern信息
        repository.savePatternHash(patternHash)
        // Recording the version is what lets shouldResetPattern later notice an app version change
        // and discard this pattern.
        repository.savePatternSetVersion(versionCode)
        repository.setPatternState(PatternLockState.SET)
        
        // 4. 清除临时Pattern
        repository.clearTempPattern()
        
        return true
    }
    
    /**
     * 保存临时Pattern（第一次输入时）
     * @param pattern 用户输入的Pattern步骤列表（节点索引）
     * @return 是否成功
     */
    fun saveTempPattern(pattern: List<Int>): Boolean {
        // 1. 验证Pattern是否有效
        if (!validator.validatePattern(pattern)) {
            return false
        }
        
        // 2. 生成Pattern的哈希值
        val patternHash = validator.hashPattern(pattern)
        
        // 3. 保存为临时Pattern
        repository.saveTempPatternHash(patternHash)
        
        return true
    }
    
    /**
     * 确认Pattern（第二次输入时）
     * @param pattern 用户确认的Pattern步骤列表（节点索引）
     * @return 是否与临时Pattern一致
     */
    fun confirmTempPattern(pattern: List<Int>): Boolean {
        // 1. 获取临时Pattern
        val tempHash = repository.getTempPatternHash()
        // Fails when no first entry exists, for example after a restart, because
        // initializeOnAppStart clears it. A match stores nothing; setupPatternLock saves the
        // pattern and clears the temporary hash.
        if (tempHash == null) {
            // 没有临时Pattern，无效操作
            return false
        }
        
        // 2. 验证确认的Pattern是否有效
        if (!validator.validatePattern(pattern)) {
            return false
        }
        
        // 3. 验证两次输入是否一致
        return validator.verifyPattern(pattern, tempHash)
    }
    
    /**
     * 清除临时Pattern（用户取消设置时）
     */
    fun clearTempPattern() {
        repository.clearTempPattern()
    }
    
    /**
     * 验证Pattern锁
     * @param pattern 用户输入的Pattern步骤列表（节点索引）
     * @return 验证结果
     */
    fun verifyPatternLock(pattern: List<Int>): VerifyResult {
        // 检查是否锁定
        if (failureTracker.isLockedOut()) {
            // A second read could find the lockout expired in the meantime and return null, hence
            // the fallback to 0.
            val lockoutTime = failureTracker.getLockoutTimeRemaining()
            return VerifyResult(
                success = false,
                locked = true,
                remaining = 0,
                lockoutTime = lockoutTime ?: 0L
            )
        }
        
        // 获取保存的Pattern哈希值
        val savedHash = repository.getPatternHash()
        
        // 验证Pattern（使用字符串哈希方式），未设置Pattern时视为失败
        val isValid = savedHash != null && validator.verifyPattern(pattern, savedHash)
        
        return if (isValid) {
            // 验证成功
            failureTracker.resetFailures()
            // Positional arguments: success, not locked, three attempts remaining, no lockout
            // time.
            VerifyResult(true, false, 3, 0L)
        } else {
            // 验证失败
            failureTracker.recordFailure()
            
            // Read after recordFailure, so this attempt counts: the third failure within an hour
            // gives 0 remaining, locked true and about ten minutes of lockout.
            val attemptsRemaining = failureTracker.getRemainingAttempts()
            val locked = failureTracker.isLockedOut()
            val lockoutTime = if (locked) {
                failureTracker.getLockoutTimeRemaining() ?: 0L
            } else {
                0L
            }
            
            VerifyResult(
                success = false,
                locked = locked,
                remaining = attemptsRemaining,
                lockoutTime = lockoutTime
            )
        }
    }
    
    /**
     * 检查是否需要重置Pattern（未设置或版本变化时）
     */
    fun shouldResetPattern(): Boolean {
        // 如果从未设置过Pattern，需要重置
        val state = repository.getPatternState()
        // Because NOT_SET counts as needing a reset, initializeOnAppStart wipes storage on every
        // start until a pattern is set.
        if (state == PatternLockState.NOT_SET) {
            return true
        }
        
        // 获取最后一次设定Pattern的版本号
        val lastSetVersion = repository.getPatternSetVersion()
        
        // 如果版本号不同，重置Pattern
        return versionCode != lastSetVersion
    }
    
    /**
     * 彻底重置系统
     */
    fun forceResetPattern() {
        // 清除所有Pattern相关数据
        repository.resetAll()
        
        // 确保状态为未设置
        repository.setPatternState(PatternLockState.NOT_SET)
    }
    
    /**
     * 检查是否处于锁定状态
     */
    fun isLockedOut(): Boolean {
        return failureTracker.isLockedOut()
    }
    
    /**
     * 获取锁定剩余时间（毫秒）
     * @return null表示未锁定，否则返回剩余锁定时间
     */
    fun getLockoutTimeRemaining(): Long? {
        return failureTracker.getLockoutTimeRemaining()
    }
    
    /**
     * 获取当前失败次数
     */
    fun getCurrentFailureCount(): Int {
        return failureTracker.getFailureCount()
    }
    
    /**
     * 获取剩余尝试次数
     */
    fun getRemainingAttempts(): Int {
        return failureTracker.getRemainingAttempts()
    }
    
    /**
     * 获取Pattern状态
     */
    fun getPatternState(): PatternLockState {
        val state = repository.getPatternState()
        
        // 如果状态是SET，但版本不匹配，返回NOT_SET
        if (state == PatternLockState.SET && shouldResetPattern()) {
            // Only reports NOT_SET; the stored data stays until initializeOnAppStart calls
            // forceResetPattern.
            return PatternLockState.NOT_SET
        }
        
        return state
    }
    
    /**
     * 检查是否已设置Pattern
     */
    fun isPatternSet(): Boolean {
        // Skips the version check but also needs a stored hash, so SET without a hash reads as not
        // set.
        return repository.getPatternState() == PatternLockState.SET && repository.getPatternHash() != null
    }
}
