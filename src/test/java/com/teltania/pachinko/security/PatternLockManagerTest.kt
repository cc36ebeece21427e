/*
 * Tests PatternLockManager against real SharedPreferences under Robolectric, building a new
 * manager on the same context to act as an app restart. The first test walks setup from a
 * temporary pattern through its confirmation to the saved lock, then checks what survives a
 * restart and a version change; the second counts failed attempts down to a ten-minute lockout and
 * ends it by rewriting the stored end time.
 */
package com.teltania.pachinko.security

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** 图案锁规则：4-9 个不重复点、两次绘制一致、1 小时内 3 次失败锁 10 分钟、到期解锁。 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PatternLockManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Four distinct dots, the shortest length setup accepts.
     */
    private val pattern = listOf(0, 1, 2, 5)

    @Test
    fun setupRefusesTooFewOrRepeatedDotsAndAMismatchedConfirm() {
        val manager = PatternLockManager(context)
        assertEquals(PatternLockState.NOT_SET, manager.initializeOnAppStart())
        assertFalse(manager.saveTempPattern(listOf(0, 1, 2)))
        // Four dots but 0 twice, refused for the repeat rather than the length.
        assertFalse(manager.saveTempPattern(listOf(0, 1, 0, 2)))
        assertTrue(manager.saveTempPattern(pattern))
        assertFalse(manager.confirmTempPattern(listOf(0, 1, 2, 4)))
        assertTrue(manager.confirmTempPattern(pattern))
        assertTrue(manager.setupPatternLock(pattern))
        // 下次启动：图案保留，未确认的临时图案被清掉；换版本则要求重设
        manager.saveTempPattern(listOf(3, 4, 5, 6))
        // The restart clears the unconfirmed temporary pattern, so the old manager's confirm below
        // fails too, showing both instances read the same stored state.
        assertEquals(PatternLockState.SET, PatternLockManager(context).initializeOnAppStart())
        assertFalse(manager.confirmTempPattern(listOf(3, 4, 5, 6)))
        // A different versionCode makes start report NOT_SET and drop the saved pattern, which the
        // first manager then sees.
        assertEquals(PatternLockState.NOT_SET, PatternLockManager(context, versionCode = 24).initializeOnAppStart())
        assertFalse(manager.isPatternSet())
    }

    @Test
    fun threeFailuresLockForTenMinutesAndTheLockExpires() {
        val manager = PatternLockManager(context).apply { setupPatternLock(pattern) }
        assertEquals(2, manager.verifyPatternLock(listOf(8, 7, 6, 3)).remaining)
        assertEquals(1, manager.verifyPatternLock(listOf(8, 7, 6, 3)).remaining)
        val third = manager.verifyPatternLock(listOf(8, 7, 6, 3))
        assertTrue(third.locked)
        // lockoutTime is the remaining lock in milliseconds, allowed 599 000 to 600 000 for the
        // time passed since the third failure.
        assertTrue(third.lockoutTime in 599_000..600_000)
        // 锁定期间正确图案也不放行，重启后仍锁定
        assertTrue(manager.verifyPatternLock(pattern).locked)
        assertEquals(PatternLockState.LOCKED_OUT, PatternLockManager(context).initializeOnAppStart())

        val prefs = context.getSharedPreferences("pattern_lock_prefs", 0)
        // Moving the stored end time into the past ends the lockout without waiting and restores
        // all 3 attempts; the prefs file and key names must match the ones the manager uses.
        prefs.edit().putLong("pattern_lockout_end_time", System.currentTimeMillis() - 1).commit()
        assertFalse(manager.isLockedOut())
        assertEquals(3, manager.getRemainingAttempts())
        assertTrue(manager.verifyPatternLock(pattern).success)
    }
}
