/*
 * Logs which record and phase were active when the dispensing screen leaves composition; nothing
 * else is cleaned up.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState

import com.teltania.pachinko.data.TransactionRecord

/**
 * 出珠页面离开时的清理：目前只打印日志。
 */
internal class DispensingDisposeEffect(
    private val resumeRecord: TransactionRecord?,
    private val recordId: String?,
    private val phase: MutableState<*>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Uses the id of resumeRecord when present, otherwise recordId, which may also be null.
        val rid = resumeRecord?.id ?: recordId
        android.util.Log.i("DispensingScreen", "出珠页离开: recordId=$rid phase=${phase.value}")
    }
}
