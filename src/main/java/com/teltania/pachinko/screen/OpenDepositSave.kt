package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableIntState

import com.teltania.pachinko.data.SerialSaveManager
import com.teltania.pachinko.data.net.MemberInfo

/**
 * Opens the save session for the member, tagged with the transaction record id; a failure is
 * silently dropped.
 */
internal suspend fun openDepositSave(
    manager: SerialSaveManager,
    info: MemberInfo,
    rid: String,
    activityTimerKey: MutableIntState,
) {
    // The first parameter of sendOpenSaveD601 keeps its default value
    runCatching { manager.sendOpenSaveD601(memberId = info.id, recordId = rid) }
    // Bumped whether or not opening succeeded, so 3 becomes 4 and anything keyed on it sees a
    // changed value.
    activityTimerKey.intValue = activityTimerKey.intValue + 1
}
