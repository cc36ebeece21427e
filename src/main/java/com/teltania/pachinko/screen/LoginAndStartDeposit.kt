/*
 * Logs a member in with the cleaned input and starts a deposit session. On success it stores the
 * member, sets the phase to DEPOSITING, creates a member-save transaction record and launches the
 * save-opening call with that record's id. On failure it stores the message and sets the phase to
 * LOGIN_FAILED.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.teltania.pachinko.data.SerialSaveManager
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.net.MemberInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun loginAndStartDeposit(
    cleaned: String,
    scope: CoroutineScope,
    memberInfo: MutableState<MemberInfo?>,
    phase: MutableState<DepositPhase>,
    depositRecordId: MutableState<String?>,
    manager: SerialSaveManager,
    activityTimerKey: MutableIntState,
    loginErrorMsg: MutableState<String?>,
) {
    // The phase becomes DEPOSITING before the save is opened, so a disposal from that point sends
    // the end-save command. openDepositSave is launched in scope, so it runs on its own coroutine.
    loginMember(
        cleaned,
        onSuccess = { info ->
            memberInfo.value = info
            phase.value = DepositPhase.DEPOSITING
            val rid = TransactionRepository.create(
                TransactionRecord(category = TxCategory.MEMBER_SAVE, memberId = info.id, memberName = info.name)
            )
            depositRecordId.value = rid
            scope.launch { openDepositSave(manager, info, rid, activityTimerKey) }
        },
        onError = { msg ->
            loginErrorMsg.value = msg
            phase.value = DepositPhase.LOGIN_FAILED
        }
    )
}
