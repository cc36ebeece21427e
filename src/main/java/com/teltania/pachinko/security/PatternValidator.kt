package com.teltania.pachinko.security

import java.security.MessageDigest

/**
 * 密码验证类
 * 负责密码的验证、哈希和比较
 */
class PatternValidator {

    companion object {
        // 固定盐值，用于增强密码安全性
        private const val SALT = "pachinko_gesture_salt_2026"

        // 最小和最大密码长度
        private const val MIN_PATTERN_LENGTH = 4
        private const val MAX_PATTERN_LENGTH = 9
    }

    /**
     * 验证密码长度是否有效
     * @param pattern 密码坐标列表
     * @return 是否有效
     */
    fun validatePatternLength(pattern: List<Int>): Boolean {
        // Inclusive range of 4 to 9. Nine is also the most distinct dots possible within 0..8.
        return pattern.size in MIN_PATTERN_LENGTH..MAX_PATTERN_LENGTH
    }

    /**
     * 验证密码点是否有效
     * @param pattern 密码坐标列表
     * @return 是否有效
     */
    fun validatePatternDots(pattern: List<Int>): Boolean {
        // 检查索引范围
        if (!pattern.all { it in 0..8 }) {
            // Indexes outside 0..8 are rejected. Repeated dots are rejected below.
            return false
        }

        // 检查是否有重复点
        return pattern.size == pattern.distinct().size
    }

    /**
     * 验证密码是否有效
     * @param pattern 密码坐标列表
     * @return 是否有效
     */
    fun validatePattern(pattern: List<Int>): Boolean {
        return validatePatternLength(pattern) && validatePatternDots(pattern)
    }

    /**
     * 生成密码哈希
     * 使用SHA-256算法 + 固定盐值
     * @param pattern 密码坐标列表
     * @return 哈希字符串
     */
    fun hashPattern(pattern: List<Int>): String {
        // 1. 转换为字符串
        val patternStr = pattern.joinToString(",")

        // 2. 拼接盐值
        val saltedStr = patternStr + SALT

        // 3. SHA-256哈希
        return sha256(saltedStr)
    }

    /**
     * SHA-256哈希算法
     */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters. Changing this, the
        // separator or the salt makes every stored hash stop matching.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * 比较密码哈希
     * @param inputHash 输入密码的哈希
     * @param storedHash 存储的密码哈希
     * @return 是否匹配
     */
    fun comparePatternHash(inputHash: String, storedHash: String): Boolean {
        return inputHash == storedHash
    }

    /**
     * 验证密码是否正确
     * @param pattern 输入的密码坐标列表
     * @param storedHash 存储的密码哈希
     * @return 是否正确
     */
    fun verifyPattern(pattern: List<Int>, storedHash: String): Boolean {
        // 1. 验证密码是否有效
        if (!validatePattern(pattern)) {
            // An invalid pattern fails here without being hashed.
            return false
        }

        // 2. 生成哈希并比较
        val inputHash = hashPattern(pattern)
        // Plain string equality, so both sides must come from hashPattern in the same format.
        return comparePatternHash(inputHash, storedHash)
    }
}
