/*
 * Holds at most one app-wide active fault in a StateFlow. The first trigger wins, and later
 * triggers are dropped until clear resets the value to null.
 */
package com.teltania.pachinko.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用级故障状态单例。
 *
 * 使用方式：
 * - 检测到故障时调用 [trigger]
 * - 通过 [activeFault] Flow 观察状态，非空表示存在故障
 * - 解除后调用 [clear]
 */
object MachineFaultManager {

    private val _activeFault = MutableStateFlow<MachineFault?>(null)
    val activeFault: StateFlow<MachineFault?> = _activeFault.asStateFlow()

    /**
     * Reads the current value directly, so callers can check for a fault without collecting
     * activeFault.
     */
    val isActive: Boolean get() = _activeFault.value != null

    /**
     * 触发机台故障。
     * 若已有故障在进行中，后续故障被忽略（避免覆盖首因）。
     */
    fun trigger(fault: MachineFault) {
        if (_activeFault.value == null) {
            _activeFault.value = fault
        }
    }

    /**
     * 解除故障。
     */
    fun clear() {
        _activeFault.value = null
    }
}
