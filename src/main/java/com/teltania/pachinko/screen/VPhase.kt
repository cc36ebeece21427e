package com.teltania.pachinko.screen

// 流程阶段：平台选择 → 扫码 → 兑换中 → 轮询 → 出珠
internal enum class VPhase { SELECT_PLATFORM, SCANNING, EXCHANGING, POLLING, DISPENSING }
