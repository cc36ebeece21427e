package com.teltania.pachinko.data

// 进度数据类
data class DepositProgress(
    val currentBalls: Int, // 当前入球数
    val isClosing: Boolean = false // 是否正在关闭挡板
)
