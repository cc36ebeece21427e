package com.teltania.pachinko.screen

// ============ 原型数据 ============


internal data class Platform(
    val name: String,
    val channel: String,
    val iconRes: Int  // R.drawable.xxx
)
