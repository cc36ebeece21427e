package com.teltania.pachinko.screen

/** 状态下拉：全部 / 进行中 / 成功 / 失败。 */
internal enum class TxStatusFilter(val label: String) { ALL("全部"), RUNNING("进行中"), SUCCESS("成功"), FAILED("失败") }
