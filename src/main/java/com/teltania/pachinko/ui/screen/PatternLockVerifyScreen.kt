/*
 * Builds the pattern-lock verification screen with Compose. Drawn patterns are checked by
 * PatternLockManager, and the result decides between success, a lockout, or an error message. All
 * screen state lives in remembered variables: status, remainingAttempts and isLocked. isLocked
 * picks between the drawing grid and a countdown. When the countdown sees that the manager no
 * longer reports a remaining lockout time, it clears the lock through a callback and the grid
 * comes back.
 */
package com.teltania.pachinko.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.teltania.pachinko.security.PatternLockManager
import com.teltania.pachinko.ui.component.PatternLockViewComponent
import kotlinx.coroutines.delay

/**
 * 验证手势密码界面
 * 
 * @param patternLockManager 手势密码管理类
 * @param onVerifySuccess 验证成功回调
 * @param onExit 退出回调
 */
@Composable
fun PatternLockVerifyScreen(
    patternLockManager: PatternLockManager,
    onVerifySuccess: () -> Unit,
    onExit: () -> Unit = {}
) {
    // An empty status means there is no error. The status text then falls back to the default
    // prompt, and the pattern view is not put in error state.
    var status by remember { mutableStateOf("") }
    // The 3 only lasts until the effect below replaces it with the manager's count.
    var remainingAttempts by remember { mutableIntStateOf(3) }
    var isLocked by remember { mutableStateOf(false) }
    
    // 检查锁定状态
    LaunchedEffect(Unit) {
        // This runs once, when the screen enters composition. A lockout the manager already
        // reports then shows at once instead of after the next wrong pattern.
        isLocked = patternLockManager.isLockedOut()
        remainingAttempts = patternLockManager.getRemainingAttempts()
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(32.dp))
        
        // 标题
        Text(
            text = "验证手势密码",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // 状态文本
        Text(
            text = if (isLocked) {
                "密码已锁定，请稍后重试"
            } else if (status.isNotEmpty()) {
                // The lock message takes precedence over status, and status takes precedence over
                // the default prompt.
                status
            } else {
                "请绘制手势密码以继续"
            },
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        
        Spacer(modifier = Modifier.height(32.dp))
        
        // Swapping branches removes the pattern view while locked, so no pattern can be drawn
        // until onLockoutExpired resets isLocked.
        if (isLocked) {
            // 显示锁定状态
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                LockoutCountdown(
                    patternLockManager = patternLockManager,
                    onLockoutExpired = {
                        isLocked = false
                        status = ""
                    }
                )
            }
        } else {
            // 手势密码绘制区域
            PatternLockViewComponent(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(16.dp),
                onPatternDetected = { pattern ->
                    val result = patternLockManager.verifyPatternLock(pattern)
                    if (result.success) {
                        // Status is cleared before the success callback, so the grid is not left
                        // in error state if the screen stays visible.
                        status = ""
                        onVerifySuccess()
                    } else if (result.locked) {
                        // Setting isLocked removes the pattern view and composes LockoutCountdown
                        // in its place.
                        isLocked = true
                        status = "密码错误次数过多，已锁定 10 分钟"
                    } else {
                        // The count shown comes from the manager's result, not from a local
                        // decrement.
                        remainingAttempts = result.remaining
                        status = "密码错误，还可尝试 ${result.remaining} 次"
                    }
                },
                onPatternCleared = {
                    status = ""
                },
                error = status.isNotEmpty()
            )
        }
        
        // The weight takes up the leftover height, which pushes the exit button to the bottom.
        Spacer(modifier = Modifier.weight(1f))
        
        // 底部按钮
        Button(
            onClick = onExit,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("退出应用")
        }
        
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * 锁定倒计时组件
 */
@Composable
private fun LockoutCountdown(
    patternLockManager: PatternLockManager,
    onLockoutExpired: () -> Unit
) {
    // Whole seconds, shown as 0 until the first poll.
    var remainingTime by remember { mutableLongStateOf(0L) }
    
    // Keyed on Unit, the loop starts each time the countdown enters composition. It is cancelled
    // when the countdown leaves.
    LaunchedEffect(Unit) {
        while (true) {
            val time = patternLockManager.getLockoutTimeRemaining()
            if (time == null) {
                // A null time means the lock has ended. The callback flips isLocked, which removes
                // this composable and stops polling.
                onLockoutExpired()
                break
            }
            // Dividing milliseconds this way rounds up to whole seconds. 1500 ms gives 2, 1000
            // gives 1, and 1 gives 1, so the display only reads 0 when the time is exactly 0.
            remainingTime = (time + 999) / 1000
            // The manager is polled again every second, so the display follows its clock instead
            // of counting down locally.
            delay(1000)
        }
    }
    
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "已锁定",
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = "$remainingTime 秒",
            style = MaterialTheme.typography.displaySmall,
            modifier = Modifier.padding(top = 16.dp)
        )
        Text(
            text = "请在此时间后重试",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 16.dp)
        )
    }
}
