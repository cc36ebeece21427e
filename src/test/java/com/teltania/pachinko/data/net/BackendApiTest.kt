/*
 * Calls ApiService against the test backend and checks success data and failure codes for each
 * call family. The families are machine lookup, member login, packages, purchase and order query,
 * withdraw and deposit, vouchers, coin exchange and update download. ok and code cast an ApiResult
 * to Success or Failure, so getting the other case fails the test. Several checks depend on call
 * order: a purchase is only paid after markPaid, a query answers 999 before its result, and a
 * deposit shows up in a later login.
 */
package com.teltania.pachinko.data.net

import com.teltania.pachinko.AppTest
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.SystemUpdater
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** ApiService against the backend stand-in (pachinko.server), one test per call family, as the app calls them. */
class BackendApiTest : AppTest() {
    private val day = "2026-01-01 10:00:00"
    /**
     * Both helpers cast without checking, so an unexpected Success or Failure fails the test with
     * a ClassCastException.
     */
    private fun code(r: ApiResult<*>) = (r as ApiResult.Failure).code
    private fun <T> ok(r: ApiResult<T>) = (r as ApiResult.Success).data

    @Test
    fun macLookupGivesTokenAndShopAndBadSignOrTokenIsRefused() = runBlocking {
        assertEquals("S001", ok(ApiService.getPinballMachineByMac(TokenManager.deviceMac)).shopId)
        assertFalse(ApiService.getPinballMachineByMac("02:00:00:00:00:99").isSuccess)
        // Storing a token the backend never issued makes the next authenticated call fail with
        // 402.
        TokenManager.store("forged")
        assertEquals(402, code(ApiService.loginMember("880000000001")))
        // 签名之后改掉 Data-Sign：后台拒绝
        val tampered = ApiClient.okHttp.newBuilder().addNetworkInterceptor {
            it.proceed(it.request().newBuilder().header("Data-Sign", "YOUR_APP_KEY.0").build())
        }.build()
        val url = "${ApiConfig.BASE_URL}/api/pinball_machine?mac=${TokenManager.deviceMac}"
        // Reads the raw response body, where the refusal shows up as exstatus 401.
        assertTrue(tampered.newCall(Request.Builder().url(url).build()).execute().body!!.string().contains("\"exstatus\":401"))
    }

    @Test
    fun memberLoginAndPackageSyncComeFromTheShop() = runBlocking {
        val member = ok(ApiService.loginMember("880000000001"))
        assertEquals(listOf<Any>("张三", 700, 500), listOf(member.name, member.pinball, member.thisShopPinball))
        assertEquals(1, code(ApiService.loginMember("880000009999")))
        assertEquals(setOf("101", "102", "103"), ok(ApiService.getPinballPackages(TokenManager.shopId)).map { it.id }.toSet())
    }

    @Test
    fun purchaseStaysUnpaidUnlessTheTestMarksItPaid() = runBlocking {
        suspend fun buy(orderId: String, payCode: String): List<ApiResult<PinballOrderQueryResult>> {
            val no = ok(ApiService.purchasePinball(orderId, "101", payCode, busydate = day)).orderNo
            // Each order is queried twice, so the caller sees both the first and the second
            // answer.
            return List(2) { ApiService.queryPinballOrder(orderId, no, day) }
        }
        assertEquals(listOf(999, 5), buy("o1", "134567890123456789").map { code(it) })
        backend.markPaid("281234567890123456")
        val paid = buy("o2", "281234567890123456")
        // Even a paid order answers 999 on the first query. Only the second query returns its 100
        // balls.
        assertEquals(999, code(paid[0]))
        assertEquals(100, ok(paid[1]).pinballInt)
    }

    @Test
    fun withdrawAndDepositMoveTheMembersBallsInThisShop() = runBlocking {
        // Withdrawing 501 is refused with code 6 because the member holds 500 in this shop.
        // Withdrawing 200 leaves 300, and depositing 50 brings it to 350, which login then
        // reports.
        assertEquals(6, code(ApiService.withdrawPinball("w1", "1001", 501, day)))
        assertEquals(300, ok(ApiService.withdrawPinball("w2", "1001", 200, day)).memberPinballInt)
        assertEquals(350, ok(ApiService.depositPinball("d1", "1001", 50, day)).memberPinballInt)
        assertEquals(350, ok(ApiService.loginMember("880000000001")).thisShopPinball)
    }

    @Test
    fun voucherRedeemsOnceIntoItsPackage() = runBlocking {
        assertEquals("300珠", ok(ApiService.exchangeThirdPartyVoucher("v1", channel = "17", code = "MT100000002", busydate = day)).name)
        // The first query answers 999 and the second returns the voucher's 300 balls.
        assertEquals(999, code(ApiService.queryThirdPartyExchange("v1", day)))
        assertEquals(300, ok(ApiService.queryThirdPartyExchange("v1", day)).pinballInt)
        // Redeeming the same code again gives 8, and a different code on channel 18 gives 7.
        assertEquals(8, code(ApiService.exchangeThirdPartyVoucher("v2", channel = "17", code = "MT100000002", busydate = day)))
        assertEquals(7, code(ApiService.exchangeThirdPartyVoucher("v3", channel = "18", code = "MT100000001", busydate = day)))
    }

    @Test
    fun coinExchangeReportIsRecorded() = runBlocking {
        assertEquals(25, ok(ApiService.exchangeCoinForPinball("c1", 3, 25, day)).pinball)
        assertEquals("c1", backend.coinReports().single()["order_id"].asString)
    }

    @Test
    fun updateDownloadsFromTheStandInAndRefusesWhatCantUpgradeTheApp() = runBlocking {
        val app = PachinkoApplication.instance
        // Returns the message of the exception thrown by download, or null if the download
        // succeeds.
        suspend fun refusal() = runCatching { SystemUpdater.download(app) {} }.exceptionOrNull()?.message
        assertEquals("下载失败（HTTP 404）", refusal())
        // Each updateFile swap checks one refusal: no file, a file that is not an APK, an APK of
        // version 1, then version 2 signed with another key.
        backend.updateFile = File(app.cacheDir, "not-an.apk").apply { writeText("not an apk") }
        assertEquals("下载文件不是有效的 APK", refusal())
        backend.updateFile = updateApk(1)
        assertEquals("已是最新版本，无需更新", refusal())
        backend.updateFile = updateApk(2, releaseKey = false)
        assertEquals("更新 APK 的签名与当前应用不一致，无法升级", refusal())
    }
}
