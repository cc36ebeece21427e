package com.teltania.pachinko.data

/**
 * 机台故障快照。一次故障 = 一条记录，保存触发时刻的关键诊断信息。
 *
 * @property type               故障类型
 * @property triggeredAt        触发时间戳（毫秒）
 * @property remainingBalls     触发时的球数
 * @property lastProgressRemaining 出球失败前最后一次有效进度的 remaining_coins 值，可为空
 */
data class MachineFault(
    val type: FaultType,
    val triggeredAt: Long,
    val remainingBalls: Int,
    val lastProgressRemaining: Int?,
    /** 诊断说明 */
    val detail: String = ""
)
