/*
 * Sets up the process at launch by applying any requested reset, initializing the pattern lock and
 * repositories, building the serial hub, and rebinding an unfinished dispense order before the hub
 * starts. Two collectors turn the payout manager's running dispense totals into increments that
 * are deducted from the machine's remaining balls, and coin-insert increments are also recorded.
 */
package com.teltania.pachinko

import android.app.Application
import android.util.Log
import com.teltania.pachinko.data.CoinExchangeScheduler
import com.teltania.pachinko.data.CoinPayoutRecordRepository
import com.teltania.pachinko.data.MachineBallsRepository
import com.teltania.pachinko.data.PendingOrderRepository
import com.teltania.pachinko.data.SerialPortHub
import com.teltania.pachinko.data.SerialTrafficLogger
import com.teltania.pachinko.data.SystemReset
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.VerificationRecordRepository
import com.teltania.pachinko.data.net.ApiConfig
import com.teltania.pachinko.data.net.DeviceInfo
import com.teltania.pachinko.data.net.TokenManager
import com.teltania.pachinko.security.PatternLockManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PachinkoApplication : Application() {
    /**
     * SupervisorJob stops one failing child, such as a collector, from cancelling the others.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    lateinit var hub: SerialPortHub
        private set

    /** 管理后台图案锁（全局唯一） */
    lateinit var patternLockManager: PatternLockManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Runs first, so a requested reset takes effect before any repository loads state.
        SystemReset.applyIfRequested(applicationContext)

        // Set before the rest of initialization runs.
        instance = this
        // 图案锁系统初始化：清理未确认的临时图案，版本变化时重置
        patternLockManager = PatternLockManager(applicationContext).also { it.initializeOnAppStart() }
        ApiConfig.init(applicationContext)
        TransactionRepository.init(applicationContext)
        PendingOrderRepository.reconcileCompleted(applicationContext)
        VerificationRecordRepository.init(applicationContext)
        MachineBallsRepository.init(applicationContext)
        CoinPayoutRecordRepository.init(applicationContext)

        SerialTrafficLogger.init(applicationContext)

        hub = SerialPortHub(
            appContext = applicationContext,
        )

        // 恢复上次未完成的出珠订单
        TransactionRepository.findActiveDispenseForResume()
            ?.takeIf { it.uniqueCodeHex.isNotBlank() }
            ?.let { active ->
                Log.i(
                    "PachinkoApplication",
                    "启动恢复未完成订单: recordId=${active.id} status=${active.deviceStatus} applied=${active.appliedBalls} total=${active.totalBalls}",
                )
                // Bound before hub.start(), so payout resumes from the stored applied count;
                // records with a blank unique code are skipped.
                hub.payoutManager.bindResumeContext(
                    recordId = active.id,
                    uniqueCodeHex = active.uniqueCodeHex,
                    totalBalls = active.totalBalls,
                    appliedBalls = active.appliedBalls,
                )
            }

        CoinExchangeScheduler.init(applicationContext, applicationScope, hub)
        // 出珠累计值每次增加时，按增量从机台剩余珠子中扣减
        var lastAccounted = 0
        // Turns a running total into increments: totals of 0, 5 and 12 consume 5 and then 7. A
        // falling total, such as a reset to 0, consumes nothing but rebases lastAccounted, so
        // later rises count from there.
        applicationScope.launch {
            hub.payoutManager.dispensedTotal.collect { total ->
                val delta = total - lastAccounted
                if (delta > 0) {
                    val remaining = MachineBallsRepository.consume(delta)
                    Log.i("PachinkoApplication", "🎱 出珠实时扣减 +$delta → 剩余=$remaining")
                }
                lastAccounted = total
            }
        }
        // 投币出珠累计值每次增加时，扣减机台剩余珠子并记录投币出珠数
        var lastCoinInsertAccounted = 0
        // Uses the same increment logic with its own counter; each positive increment is consumed
        // and recorded as coin-insert payout.
        applicationScope.launch {
            hub.payoutManager.coinInsertDispensedTotal.collect { total ->
                val delta = total - lastCoinInsertAccounted
                if (delta > 0) {
                    MachineBallsRepository.consume(delta)
                    CoinPayoutRecordRepository.add(delta)
                }
                lastCoinInsertAccounted = total
            }
        }

        // Started after the resume context is bound and both collectors are launched.
        hub.start()

        TokenManager.deviceMac = DeviceInfo.getMac()

        // A leftover purchase order is only logged here.
        PendingOrderRepository.load(applicationContext)?.let { order ->
            Log.w(
                "PachinkoApplication",
                "⚠️ 检测到未完成购珠订单：orderId=${order.orderId}, orderNo=${order.orderNo}, stage=${order.stage}, pinball=${order.pinball}, payCodeType=${order.payCodeType}, updatedAt=${order.updatedAt}",
            )
        }
    }

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: PachinkoApplication
            private set
    }
}
