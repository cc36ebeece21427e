package com.teltania.pachinko.screen

import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.ApiService
import com.teltania.pachinko.data.net.MemberInfo

/**
 * 会员登录：扫到的会员码交给 ApiService.loginMember，成功回传会员信息，失败回传错误信息。
 */
internal suspend fun loginMember(
    code: String,
    onSuccess: (MemberInfo) -> Unit,
    onError: (String) -> Unit,
) {
    when (val result = ApiService.loginMember(code)) {
        is ApiResult.Success -> onSuccess(result.data)
        is ApiResult.Failure -> onError(result.message)
        is ApiResult.NetworkError -> onError("网络异常，请稍后重试")
    }
}
