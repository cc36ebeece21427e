/*
 * Holds the fixed UI pieces of the admin configuration screen as composable lambdas: titles,
 * button labels, dialog texts and icons. Callers pass them straight into Material 3 slots. Each
 * value is built once and then reused, so every composition passes the same lambda instance
 * instead of allocating a new one. Values with a RowScope receiver fit button content slots, which
 * lay their children out in a row. The plain ones fit title, text, label and icon slots. None of
 * them takes parameters or holds state, and only one reads the theme at draw time.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kotlin initializes every val here together on first access to the object, and they stay the same
 * instances for the life of the process.
 */
object AdminConfigScreenSingletons {
        //region Top bar
        internal val adminConfigTitle: @Composable () -> Unit = {
            Text("管理配置", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }

        /**
         * The second argument is the content description read by accessibility services. The icon
         * has no click handler, so the enclosing button supplies the action.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }
        //endregion

        // region Shared labels
        internal val refillBeadsText: @Composable RowScope.() -> Unit = {
            Text("补珠")
        }
        internal val resetText: @Composable RowScope.() -> Unit = {
            Text("重置")
        }
        /**
         * Renders the same text as beadUnitLabel, and both have no receiver. They are separate
         * instances, so changing one leaves the other as it is.
         */
        internal val beadUnitText: @Composable () -> Unit = {
            Text("颗")
        }
        /**
         * Shows the same text as cancelText and cancelTextButton. Each is its own val, so a
         * button's label can be changed without touching the others.
         */
        internal val cancelTextOutlined: @Composable RowScope.() -> Unit = {
            Text("取消")
        }
        internal val closeText: @Composable RowScope.() -> Unit = {
            Text("关闭")
        }
        internal val confirmText: @Composable RowScope.() -> Unit = {
            Text("确定")
        }
        // endregion

        // region Device and system settings
        internal val macAddressLabel: @Composable () -> Unit = {
            Text("MAC 地址")
        }
        /**
         * Drawn at 12 sp, smaller than the default label text, to show the colon-separated
         * hexadecimal form of a MAC address.
         */
        internal val macExampleText: @Composable () -> Unit = {
            Text("例：AA:BB:CC:DD:EE:FF", fontSize = 12.sp)
        }
        /**
         * Sized to 18 dp instead of the default icon size. The description names the action of
         * restoring this device's MAC.
         */
        internal val restoreMacIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Refresh,
                "恢复本机 MAC",
                modifier = Modifier.size(18.dp)
            )
        }
        internal val systemResetText: @Composable () -> Unit = {
            Text("系统重置")
        }
        /**
         * Same text as systemResetText, but typed for a dialog title slot rather than a screen
         * entry.
         */
        internal val systemResetDialogTitle: @Composable () -> Unit = {
            Text("系统重置")
        }
        /**
         * Only the dialog text: the confirm action (performSystemReset) stores the request and ends
         * the process, and SystemReset.applyIfRequested clears the data at the next start.
         */
        internal val systemResetConfirmText: @Composable () -> Unit = {
            Text("确定恢复本机应用到初始化状态吗？所有本地记录、未完成订单、设置、图案密码和导入图片都将清除，无法恢复。确认后应用将退出，请重新打开应用完成重置。")
        }
        /**
         * Labels the confirm button of the reset dialog, whose action is described in the note
         * above systemResetConfirmText.
         */
        internal val confirmResetText: @Composable RowScope.() -> Unit = {
            Text("确定重置")
        }
        internal val cancelText: @Composable RowScope.() -> Unit = {
            Text("取消")
        }
        internal val resetSaveFailedText: @Composable () -> Unit = {
            Text("重置请求保存失败，请重试。")
        }
        internal val tokenTestOutlinedText: @Composable RowScope.() -> Unit = {
            Text("Token 测试")
        }
        /**
         * This bold version with no receiver fits a dialog title, while tokenTestOutlinedText,
         * with its RowScope receiver, fits a button.
         */
        internal val tokenTestBoldText: @Composable () -> Unit = {
            Text("Token 测试", fontWeight = FontWeight.Bold)
        }
        internal val systemResetButtonText: @Composable RowScope.() -> Unit = {
            Text("系统重置")
        }
        internal val firmwareUpgradeText: @Composable RowScope.() -> Unit = {
            Text("固件升级")
        }
        internal val antiScannerTestText: @Composable RowScope.() -> Unit = {
            Text("反扫器测试")
        }
        internal val buyBeadsTestText: @Composable RowScope.() -> Unit = {
            Text("购珠测试")
        }
        internal val saveBeadsTestText: @Composable RowScope.() -> Unit = {
            Text("存珠测试")
        }
        internal val grantPermissionText: @Composable RowScope.() -> Unit = {
            Text("去授权")
        }
        internal val overlayPermissionTitle: @Composable () -> Unit = {
            Text("需要悬浮窗权限", fontWeight = FontWeight.Bold)
        }
        /**
         * Reads MaterialTheme.colorScheme.onSurface each time it is composed. The color therefore
         * follows whichever theme wraps the call site, and is not fixed when the object is
         * initialized.
         */
        internal val overlayPermissionMessage: @Composable () -> Unit = {
            Text(
                "串口日志需要「显示在其他应用上层」权限，请在系统设置中允许本应用。",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        // endregion

        // region Close buttons
        internal val closeOutlinedText: @Composable RowScope.() -> Unit = {
            Text("关闭")
        }
        /**
         * The four close labels in this region, plus closeText, render identical text. Because
         * each is a separate val, one button's label can change without affecting the others.
         */
        internal val closeButtonText: @Composable RowScope.() -> Unit = {
            Text("关闭")
        }
        internal val closeDialogText: @Composable RowScope.() -> Unit = {
            Text("关闭")
        }
        internal val closeDismissText: @Composable RowScope.() -> Unit = {
            Text("关闭")
        }
        // endregion

        // region Image selection
        internal val importImageButton: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Filled.Add,
                "从 USB 导入",
                modifier = Modifier.padding(end = 4.dp)
            )
            Text("导入图片", fontSize = 13.sp)
        }
        /**
         * The tint is a fixed ARGB literal, so the icon keeps this color under any theme instead
         * of taking the surrounding content color.
         */
        internal val deleteIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Delete,
                "删除",
                tint = Color(0xFFE53935)
            )
        }
        internal val clearText: @Composable RowScope.() -> Unit = {
            Text("清空")
        }
        internal val rereadImageText: @Composable RowScope.() -> Unit = {
            Text("重新读取图片")
        }
        /**
         * Bold with no receiver, suited to the title of the image selection dialog. The RowScope
         * labels above fit that dialog's buttons.
         */
        internal val selectImageText: @Composable () -> Unit = {
            Text("选择图片", fontWeight = FontWeight.Bold)
        }
        // endregion

        // region Purchase threshold
        internal val buyThresholdHintText: @Composable () -> Unit = {
            Text("引导购买珠数阈值")
        }
        // endregion

        // region anti-scanner dialog
        internal val antiScannerTestBoldText: @Composable () -> Unit = {
            Text("反扫器测试", fontWeight = FontWeight.Bold)
        }
        /**
         * Shows the same text as d10cButtonText. The two exist so that the outlined button and the
         * regular button each have their own instance.
         */
        internal val d10cOutlinedText: @Composable RowScope.() -> Unit = {
            Text("D10C")
        }
        internal val d601Text: @Composable RowScope.() -> Unit = {
            Text("D601")
        }
        internal val d101Text: @Composable RowScope.() -> Unit = {
            Text("D101")
        }
        internal val d606Text: @Composable RowScope.() -> Unit = {
            Text("D606")
        }
        internal val d10cButtonText: @Composable RowScope.() -> Unit = {
            Text("D10C")
        }
        // endregion

        // region buy beads test
        internal val buyBeadsTestBoldText: @Composable () -> Unit = {
            Text("购珠测试", fontWeight = FontWeight.Bold)
        }
        /**
         * Only the field label. These lambdas take no parameters, so the entered count and its
         * validation stay with the caller.
         */
        internal val buyCountLabel: @Composable () -> Unit = {
            Text("购珠数量")
        }
        // endregion

        // region save beads test
        internal val saveBeadsTestBoldText: @Composable () -> Unit = {
            Text("存珠测试", fontWeight = FontWeight.Bold)
        }
        /**
         * Field label for the save test amount, paired with saveBeadsTestBoldText as the dialog
         * title.
         */
        internal val enterCountText: @Composable () -> Unit = {
            Text("输入数量")
        }
        // endregion

        // region manual dispense test
        internal val manualDispenseText: @Composable RowScope.() -> Unit = {
            Text("人工出珠")
        }
        internal val manualDispenseBoldText: @Composable () -> Unit = {
            Text("人工出珠", fontWeight = FontWeight.Bold)
        }
        /**
         * Label for the dispense amount field. The unit text that follows it comes from
         * beadUnitLabel.
         */
        internal val dispenseCountLabel: @Composable () -> Unit = {
            Text("出珠数量")
        }
        internal val beadUnitLabel: @Composable () -> Unit = {
            Text("颗")
        }
        /**
         * Button content for saving, typed with a RowScope receiver like the other button labels.
         */
        internal val saveText: @Composable RowScope.() -> Unit = {
            Text("保存")
        }
        /**
         * Same text as cancelText and cancelTextOutlined, kept as a separate instance for this
         * dialog's cancel button.
         */
        internal val cancelTextButton: @Composable RowScope.() -> Unit = {
            Text("取消")
        }
        // endregion
    }
