/*
 * Hosts the whole app in one Compose-driven activity: a saved route state chooses among the
 * splash, main and admin screens. Each route change feeds Device Owner lock-task control, so only
 * the main route pins the task. Hardware keys are intercepted outside Compose through a reference
 * to that same route state. While a fault is active, the back key is swallowed outside admin. The
 * mainboard key opens admin and, if held long enough, triggers exit through a main-thread Handler
 * runnable. A fault dialog from MachineFaultManager overlays the content, and onResume re-hides
 * system bars and re-syncs lock state unless exiting has begun.
 */
package com.teltania.pachinko

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.teltania.pachinko.data.DeviceConfigRepository
import com.teltania.pachinko.data.MachineFaultManager
import com.teltania.pachinko.screen.AdminConfigScreen
import com.teltania.pachinko.screen.SplashScreen
import com.teltania.pachinko.ui.ProvideDesignScale
import com.teltania.pachinko.ui.SerialLogOverlay
import com.teltania.pachinko.ui.component.StockPromptDialog
import com.teltania.pachinko.ui.component.StockPromptMode
import com.teltania.pachinko.ui.theme.PachinkoTheme

/**
 * MainActivity — 应用主 Activity（全局单例入口）。
 *
 * 关键机制：
 * - FLAG_KEEP_SCREEN_ON：防止长时间待机时屏幕熄灭。
 * - CompositionLocal（[ProvideDesignScale]）：向子树注入画布缩放系数。
 * - Box 层级：主内容铺满，故障时在其上叠加库存提示弹窗（管理员路由除外）。
 *
 * Device Owner 企业级锁定（KIOSK）：
 * - [syncLockTaskForRoute]：根据当前路由自动控制 Kiosk 模式（主界面锁定，其他路由释放）
 * - setLockTaskPackages：限定白名单（仅本包）
 * - [startLockTask] / [stopLockTask]：开启/释放 LockTask
 */
class MainActivity : ComponentActivity() {

    /**
     * Stays null if the system service is unavailable; every kiosk helper returns early in that
     * case instead of failing.
     */
    private var dpm: DevicePolicyManager? = null
    /**
     * Initialised in onCreate before any route sync can run; used as the admin argument for
     * setLockTaskPackages and setPermissionGrantState.
     */
    private lateinit var adminComponent: ComponentName

    /**
     * Set only by exitKioskAndFinish and never cleared, so onResume cannot re-enter lock task
     * while the activity is finishing.
     */
    private var isExiting = false
    /**
     * Bound to the main looper, so the exit runnable runs on the UI thread alongside the key
     * callbacks and the held flag needs no synchronisation.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 主板后门键（500）是否仍按住：连发的按下事件只计一次 */
    private var mainboardConfigKeyHeld = false

    /** 供 [onKeyDown] 拦截返回键时读取当前路由（管理员路由期间放行） */
    private var routeStateRef: MutableState<AppRoute>? = null

    /**
     * 主板后门键（500）按住 2 秒后退出 Kiosk 并关闭 Activity；
     * 硬件连发会多次进入 [onKeyDown]，只在首次按下时调度，避免计时被不断重置。
     */
    private val exitOnMainboardLongPress = Runnable {
        // Re-checking the flag means a release that cancelled the press wins;
        // cancelMainboardLongPress also clears the flag, so exit only happens while the key is
        // still held.
        if (mainboardConfigKeyHeld) {
            mainboardConfigKeyHeld = false
            exitKioskAndFinish()
        }
    }

    /** 当前展示的 UI 路由（由 Compose 状态维护，此处仅做快照） */
    var currentRoute: AppRoute = AppRoute.SPLASH

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dpm = getSystemService(DevicePolicyManager::class.java)
        // Identifies the policy receiver that Device Owner calls in this class pass as their admin
        // component.
        adminComponent = ComponentName(this, TomsReceiver::class.java)

        // 防止长时间运行时屏幕熄灭
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            // 读取 bool 资源：true=1080P 设计稿, false=维持 dp 自适应；资源缺失时默认开启
            val scaleId = resources.getIdentifier("enable_design_scale", "bool", packageName)
            // getIdentifier returns 0 when no such bool resource exists, so a build without it
            // keeps design scaling on.
            val scaleEnabled = if (scaleId != 0) resources.getBoolean(scaleId) else true
            ProvideDesignScale(enabled = scaleEnabled) {
                PachinkoTheme {

                    // ── 全局导航状态（进程被杀/系统重建后仍保留） ──
                    // rememberSaveable 会写入 Activity 的 Bundle；用名字做稳定序列化，无法解析时回到 SPLASH
                    val routeState = rememberSaveable(
                        stateSaver = Saver(
                            save = { it.name },
                            restore = { name -> runCatching { AppRoute.valueOf(name) }.getOrDefault(AppRoute.SPLASH) },
                        ),
                    ) { mutableStateOf(AppRoute.SPLASH) }
                    // Written on every recomposition so onKeyDown can read and change the same
                    // route state; it is null until first composition, so keys pressed earlier do
                    // no routing.
                    routeStateRef = routeState
                    // 设备配置（底部导航可见性），启动时从仓库读取
                    val deviceConfig = remember { mutableStateOf(DeviceConfigRepository.load(this@MainActivity)) }
                    // 待处理的记录 ID，由管理后台传入、主界面消费
                    val pendingRecordId = remember { mutableStateOf<String?>(null) }
                    val activityScope = rememberCoroutineScope()

                    // 串口出珠管理器：由 PachinkoApplication 全局持有
                    val payoutManager = PachinkoApplication.instance.hub.payoutManager

                    // ── 路由切换：路由变更时自动控制 Kiosk 模式（主界面锁定，其他路由释放） ──
                    LaunchedEffect(routeState.value) {
                        // 同步 currentRoute，供 onResume 读取
                        currentRoute = routeState.value
                        // Runs for the initial route too, so a state restored as MAIN from the
                        // Bundle re-pins the task right away, and currentRoute stays in step for
                        // onResume.
                        syncLockTaskForRoute(routeState.value)
                    }

                    // 调试：bool 资源开关为 true 且有悬浮窗权限时，拉起串口日志悬浮窗
                    LaunchedEffect(Unit) {
                        // Looked up by name like the scale flag, but a missing resource (id 0)
                        // yields false, so the overlay is opt-in.
                        val enable = resources
                            .getIdentifier("debug_serial_log_overlay", "bool", packageName)
                            .takeIf { it != 0 }
                            ?.let { resources.getBoolean(it) }
                            ?: false
                        // Without the draw-over-apps permission the overlay is skipped silently
                        // even when the flag is true.
                        if (enable && Settings.canDrawOverlays(this@MainActivity)) {
                            SerialLogOverlay.show(this@MainActivity)
                        }
                    }

                    Box(modifier = Modifier.fillMaxSize()) {
                        // ── 底层：主栈路由（SPLASH / MAIN / ADMIN）──────────
                        when (routeState.value) {
                            // Exit goes through exitKioskAndFinish so isExiting is set before lock
                            // task is released and the task removed.
                            AppRoute.SPLASH -> SplashScreen(
                                onEnterMain = { routeState.value = AppRoute.MAIN  },
                                onExitApp   = { exitKioskAndFinish()              },
                            )
                            // The record id is handed over once: MainScreen reports consumption
                            // and the id is reset to null.
                            AppRoute.MAIN -> MainScreen(
                                deviceConfig = deviceConfig.value,
                                pendingRecordId = pendingRecordId.value,
                                onRecordConsumed = { pendingRecordId.value = null },
                            )
                            // onSaveConfig replaces the in-memory config, so MAIN receives the new
                            // values when the route returns to it.
                            AppRoute.ADMIN_CONFIG -> AdminConfigScreen(
                                onFinish     = { routeState.value = AppRoute.MAIN },
                                config       = deviceConfig.value,
                                onSaveConfig = { deviceConfig.value = it },
                                // 后台生成记录后：交给主界面处理，以续出方式恢复并清除故障，回到主界面
                                onGiftRecordCreated = { recordId ->
                                    pendingRecordId.value = recordId
                                    payoutManager.resumeByContinue = true
                                    MachineFaultManager.clear()
                                    routeState.value = AppRoute.MAIN
                                },
                            )
                        }

                        // ── 顶层：故障提示（管理员路由下不显示，便于维修）──────────
                        val activeFault by MachineFaultManager.activeFault.collectAsState()
                        // Copied to a local val so the null check smart-casts; a delegated
                        // property cannot be smart-cast.
                        val fault = activeFault
                        // The dialog has no dismiss path here; it leaves only when activeFault
                        // becomes null, for example after MachineFaultManager.clear() in the admin
                        // record flow. With lastProgressRemaining 12, the row reads "12 颗"; with
                        // null, it reads "未收到进度".
                        if (fault != null && routeState.value != AppRoute.ADMIN_CONFIG) {
                            StockPromptDialog(
                                mode = StockPromptMode.FAULT,
                                title = "库存珠用尽",
                                message = "请联系工作人员补充弹珠",
                                infoRows = listOf(
                                    "时间" to formatFaultTime(fault.triggeredAt),
                                    "待出数" to (fault.lastProgressRemaining?.let { "$it 颗" } ?: "未收到进度"),
                                ),
                            )
                        }
                    }
                }
            }
        }

        // 初始沉浸式隐藏系统 UI
        window.decorView.post { hideSystemUI() }
    }

    // ── 系统 UI 隐藏 ──────────────────────────────────────────────────────────

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars revealed by a swipe or hidden behind a dialog are hidden again whenever the window
        // regains focus.
        if (hasFocus) hideSystemUI()
    }

    override fun onResume() {
        super.onResume()
        // Before the first composition currentRoute is still SPLASH, so a resume at that point
        // releases rather than pins lock task.
        hideSystemUI()
        // 非退出流程时，按当前路由重新同步 Kiosk 状态
        if (!isExiting) syncLockTaskForRoute(currentRoute)
    }

    override fun onPause() {
        // Cancelling before pausing keeps a long press started in the foreground from exiting
        // after the activity has left it.
        cancelMainboardLongPress()
        super.onPause()
    }

    override fun onDestroy() {
        // Removes any pending exit runnable so the handler keeps no callback for a destroyed
        // activity.
        cancelMainboardLongPress()
        super.onDestroy()
    }

    // ── 按键拦截（硬件后门）────────────────────────────────────────────────────────

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // [锁机指令拦截] 若机器当前处于故障状态，拦截并消耗返回键 (KeyEvent.KEYCODE_BACK = 4)
        // 管理员后台维修时必须可退出，故此处仅在非 ADMIN_CONFIG 路由拦截返回键。
        if (MachineFaultManager.isActive) {
            // Returning true consumes the press, so the default back handling never runs while a
            // fault is shown outside admin.
            if (routeStateRef?.value != AppRoute.ADMIN_CONFIG && keyCode == KeyEvent.KEYCODE_BACK) {
                return true
            }
        }

        // 主板后门键（500）：首次按下开始长按计时，连发只计一次
        if (keyCode == MAINBOARD_CONFIG_KEYCODE) {
            // For a hardware repeat at repeatCount 1, 2, … the flag is already true and nothing is
            // rescheduled, so exit fires one delay after the first press, not after the last
            // repeat.
            if (!mainboardConfigKeyHeld) {
                mainboardConfigKeyHeld = true
                mainHandler.postDelayed(exitOnMainboardLongPress, MAINBOARD_EXIT_LONG_PRESS_MS)
            }
            // Inside this branch the key is consumed whatever the helper decides; the helper only
            // controls whether the route switches to admin.
            if (isMainboardConfigKeyDown(keyCode, event.action, event.repeatCount)) {
                routeStateRef?.let { s ->
                    if (s.value != AppRoute.ADMIN_CONFIG) s.value = AppRoute.ADMIN_CONFIG
                }
            }
            return true
        }
        // Other key codes can also open admin if the helper accepts them, but only the mainboard
        // key gets the long-press exit timer.
        if (isMainboardConfigKeyDown(keyCode, event.action, event.repeatCount)) {
            routeStateRef?.let { s ->
                if (s.value != AppRoute.ADMIN_CONFIG) s.value = AppRoute.ADMIN_CONFIG
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Releasing before the delay elapses cancels exit, so a short press at most switches to
        // admin.
        if (keyCode == MAINBOARD_CONFIG_KEYCODE) {
            cancelMainboardLongPress()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Shared by key-up, pause and destroy; clearing the flag lets the next press schedule a fresh
     * timer.
     */
    private fun cancelMainboardLongPress() {
        mainboardConfigKeyHeld = false
        mainHandler.removeCallbacks(exitOnMainboardLongPress)
    }

    /**
     * 根据当前路由决定是否开启 Kiosk 锁定（仅 Device Owner 时生效）。
     *
     * - [AppRoute.MAIN] → 开启 Kiosk（防意外操作）
     * - 其他路由 → 释放 Kiosk（正常使用设备）
     */
    fun syncLockTaskForRoute(route: AppRoute) {
        // Without Device Owner status neither branch runs, so a device that is not provisioned is
        // never pinned or unpinned here.
        val manager = dpm ?: return
        if (!manager.isDeviceOwnerApp(packageName)) return

        // MAIN starts kiosk; SPLASH and ADMIN_CONFIG both release it.
        if (route == AppRoute.MAIN) {
            startKioskMode()
        } else {
            stopKioskModeIfNeeded()
        }
    }

    // ── Kiosk 模式 ───────────────────────────────────────────────────────────

    /** 安全停止 Kiosk：仅在处于 LockTask 时才调用 stopLockTask */
    private fun stopKioskModeIfNeeded() {
        try {
            val am = getSystemService(ActivityManager::class.java)
            // Calling stopLockTask only when a lock mode is active avoids a needless stop when the
            // task is not pinned.
            if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                stopLockTask()
            }
        } catch (_: IllegalStateException) {
            // Activity 不在前台时调用会抛此异常，忽略
        } catch (_: SecurityException) {
            // Device Owner 权限不足时忽略
        }
    }

    private fun startKioskMode() {
        try {
            val manager = dpm ?: return
            if (!manager.isDeviceOwnerApp(packageName)) return
            // Whitelisting this package lets the following startLockTask enter full lock task mode
            // instead of user-confirmed screen pinning.
            manager.setLockTaskPackages(adminComponent, arrayOf(packageName))
            // Repeated on each sync into MAIN; granting an already granted state leaves it
            // unchanged.
            grantStoragePermissionSilently()
            val am = getSystemService(ActivityManager::class.java)
            // Checking the state first means repeated syncs from resume and route changes do not
            // restart lock task.
            if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                startLockTask()
            }
        } catch (_: SecurityException) {
            // 权限不足时忽略
        }
    }

    /**
     * 静默授权存储权限。
     *
     * Device Owner 下通过 setPermissionGrantState 直接授予读取图片/存储权限，无需弹窗。
     */
    private fun grantStoragePermissionSilently() {
        val manager = dpm ?: return
        if (!manager.isDeviceOwnerApp(packageName)) return

        // From API 33 broad external-storage read is replaced by per-media permissions, so image
        // access needs READ_MEDIA_IMAGES there.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.READ_MEDIA_IMAGES
        } else {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        }
        // Any failure is swallowed, leaving the permission in whatever state it already had.
        try {
            manager.setPermissionGrantState(
                adminComponent,
                packageName,
                permission,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            )
        } catch (_: Exception) {
        }
    }

    // ── 沉浸式 UI 隐藏 ──────────────────────────────────────────────────────

    private fun hideSystemUI() {
        // On API 30+ bars hidden this way reappear briefly on a swipe and then hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { window.decorView }.getOrNull()
                ?.windowInsetsController?.apply {
                    hide(
                        WindowInsets.Type.statusBars() or
                        WindowInsets.Type.navigationBars()
                    )
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
        } else {
            // Older releases use the flag-based immersive sticky mode with a layout that stays
            // stable while bars hide.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
        }
    }

    // ── 工具 ─────────────────────────────────────────────────────────────────

    /** 退出 Kiosk 并关闭 Activity */
    private fun exitKioskAndFinish() {
        // Set before releasing lock task so an onResume during finishing does not pin the task
        // again.
        isExiting = true
        stopKioskModeIfNeeded()
        finishAndRemoveTask()
    }
}
