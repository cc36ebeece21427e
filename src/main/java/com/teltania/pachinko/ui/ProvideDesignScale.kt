package com.teltania.pachinko.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/** 1080P 设计稿（1080 px 宽，xxhdpi）对应的 dp 宽度 */
private const val DESIGN_WIDTH_DP = 360f

/**
 * 向子树注入画布缩放系数：开启时按屏幕像素宽度重设 [LocalDensity]，使 1080P 设计稿铺满屏幕；
 * 关闭时维持系统 dp，不做任何改动。
 */
@Composable
fun ProvideDesignScale(enabled: Boolean, content: @Composable () -> Unit) {
    if (!enabled) return content()
    val base = LocalDensity.current
    val screenWidthPx = LocalConfiguration.current.screenWidthDp * base.density
    CompositionLocalProvider(
        LocalDensity provides Density(screenWidthPx / DESIGN_WIDTH_DP, base.fontScale),
        content = content,
    )
}
