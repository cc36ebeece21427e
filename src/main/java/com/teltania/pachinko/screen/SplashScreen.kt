/*
 * Runs a splash countdown that moves to the main screen after SPLASH_TOTAL_SECONDS seconds,
 * holding the count while MachineFaultManager reports a fault. The count is kept in saveable
 * state. One LaunchedEffect ticks it down once a second, the ring animates toward the remaining
 * fraction, and a guard lambda keeps onEnterMain to a single call even after recreation. The exit
 * button shows until the count reaches zero. When require_toms_receiver_validation is true, it
 * also requires device-owner status.
 */
package com.teltania.pachinko.screen

import android.app.admin.DevicePolicyManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltania.pachinko.R
import com.teltania.pachinko.data.MachineFaultManager
import kotlinx.coroutines.delay

/**
 * Serves as both the loop's starting count and the progress divisor, so it must stay above zero or
 * the ring's fraction would divide by zero.
 */
private const val SPLASH_TOTAL_SECONDS = 3

/**
 * 启动画面：
 *  - 显示标题和进度条倒计时（SPLASH_TOTAL_SECONDS 秒）
 *  - 倒计时结束后自动回调 [onEnterMain]，进入主界面
 *  - 倒计时期间可点「退出程序」，立即回调 [onExitApp]
 *  - 版本号标注在底部居中
 */
@Composable
fun SplashScreen(
    onEnterMain: () -> Unit,
    onExitApp: () -> Unit
) {
    // secondsLeft 用 rememberSaveable 保存进度，横竖屏切换时不清零
    var secondsLeft by rememberSaveable { mutableIntStateOf(SPLASH_TOTAL_SECONDS) }
    // enterMainShown 用 Saveable 防止重新组合后 LaunchedEffect 再次触发时重复调用 onEnterMain
    var enterMainShown by rememberSaveable { mutableStateOf(false) }
    // Rebuilt only when onEnterMain changes. It reads enterMainShown through the delegated state,
    // so a saved true from before recreation still blocks a second call.
    val enterMainOnce: () -> Unit = remember(onEnterMain) {
        {
            if (!enterMainShown) {
                enterMainShown = true
                onEnterMain()
            }
        }
    }

    // 弹珠机故障时暂停自动进入主界面倒计时，等待故障恢复
    LaunchedEffect(Unit) {
        // Each pass waits a full second and then decrements only if no fault is active. A fault
        // lasting five ticks stretches the three-second countdown to eight. After recreation the
        // effect starts again from the saved secondsLeft, and a saved zero skips the loop.
        while (secondsLeft > 0) {
            delay(1000L)
            if (!MachineFaultManager.isActive) {
                secondsLeft--
            }
        }
        // 倒计时结束时若处于故障状态则不自动进入
        if (!MachineFaultManager.isActive) {
            enterMainOnce()
        }
    }

    // 动画进度（0..1）
    val progress by animateFloatAsState(
        targetValue = secondsLeft.toFloat() / SPLASH_TOTAL_SECONDS,
        animationSpec = tween(durationMillis = 900),
        label = "splashProgress"
    )

    val context = LocalContext.current
    val dpm = context.getSystemService(DevicePolicyManager::class.java)
    // A null DevicePolicyManager counts as not device owner, so with the flag set the exit button
    // stays hidden.
    val isDeviceOwner = dpm?.isDeviceOwnerApp(context.packageName) == true
    // 需要接收端校验时仅 Device Owner 状态允许退出；否则始终允许退出
    val allowExit = if (context.resources.getBoolean(R.bool.require_toms_receiver_validation)) isDeviceOwner else true

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D1B2A)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // 主标题
            Text(
                text = "汤姆熊弹珠",
                color = Color.White,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "管理系统",
                color = Color(0xFFB0BEC5),
                fontSize = 16.sp
            )

            Spacer(Modifier.height(48.dp))

            // 圆圈进度 + 倒计时数字
            Box(contentAlignment = Alignment.Center) {
                // The lambda reads the animated value at draw time. Going from 3 to 2, the target
                // becomes 2f/3, about 0.67. The 900 ms tween settles before the next 1000 ms tick.
                CircularProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.size(80.dp),
                    color = Color(0xFF42A5F5),
                    strokeWidth = 6.dp,
                    trackColor = Color(0xFF1E3A5F)
                )
                // Shows the raw saved count rather than the animated value, so the digit jumps
                // while the ring glides.
                Text(
                    text = "$secondsLeft",
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(16.dp))
            Text(
                text = "即将进入应用…",
                color = Color(0xFF78909C),
                fontSize = 13.sp
            )

            Spacer(Modifier.height(40.dp))

            // 退出程序按钮：仅在允许退出且倒计时未结束时显示
            if (allowExit && secondsLeft > 0) {
                // Hands the click straight to onExitApp. Nothing here cancels the countdown
                // effect, so what happens next depends on the caller.
                Button(
                    onClick = onExitApp,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White)
                ) {
                    Text("退出程序", color = Color.Black)
                }
            }
        }

        // 版本号：标注在底部居中
        Text(
            text = "V 1.14.0",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
            color = Color(0xFF90A4AE),
            fontSize = 13.sp
        )
    }
}
