/*
 * Lets the user confirm, download and then install a system update, showing a main button and
 * three dialogs driven by shared remembered state. After confirmation a coroutine downloads the
 * package through SystemUpdater and reports progress. If install permission is already granted,
 * installation starts straight away. Otherwise the downloaded file is kept in pendingApk and the
 * user is sent to the unknown-sources settings page. When that page returns, the activity-result
 * callback checks permission again and either installs or cancels.
 */
package com.teltania.pachinko.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.teltania.pachinko.data.SystemUpdater
import com.teltania.pachinko.ui.ScaledAlertDialog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SystemUpdateButton() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showConfirm by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    // Null means no percentage has been reported yet, so the progress dialog shows generic text
    // instead of a number.
    var progress by remember { mutableStateOf<Int?>(null) }
    // Any non-null value opens the message dialog; this covers errors, the permission prompt and
    // the cancellation notice alike.
    var message by remember { mutableStateOf<String?>(null) }
    // 已下载但因未授权而暂存的 APK，待用户从「安装未知应用」设置页返回后继续安装。
    var pendingApk by remember { mutableStateOf<File?>(null) }

    // 监听「安装未知应用」授权页的返回：返回时立即重新检测授权状态。
    // 已授权 → 接着安装；仍未授权 → 释放占位并提示，不让主页面一直锁死。
    val unknownSourceLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // pendingApk is read and then cleared before acting, so the main button becomes usable
            // again whether installation proceeds or is refused.
            val apk = pendingApk
            pendingApk = null
            if (apk != null) {
                if (SystemUpdater.canInstall(context)) install(context, { message = it }, apk)
                else message = "未允许安装未知应用，更新已取消"
            }
        }

    // The button stays disabled both during a download and while a downloaded file waits for
    // permission, so a second download cannot start on top of a staged one.
    Button(
        onClick = { showConfirm = true },
        enabled = !downloading && pendingApk == null,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFE58A21),
            contentColor = Color.White,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) { Text("系统更新") }

    if (showConfirm) {
        ScaledAlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("系统更新") },
            text = { Text("即将从远程下载新版本并自动安装，确定继续吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    downloading = true
                    progress = null
                    scope.launch {
                        try {
                            val apk = SystemUpdater.download(context) { progress = it }
                            // Permission is checked only after the download has finished, so an
                            // unauthorized user still ends up with a complete file to install once
                            // permission is granted.
                            if (SystemUpdater.canInstall(context)) {
                                install(context, { message = it }, apk)
                            } else {
                                // 暂存安装包，引导用户去授权；返回后由 launcher 继续安装。
                                pendingApk = apk
                                message = "请允许本应用安装未知应用，授权后将继续安装。"
                            }
                        } catch (ce: CancellationException) {
                            // Cancellation is rethrown so that coroutine cancellation, such as the
                            // scope being cancelled when this composable leaves composition, is
                            // not shown as a download error.
                            throw ce
                        } catch (e: Exception) {
                            message = e.message ?: "更新下载失败，请重试"
                        } finally {
                            // This runs on success, failure and cancellation alike, so the
                            // non-dismissable progress dialog always closes.
                            downloading = false
                        }
                    }
                }) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("取消") }
            },
        )
    }

    if (downloading) {
        // 下载过程不可取消/不可关，确保安装包完整落盘后再进入安装。
        ScaledAlertDialog(
            onDismissRequest = { /* 下载中不响应关闭 */ },
            title = { Text("正在下载更新") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator()
                    // For example, a progress value of 42 shows "正在下载：42%", while null falls back
                    // to the generic downloading text.
                    Text(progress?.let { "正在下载：$it%" } ?: "正在下载更新…")
                }
            },
            confirmButton = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        )
    }

    // When pendingApk is set, this dialog acts as the permission prompt with authorize and cancel
    // buttons; otherwise it is a single-button notice.
    message?.let { text ->
        // 等待安装授权时，dismissal 与「取消」都释放暂存；「去授权」跳系统设置页。
        // 无 pendingApk 的单按钮弹窗（确定）不提供取消按钮。
        ScaledAlertDialog(
            onDismissRequest = { message = null; pendingApk = null },
            title = { Text("系统更新") },
            text = { Text(text) },
            confirmButton = {
                TextButton(onClick = {
                    message = null
                    if (pendingApk != null) {
                        // 打开「允许安装未知应用」的系统设置页。返回后由 launcher 继续启动安装；
                        // 未授权时 launcher 的回调会释放暂存并提示，不会永远锁住主页面。
                        try {
                            // The result of the settings page is ignored; on return, the launcher
                            // callback re-checks permission itself.
                            unknownSourceLauncher.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                            )
                        } catch (e: Exception) {
                            // If the settings page cannot be opened, the staged file is dropped
                            // and the main button re-enabled, and the error replaces the
                            // just-cleared message.
                            pendingApk = null
                            message = "无法打开安装授权设置：${e.message ?: ""}"
                        }
                    }
                }) { Text(if (pendingApk != null) "去授权" else "确定") }
            },
            dismissButton = if (pendingApk != null) {
                // A cancel button is supplied only in permission-prompt mode; passing null omits
                // it for plain notices.
                @Composable {
                    TextButton(onClick = { message = null; pendingApk = null }) { Text("取消") }
                }
            } else null,
        )
    }
}

/**
 * 启动系统安装流程；已取得安装权限时由调用方直接调用，未授权时走 launcher 引导授权后调用。
 * 出错统一经 [fail] 提示。
 */
private fun install(context: Context, fail: (String?) -> Unit, apk: File) {
    // Failures while starting installation are reported through the caller's message setter
    // instead of propagating into the coroutine or the result callback.
    try {
        SystemUpdater.install(context, apk)
    } catch (e: Exception) {
        // A null exception message falls back to a generic retry prompt.
        fail(e.message ?: "无法启动安装，请重试")
    }
}
