/*
 * Submits a deposit of total balls for the member under the given order and business date, passing
 * only the member's id to the API.
 */
package com.teltania.pachinko.screen

import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.ApiService
import com.teltania.pachinko.data.net.MemberInfo
import com.teltania.pachinko.data.net.PinballStoreResult

internal suspend fun depositPinballRequest(
    orderId: String, member: MemberInfo, total: Int, busydate: String,
): ApiResult<PinballStoreResult> =
    ApiService.depositPinball(orderId, member.id, total, busydate)
