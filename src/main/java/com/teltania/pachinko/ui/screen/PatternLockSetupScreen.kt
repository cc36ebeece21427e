/*
 * Runs a two-pass pattern enrollment. The first drawn pattern is stored as a temporary pattern
 * through PatternLockManager. The second is checked against it and, on a match, saved as the lock
 * before onSetupComplete runs. Two Compose state values, setupStep and errorMessage, drive the
 * heading, the hint, the pattern view's error flag and the reset button's label. The temporary
 * pattern is cleared on entry, on a mismatch and by the reset button, so every step 1 starts with
 * nothing stored.
 */
package com.teltania.pachinko.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.teltania.pachinko.security.PatternLockManager
import com.teltania.pachinko.ui.component.PatternLockViewComponent

/**
 * 手势密码设置屏幕
 * 通过两步完成手势密码设置：第一步绘制，第二步确认
 */
@Composable
fun PatternLockSetupScreen(
    patternLockManager: PatternLockManager,
    onSetupComplete: () -> Unit
) {
    // 设置流程步骤：1-第一次绘制，2-第二次确认
    var setupStep by remember { mutableIntStateOf(1) }
    // An empty string means no error. Once it is non-empty, it replaces the hint text and sets the
    // view's error flag.
    var errorMessage by remember { mutableStateOf("") }
    
    // 初始化时清空之前的临时密码
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on
        // recomposition. A temporary pattern left from an earlier visit can never be confirmed
        // here.
        patternLockManager.clearTempPattern()
    }
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 标题栏
        Spacer(modifier = Modifier.height(32.dp))
        
        // Any setupStep other than 1 or 2 leaves the heading blank. The hint below does the same.
        Text(
            text = when (setupStep) {
                1 -> "设置手势密码 - 第一步"
                2 -> "确认手势密码 - 第二步"
                else -> ""
            },
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        Text(
            text = when {
                // An error replaces the step hint until onPatternCleared or a successful step clears
                // it.
                errorMessage.isNotEmpty() -> errorMessage
                setupStep == 1 -> "请绘制初始手势密码（4-9个点）"
                setupStep == 2 -> "请重新绘制以确认密码"
                else -> ""
            },
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        
        Spacer(modifier = Modifier.height(32.dp))
        
        // 手势密码视图
        PatternLockViewComponent(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .padding(16.dp),
            onPatternDetected = { pattern ->
                if (setupStep == 1) {
                    // 第一次绘制，保存临时密码
                    val saved = patternLockManager.saveTempPattern(pattern)
                    // When saving fails, setupStep stays at 1. The 4-9 point rule is only stated
                    // in the hint and messages; the check itself is done by saveTempPattern.
                    if (saved) {
                        errorMessage = ""
                        // 进入第二步
                        setupStep = 2
                    } else {
                        errorMessage = "密码长度不合法（需要4-9个点）"
                    }
                } else if (setupStep == 2) {
                    // 第二次绘制，确认密码
                    val confirmed = patternLockManager.confirmTempPattern(pattern)
                    // setupPatternLock is reached only when the second draw matches the stored
                    // temporary pattern.
                    if (confirmed) {
                        // 保存正式密码
                        val saved = patternLockManager.setupPatternLock(pattern)
                        if (saved) {
                            errorMessage = ""
                            onSetupComplete()
                        } else {
                            // The step stays at 2 and the temporary pattern is kept, so the user
                            // can redraw just the confirmation.
                            errorMessage = "密码保存失败，请重试"
                        }
                    } else {
                        // On a mismatch, both the step and the temporary pattern are reset. For
                        // example, drawing A and then B returns to step 1 with nothing stored, so
                        // the next draw counts as a new first pattern.
                        errorMessage = "两次密码不匹配，请重新开始"
                        setupStep = 1
                        patternLockManager.clearTempPattern()
                    }
                }
            },
            onPatternCleared = {
                errorMessage = ""
            },
            error = errorMessage.isNotEmpty()
        )
        
        // Takes the Column's leftover height, pushing the button to the bottom.
        Spacer(modifier = Modifier.weight(1f))
        
        // 重置按钮：清空临时密码并回到第一步
        if (setupStep == 1) {
            // Both branches run the same reset: step 1, cleared temporary pattern and no error.
            // Only the label differs, "重新开始" at step 1 and "重置步骤" at step 2.
            Button(
                onClick = {
                    setupStep = 1
                    patternLockManager.clearTempPattern()
                    errorMessage = ""
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("重新开始")
            }
        } else {
            Button(
                onClick = {
                    setupStep = 1
                    patternLockManager.clearTempPattern()
                    errorMessage = ""
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("重置步骤")
            }
        }
        
        Spacer(modifier = Modifier.height(16.dp))
    }
}
