package com.teltania.pachinko.data

/**
 * Outcome of device dispensing; new TransactionRecord instances start as PENDING.
 */
enum class TxDeviceStatus {
    PENDING,        // 等待设备处理
    RUNNING,        // 正在出珠
    SUCCESS,        // 设备完全成功
    FAILED,         // 失败
    TIMEOUT,        // 设备超时
    NEEDS_MAKEUP    // 设备失败，需补放
}
