package com.teltania.pachinko.security

/**
 * 密码状态枚举
 */
enum class PatternLockState {
    /**
     * Stored by name. A renamed constant reads back as NOT_SET.
     */
    NOT_SET,      // 未设置密码
    SET,          // 已设置密码
    LOCKED_OUT    // 暂时锁定
}
