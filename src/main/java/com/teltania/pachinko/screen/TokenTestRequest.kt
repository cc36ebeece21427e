/*
 * Fetches the pinball machine record for a MAC address and reports the result through three
 * Compose states. Each result branch sets isLoading to false, sets isError by outcome and fills
 * resultText; nothing here sets isLoading to true.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState
import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.ApiService

internal suspend fun tokenTestRequest(macTrimmed: String, isLoading: MutableState<Boolean>, isError: MutableState<Boolean>, resultText: MutableState<String>) {
    when (val result = ApiService.getPinballMachineByMac(macTrimmed)) {
        is ApiResult.Success -> {
            isLoading.value = false
            isError.value = false
            val m = result.data
            // Builds a four-line report, and trimEnd drops the newline that appendLine adds after
            // the last line.
            resultText.value = buildString {
                appendLine("✅ 请求成功")
                appendLine("token:      ${m.token}")
                appendLine("shop_id:    ${m.shopId}")
                appendLine("shop_code:  ${m.shopCode}")
            }.trimEnd()
        }
        is ApiResult.Failure -> {
            isLoading.value = false
            isError.value = true
            // A non-empty raw body takes precedence; otherwise the code and the message go on
            // separate lines.
            resultText.value = if (result.rawBody.isNotEmpty()) {
                unescapeUnicode(result.rawBody)
            } else {
                "code=${result.code}\n${result.message}"
            }
        }
        is ApiResult.NetworkError -> {
            isLoading.value = false
            isError.value = true
            resultText.value = "🌐 网络错误\n${result.cause.message}"
        }
    }
}
