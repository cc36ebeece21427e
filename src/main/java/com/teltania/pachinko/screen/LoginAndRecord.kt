/*
 * Passes two callbacks to loginMember: success stores the member info and moves to quantity input,
 * unless this shop's ball count is zero or less.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState

import com.teltania.pachinko.data.net.MemberInfo

internal suspend fun loginAndRecord(
    cleaned: String,
    memberInfoState: MutableState<MemberInfo?>,
    loginErrorMsgState: MutableState<String>,
    phaseState: MutableState<WithdrawPhase>
) {
    loginMember(cleaned,
        { info ->
            memberInfoState.value = info
            // A count of 0 also sets the error message, so the screen ends in NO_BALLS with text
            // to show.
            phaseState.value = if (info.thisShopPinball <= 0) {
                loginErrorMsgState.value = "本店可用珠数为 0，无法取珠"
                WithdrawPhase.NO_BALLS
            } else {
                WithdrawPhase.INPUT_QUANTITY
            }
        },
        { msg ->
            loginErrorMsgState.value = msg
            phaseState.value = WithdrawPhase.LOGIN_FAILED
        }
    )
}
