package com.teltania.pachinko.security

/**
 * 密码验证结果数据类
 *
 * @param success 验证是否成功
 * @param locked 是否被锁定
 * @param remaining 剩余尝试次数
 * @param lockoutTime 锁定结束时间
 */
data class VerifyResult(
    val success: Boolean,
    val locked: Boolean = false,
    val remaining: Int = 3,
    val lockoutTime: Long = 0
)
