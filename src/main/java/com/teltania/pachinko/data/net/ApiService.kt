/*
 * Builds and sends the pinball-machine HTTP calls and turns each reply into an ApiResult of
 * Success, Failure or NetworkError. Every public call targets /api/pinball_machine. The mac lookup
 * is a GET with a query parameter, and the rest are JSON POST bodies sent through postMethod,
 * which moves to the IO dispatcher and hands the request to executeMethod. executeMethod reads the
 * reply as a raw JSON object, treats exstatus 0 as success and decodes only its data field into
 * the requested type. Eight calls consult TokenManager before the request, seven read shopId for
 * storeid, and six call invalidate once a request succeeds.
 */
package com.teltania.pachinko.data.net

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ApiService {
    /**
     * This is a getter, so ApiClient.okHttp is read again on every call rather than captured once
     * when the object initializes.
     */
    private val client get() = ApiClient.okHttp

    /**
     * One Gson instance is shared by all requests, both for serializing request bodies and for
     * parsing replies.
     */
    private val gson = Gson()

    // ════════════════════════════════════════════════════════════════════
    //  彈珠機台  — /api/pinball_machine
    // ════════════════════════════════════════════════════════════════════

    /**
     * 【GET】透過 mac 取得機台資訊（地址 ?mac=...）
     */
    suspend fun getPinballMachineByMac(mac: String): ApiResult<PinballMachineInfo> {
        // The URL is built with OkHttp's builder, so the mac value is percent-encoded; if BASE_URL
        // plus the path does not parse, this returns Failure(-1) without any network call.
        val url = (ApiConfig.BASE_URL + "/api/pinball_machine").toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("mac", mac)
            ?.build() ?: return ApiResult.Failure(-1, "Invalid URL")

        val request = Request.Builder().url(url).get().build()

        // The POST calls switch dispatchers inside postMethod; this call switches to IO here
        // because it calls the blocking executeMethod directly, and it makes no TokenManager call.
        return withContext(Dispatchers.IO) {
            executeMethod(request, object : TypeToken<MethodResponse<PinballMachineInfo>>() {})
        }
    }

    /**
     * 【POST】會員登入 /api/pinball_machine
     */
    suspend fun loginMember(memberCode: String): ApiResult<MemberInfo> {
        // 取得 token
        TokenManager.getOrRefresh()
        // getOrRefresh runs first, and the result is returned as is, with no invalidate
        // afterwards.
        return postMethod(
            path    = "/api/pinball_machine",
            body    = MemberLoginRequest(data = MemberLoginData("0", memberCode)),
            typeToken = object : TypeToken<MethodResponse<MemberInfo>>() {}
        )
    }

    /**
     * 【POST】取得購買包月金額與商品 /api/pinball_machine
     * 回傳 Map<String, List<PinballBuyItem>>，攤平為 List<PinballBuyItem>。
     */
    suspend fun getPinballPackages(storeId: String, memberId: String = ""): ApiResult<List<PinballBuyItem>> {
        // memberId defaults to empty, so the body still carries the field when no member is given.
        TokenManager.getOrRefresh()
        val result = postMethod(
            path    = "/api/pinball_machine",
            body    = PinballPackageRequest(
                storeid = storeId,
                data    = PinballPackageData(memberId = memberId)
            ),
            typeToken = object : TypeToken<MethodResponse<Map<String, List<PinballBuyItem>>>>() {}
        )
        // Reply data is a map of lists, and the Success branch concatenates the lists in the order
        // the map yields them; for example, {"A":[p1,p2],"B":[p3]} becomes [p1,p2,p3]. Failure and
        // NetworkError pass through unchanged.
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(result.data.values.flatten())
            is ApiResult.Failure    -> result
            is ApiResult.NetworkError -> result
        }
    }

    /**
     * 【POST】彈珠掃碼付款購買彈珠機 /api/pinball_machine
     * storeId：從 TokenManager.shopId 自動取得
     */
    suspend fun purchasePinball(
        orderId: String,
        buyId: String,
        payCode: String,
        memberId: String = "",
        voucher: List<String> = emptyList(),
        busydate: String
    ): ApiResult<PinballPurchaseResult> {
        // forceRefresh runs before shopId is read, so storeid in the body reflects the state after
        // the refresh.
        TokenManager.forceRefresh()
        val storeId = TokenManager.shopId
        Log.d("ApiService", "purchasePinball → storeid=$storeId, orderId=$orderId, buyId=$buyId")

        val result = postMethod(
            path    = "/api/pinball_machine",
            body    = PinballPurchaseRequest(
                storeid = storeId,
                busydate = busydate,
                data    = PinballPurchaseData(
                    memberId   = memberId,
                    orderId    = orderId,
                    buyId      = buyId,
                    payCode    = payCode,
                    voucher    = voucher
                )
            ),
            typeToken = object : TypeToken<MethodResponse<PinballPurchaseResult>>() {}
        )
        // invalidate is called only on Success; a Failure or NetworkError leaves TokenManager
        // untouched.
        if (result is ApiResult.Success) TokenManager.invalidate()
        return result
    }

    /**
     * 【POST】查詢彈珠機訂單 /api/pinball_machine
     * storeId：從 TokenManager 自動取得
     */
    suspend fun queryPinballOrder(
        orderId: String,
        orderNo: String,
        busydate: String
    ): ApiResult<PinballOrderQueryResult> {
        // No TokenManager refresh call happens here, so shopId is read as it currently stands.
        val storeId = TokenManager.shopId
        Log.d("ApiService", "queryPinballOrder → storeid=$storeId, orderId=$orderId, orderNo=$orderNo")

        // .also returns the result unchanged while invalidating on Success, the same rule
        // purchasePinball applies with an if.
        return postMethod(
            path    = "/api/pinball_machine",
            body    = PinballOrderQueryRequest(
                storeid  = storeId,
                busydate = busydate,
                data     = PinballOrderQueryData(orderId = orderId, orderNo = orderNo)
            ),
            typeToken = object : TypeToken<MethodResponse<PinballOrderQueryResult>>() {}
        ).also { result ->
            if (result is ApiResult.Success) TokenManager.invalidate()
        }
    }

    /**
     * 【POST】領出彈珠 /api/pinball_machine
     * storeId：從 TokenManager 自動取得
     */
    suspend fun withdrawPinball(
        orderId: String,
        memberId: String,
        pinball: Int,
        busydate: String
    ): ApiResult<PinballWithdrawResult> {
        // The order matches purchasePinball: forceRefresh, then shopId, then the request, then
        // invalidate on Success.
        TokenManager.forceRefresh()
        val storeId = TokenManager.shopId
        Log.d("ApiService", "withdrawPinball → storeid=$storeId, orderId=$orderId, memberId=$memberId, pinball=$pinball")

        // pinball is sent as a string, so 30 becomes "30"; exchangeCoinForPinball instead sends
        // its counts as Int.
        val result = postMethod(
            path    = "/api/pinball_machine",
            body    = PinballWithdrawRequest(
                storeid  = storeId,
                busydate = busydate,
                data     = PinballWithdrawData(
                    orderId  = orderId,
                    memberId = memberId,
                    pinball  = pinball.toString()
                )
            ),
            typeToken = object : TypeToken<MethodResponse<PinballWithdrawResult>>() {}
        )
        if (result is ApiResult.Success) TokenManager.invalidate()
        return result
    }

    /**
     * 【POST】儲值彈珠機 /api/pinball_machine
     * storeId：從 TokenManager 自動取得
     */
    suspend fun depositPinball(
        orderId: String,
        memberId: String,
        pinball: Int,
        busydate: String
    ): ApiResult<PinballStoreResult> {
        // This mirrors withdrawPinball except for the request and result types, and pinball again
        // goes out as a string.
        TokenManager.forceRefresh()
        val storeId = TokenManager.shopId
        Log.d("ApiService", "depositPinball → storeid=$storeId, orderId=$orderId, memberId=$memberId, pinball=$pinball")

        val result = postMethod(
            path    = "/api/pinball_machine",
            body    = PinballStoreRequest(
                storeid  = storeId,
                busydate = busydate,
                data     = PinballStoreData(
                    orderId  = orderId,
                    memberId = memberId,
                    pinball  = pinball.toString()
                )
            ),
            typeToken = object : TypeToken<MethodResponse<PinballStoreResult>>() {}
        )
        if (result is ApiResult.Success) TokenManager.invalidate()
        return result
    }

    /**
     * 【POST】第三方彈珠兌換 /api/pinball_machine
     */
    suspend fun exchangeThirdPartyVoucher(
        orderId: String,
        memberId: String = "",
        channel: String,
        code: String,
        busydate: String
    ): ApiResult<ThirdPinballExchangeResult> {
        // This follows the same forceRefresh, read shopId, invalidate-on-Success order as the
        // other state-changing calls.
        TokenManager.forceRefresh()
        val storeId = TokenManager.shopId
        Log.d("ApiService", "exchangeThirdPartyVoucher → storeid=$storeId, orderId=$orderId, channel=$channel")

        val result = postMethod(
            path    = "/api/pinball_machine",
            body    = ThirdPinballExchangeRequest(
                storeid  = storeId,
                busydate = busydate,
                data     = ThirdPinballExchangeData(
                    orderId  = orderId,
                    memberId = memberId,
                    channel  = channel,
                    code     = code
                )
            ),
            typeToken = object : TypeToken<MethodResponse<ThirdPinballExchangeResult>>() {}
        )
        if (result is ApiResult.Success) TokenManager.invalidate()
        return result
    }

    /**
     * 【POST】查詢第三方彈珠兌換訂單 /api/pinball_machine
     * storeId：從 TokenManager 自動取得
     */
    suspend fun queryThirdPartyExchange(orderId: String ,busydate: String): ApiResult<ThirdPinballExchangeQueryResult> {
        // This uses getOrRefresh rather than forceRefresh and does not invalidate after Success,
        // unlike queryPinballOrder.
        TokenManager.getOrRefresh()
        val storeId = TokenManager.shopId
        Log.d("ApiService", "queryThirdPartyExchange → storeid=$storeId, orderId=$orderId")

        return postMethod(
            path    = "/api/pinball_machine",
            body    = ThirdPinballExchangeQueryRequest(
                storeid  = storeId,
                busydate = busydate,
                data     = ThirdPinballExchangeQueryData(orderId = orderId)
            ),
            typeToken = object : TypeToken<MethodResponse<ThirdPinballExchangeQueryResult>>() {}
        )
    }

    /**
     * 【POST】元件兌彈珠 /api/pinball_machine
     * storeId：從 TokenManager 自動取得
     * @param coin 投入元幣數量
     */
    suspend fun exchangeCoinForPinball(
        orderId: String,
        coin: Int,
        pinball: Int,
        busydate: String
    ): ApiResult<PinballCoinExchangeResult> {

        // coin and pinball keep their Int type in the body, so Gson writes them as JSON numbers.
        TokenManager.forceRefresh()
        val storeId = TokenManager.shopId
        Log.d("ApiService", "exchangeCoinForPinball → storeid=$storeId, orderId=$orderId, coin=$coin, pinball=$pinball")

        val result = postMethod(
            path     = "/api/pinball_machine",
            body     = PinballCoinExchangeRequest(
                storeid  = storeId,
                busydate = busydate,
                data     = PinballCoinExchangeData(
                    orderId  = orderId,
                    coin     = coin,
                    pinball  = pinball
                )
            ),
            typeToken = object : TypeToken<MethodResponse<PinballCoinExchangeResult>>() {}
        )
        if (result is ApiResult.Success) TokenManager.invalidate()
        return result
    }

    // ════════════════════════════════════════════════════════════════════
    //  GET 請求
    // ════════════════════════════════════════════════════════════════════

    private suspend fun <T> get(
        path: String,
        queryParams: Map<String, String> = emptyMap(),
        typeToken: TypeToken<BaseResponse<T>>
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // An unparseable base URL returns Failure(-1) from the withContext block, naming the full
        // attempted URL.
        val baseUrl = (ApiConfig.BASE_URL + path).toHttpUrlOrNull()
            ?: return@withContext ApiResult.Failure(-1, "Invalid URL: ${ApiConfig.BASE_URL}$path")

        val urlBuilder = baseUrl.newBuilder()
        // Each entry in queryParams is added with addQueryParameter, which encodes keys and
        // values; an empty map leaves the URL as is.
        for ((k, v) in queryParams) urlBuilder.addQueryParameter(k, v)

        val request = Request.Builder()
            .url(urlBuilder.build())
            .get()
            .build()

        // This runs on IO because execute blocks on the OkHttp call.
        execute(request, typeToken)
    }

    // ════════════════════════════════════════════════════════════════════
    //  POST 請求
    // ════════════════════════════════════════════════════════════════════

    private suspend fun <T> postMethod(
        path: String,
        body: Any?,
        typeToken: TypeToken<MethodResponse<T>>
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // An unparseable BASE_URL plus path yields Failure(-1) with the attempted URL in the
        // message, before any body is built.
        val url = (ApiConfig.BASE_URL + path).toHttpUrlOrNull()
            ?: return@withContext ApiResult.Failure(-1, "Invalid URL: ${ApiConfig.BASE_URL}$path")

        // The whole body object is serialized, including its nested data object; a null body
        // becomes the JSON text null.
        val requestBody = gson.toJson(body)
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // The TypeToken is passed through unchanged so executeMethod can recover T from it.
        executeMethod(request, typeToken)
    }

    // ════════════════════════════════════════════════════════════════════
    //  執行 & 解析
    // ════════════════════════════════════════════════════════════════════

    private fun <T> execute(
        request: Request,
        typeToken: TypeToken<BaseResponse<T>>
    ): ApiResult<T> = try {
        // execute() blocks the calling thread; its only caller, get, runs it inside
        // withContext(Dispatchers.IO).
        val response = client.newCall(request).execute()
        // A missing body is treated as an empty string, which then fails the JSON-object check
        // below unless the HTTP status already failed.
        val bodyStr  = response.body?.string() ?: ""

        Log.d("ApiService", "← ${request.url}  HTTP ${response.code}")
        // Only the first 500 characters of the body are logged.
        Log.d("ApiService", "← body: ${bodyStr.take(500)}")

        // A non-2xx status is checked before the body content, and its Failure carries the HTTP
        // code and the full body.
        if (!response.isSuccessful) {
            ApiResult.Failure(response.code, "HTTP ${response.code}: ${response.message}", bodyStr)
        } else if (!bodyStr.trimStart().startsWith("{")) {
            Log.e("ApiService", "非 JSON 响应: $bodyStr")
            // A body that does not start with { after leading whitespace, such as a JSON array or
            // an HTML page, is rejected with code -1 and the body truncated to 500 characters.
            ApiResult.Failure(-1, "服务器返回非 JSON 内容", bodyStr.take(500))
        } else {
            // The whole envelope is decoded as BaseResponse<T>, and isSuccess, code, message and
            // data all come from that class.
            val parsed = gson.fromJson<BaseResponse<T>>(bodyStr, typeToken.type)
            // A successful envelope with null data is still a Failure, using the envelope's own
            // code.
            if (parsed.isSuccess) {
                parsed.data?.let { ApiResult.Success(it) }
                    ?: ApiResult.Failure(parsed.code, "data is null: ${parsed.message}", bodyStr)
            } else {
                ApiResult.Failure(parsed.code, parsed.message, bodyStr)
            }
        }
    } catch (e: IOException) {
        // IOException covers both the call and reading the body, and maps to NetworkError rather
        // than Failure.
        Log.e("ApiService", "网络错误", e); ApiResult.NetworkError(e)
    } catch (e: Exception) {
        // Any other exception, such as malformed JSON, becomes Failure(-1) with the exception
        // message and no body.
        Log.e("ApiService", "解析异常", e); ApiResult.Failure(-1, e.message ?: "Unknown error")
    }

    /**
     * This runs the same HTTP and non-JSON checks as execute, but reads a raw JsonObject and
     * checks exstatus, exmsg and data itself instead of decoding a whole envelope.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> executeMethod(
        request: Request,
        typeToken: TypeToken<MethodResponse<T>>
    ): ApiResult<T> = try {
        val response = client.newCall(request).execute()
        val bodyStr  = response.body?.string() ?: ""

        Log.d("ApiService", "← ${request.url}  HTTP ${response.code}")
        Log.d("ApiService", "← body: ${bodyStr.take(500)}")

        if (!response.isSuccessful) {
            ApiResult.Failure(response.code, "HTTP ${response.code}: ${response.message}", bodyStr)
        } else if (!bodyStr.trimStart().startsWith("{")) {
            ApiResult.Failure(-1, "服务器返回非 JSON 内容", bodyStr.take(500))
        } else {
            // Parsing into JsonObject first lets exstatus and data be inspected before committing
            // to the target type.
            val jsonObj = gson.fromJson(bodyStr, JsonObject::class.java)

            // A missing or non-primitive exstatus falls back to -1, so it counts as an error; a
            // non-numeric string makes asInt throw, which the generic catch turns into
            // Failure(-1).
            val exstatus = jsonObj.get("exstatus")?.let {
                if (it.isJsonPrimitive) it.asInt else null
            } ?: -1

            // A missing or non-primitive exmsg becomes an empty string.
            val exmsg = jsonObj.get("exmsg")?.let {
                if (it.isJsonPrimitive) it.asString else null
            } ?: ""

            if (exstatus != 0) {
                // A blank exmsg is replaced by a message naming the status; for example, exstatus
                // 3 with exmsg "" gives 未知错误(exstatus=3).
                val msg = exmsg.ifBlank { "未知错误(exstatus=$exstatus)" }
                ApiResult.Failure(exstatus, msg, bodyStr)
            } else {
                val dataElement = jsonObj.get("data")
                // exstatus 0 alone is not enough: the call also fails when data is absent, is JSON
                // null, or is any primitive whose text is none in any letter case, such as "NONE".
                if (dataElement == null || dataElement.isJsonNull ||
                    (dataElement.isJsonPrimitive &&
                            (dataElement.asString.equals("none", ignoreCase = true)))
                ) {
                    // Code 0 here mirrors the exstatus, so this case is told apart from success by
                    // the Failure type and its message, not by its code.
                    ApiResult.Failure(0, "data is null/none", bodyStr)
                } else {
                    // 以 MethodResponse<T> 的泛型參數解析 data
                    val type = typeToken.type
                    // typeToken.type is MethodResponse<T> as written at the call site, and its
                    // first type argument is T; for example, it is PinballMachineInfo, or the
                    // nested Map<String, List<PinballBuyItem>> for packages.
                    if (type is java.lang.reflect.ParameterizedType) {
                        val dataType = type.actualTypeArguments.firstOrNull()
                        if (dataType != null) {
                            // Only the data element is decoded into T, and all other top-level
                            // fields are ignored.
                            val data = gson.fromJson<T>(dataElement, dataType)
                            ApiResult.Success(data)
                        } else {
                            ApiResult.Failure(-1, "无法获取泛型类型", bodyStr)
                        }
                    } else {
                        ApiResult.Failure(-1, "无法获取泛型类型", bodyStr)
                    }
                }
            }
        }
    } catch (e: IOException) {
        // As in execute, IO failures while calling or reading the body become NetworkError.
        Log.e("ApiService", "网络错误", e); ApiResult.NetworkError(e)
    } catch (e: Exception) {
        // Other exceptions, including Gson type mismatches while decoding data, become Failure(-1)
        // without the body.
        Log.e("ApiService", "解析异常: ${e.message}", e); ApiResult.Failure(-1, e.message ?: "Unknown error")
    }
}
