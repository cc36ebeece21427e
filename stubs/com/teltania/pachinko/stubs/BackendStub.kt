/*
 * 替身（stand-in）：售珠机后台 /api/pinball_machine（ApiService 调用，区服地址见 ApiRegion）
 * 以及系统更新服务器（SystemUpdater 下载的 /upgrade/app-release.apk）。两者在此都连不上。
 * JDK HttpServer + Gson，只绑定 127.0.0.1 的临时端口；状态从 backend-seed.json 读入，随每次调用改变。
 * 系统属性 pachinko.server 设为 [BackendStub.baseUrl] 时，应用就连到这里。
 * 付款即计费：付款码一律未付，只有测试自己调用 [BackendStub.markPaid] 才算已付。
 */
package com.teltania.pachinko.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID

/**
 * Every API call gets HTTP 200 with a JSON envelope of exstatus, exmsg and data, even for a bad
 * signature or a malformed body, and each call runs under the object's lock, so the seed state
 * changes one call at a time. A GET with a mac query gets a fresh token bound to that MAC if the
 * MAC is registered. Every other call must send that token, which picks the shop, and every call
 * except member must also name the same storeid. Order and exchange queries count polls for each
 * order and answer 999 until pending_polls is passed.
 */
class BackendStub(seedJson: String = BackendStub::class.java.getResource("backend-seed.json")!!.readText()) {
    /** pinball_in 的购买单或 third_pinball_exchange 的核销单 */
    private class Order(val no: String, val payCode: String, val memberId: String, val item: JsonObject) { var polls = 0 }

    private val gson = Gson()
    private val seed = gson.fromJson(seedJson, JsonObject::class.java)
    private val appKey = seed["app_key"].asString
    private val signSecret = seed["sign_secret"].asString
    /** 订单 / 核销查询先答几次 999（处理中）才出结果 */
    private val pendingPolls = seed["pending_polls"].asInt
    private val shops = seed.getAsJsonObject("shops")
    private val machines = seed.getAsJsonObject("machines").entrySet().associate { it.key to it.value.asString }.toMutableMap()
    private val members = seed.getAsJsonArray("members").map { it.asJsonObject }
    private val vouchers = seed.getAsJsonArray("vouchers").map { it.asJsonObject }
    private val tokens = mutableMapOf<String, String>()   // 发出的 token → MAC
    private val buyOrders = mutableMapOf<String, Order>()
    private val exchangeOrders = mutableMapOf<String, Order>()
    private val paidCodes = mutableSetOf<String>()
    private val coinReports = mutableListOf<JsonObject>()

    /** 更新服务器提供的文件；没有时答 404 */
    @Volatile var updateFile: File? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/pinball_machine") { handle(it) }
        createContext("/upgrade/app-release.apk") { serveUpdate(it) }
    }
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** 门店激活机台：把 MAC 登记到门店（默认种子里的第一家） */
    @Synchronized fun registerMac(mac: String, shopId: String = shops.keySet().first()) { machines[mac] = shopId }

    /** 仅供测试：把付款码记为已付 */
    @Synchronized fun markPaid(payCode: String) { paidCodes += payCode }

    /** 收到的投币兑换上报（order_id, coin, pinball, shop_id） */
    @Synchronized fun coinReports(): List<JsonObject> = coinReports.toList()

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = synchronized(this) { runCatching { answer(ex, body) }.getOrElse { env(1, "请求格式错误: $it") } }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun serveUpdate(ex: HttpExchange) {
        val f = updateFile?.takeIf { it.isFile }
        if (f == null) ex.sendResponseHeaders(404, -1)
        else { ex.sendResponseHeaders(200, f.length()); ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } } }
        ex.close()
    }

    private fun env(status: Int, msg: String, data: Any? = null) = mapOf("exstatus" to status, "exmsg" to msg, "data" to data)
    private fun ok(data: Any) = env(0, "ok", data)
    private fun JsonObject.s(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    private fun packages(shop: String) = shops.getAsJsonObject(shop).getAsJsonObject("packages")
    private fun item(shop: String, id: String) =
        packages(shop).entrySet().flatMap { it.value.asJsonArray }.map { it.asJsonObject }.firstOrNull { it.s("id") == id }
    private fun balance(m: JsonObject, shop: String) = m.getAsJsonObject("pinball")[shop]?.asInt ?: 0

    private fun answer(ex: HttpExchange, body: String): Map<String, Any?> {
        // Data-Sign = app key + "." + md5(body + secret)，与 SignatureInterceptor 相同
        if (ex.requestHeaders.getFirst("Data-Sign") != "$appKey." + md5(body + signSecret)) return env(401, "签名错误")
        val mac = ex.requestURI.rawQuery?.split("&")?.map { p -> p.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") } }
            ?.firstOrNull { it[0] == "mac" }?.getOrNull(1)
        if (ex.requestMethod == "GET" && mac != null) {
            val shopId = machines[mac] ?: return env(1, "机台未激活: $mac")
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens[token] = mac
            return ok(mapOf("token" to token, "shop_id" to shopId, "shop_code" to shops.getAsJsonObject(shopId).s("shop_code")))
        }
        val shop = tokens[ex.requestHeaders.getFirst("token")]?.let { machines[it] } ?: return env(402, "token 无效")
        val req = gson.fromJson(body, JsonObject::class.java)
        val d = req.getAsJsonObject("data")
        val method = req.s("method")
        if (method != "member" && req.s("storeid") != shop) return env(2, "门店不符")
        val oid = d.s("order_id")
        return when (method) {
            "member" -> {
                val m = members.firstOrNull { it.s("code") == d.s("code") } ?: return env(1, "会员不存在")
                ok(mapOf("id" to m.s("id"), "name" to m.s("name"), "gender" to m.s("gender"), "phone" to m.s("phone"),
                    "pinball" to m.getAsJsonObject("pinball").entrySet().sumOf { it.value.asInt }, "this_shop_pinball" to balance(m, shop)))
            }
            "pinball" -> ok(packages(shop))
            "pinball_in" -> {
                val item = item(shop, d.s("buy_id")) ?: return env(3, "套餐不存在")
                val o = buyOrders.getOrPut(oid) { Order("P${10001 + buyOrders.size}", d.s("pay_code"), d.s("member_id"), item) }
                ok(mapOf("order_id" to oid, "order_no" to o.no))
            }
            "pinball_order" -> {
                val o = buyOrders[oid] ?: return env(4, "订单不存在")
                val m = members.firstOrNull { it.s("id") == o.memberId }
                when {
                    ++o.polls <= pendingPolls -> env(999, "支付处理中")
                    o.payCode !in paidCodes -> env(5, "订单未支付")
                    else -> ok(mapOf("is_guest" to (if (m == null) 1 else 0), "order_id" to oid, "order_no" to o.no,
                        "amount" to o.item.s("price"), "pay" to o.item.s("price"), "real_no" to "T${o.no}",
                        "pinball" to o.item.s("pinball"), "member_pinball" to "${m?.let { balance(it, shop) } ?: 0}"))
                }
            }
            "pinball_out", "pinball_store" -> {
                val m = members.firstOrNull { it.s("id") == d.s("member_id") } ?: return env(1, "会员不存在")
                val n = d.s("pinball").toInt()
                val left = balance(m, shop) + if (method == "pinball_out") -n else n
                if (left < 0) return env(6, "会员弹珠不足")
                m.getAsJsonObject("pinball").addProperty(shop, left)
                ok(mapOf("order_id" to oid, "pinball" to "$n", "member_pinball" to "$left"))
            }
            "third_pinball_exchange" -> {
                // 每张种子券只能核销一次，兑成它的套餐
                val v = vouchers.firstOrNull { it.s("channel") == d.s("channel") && it.s("code") == d.s("code") } ?: return env(7, "券码无效")
                if (v.has("used_by")) return env(8, "券码已核销")
                val item = item(shop, v.s("buy_id")) ?: return env(3, "本店无此券的套餐")
                v.addProperty("used_by", oid)
                exchangeOrders[oid] = Order("", "", d.s("member_id"), item)
                ok(mapOf("order_id" to oid, "name" to item.s("name")))
            }
            "query_third_exchange" -> {
                val o = exchangeOrders[oid] ?: return env(4, "订单不存在")
                if (++o.polls <= pendingPolls) env(999, "核销处理中")
                else ok(o.item.deepCopy().apply { addProperty("is_guest", if (o.memberId.isBlank()) 1 else 0) })
            }
            "pinball_exchange" -> {
                val r = mapOf("order_id" to oid, "coin" to d["coin"].asInt, "pinball" to d["pinball"].asInt)
                coinReports += gson.toJsonTree(r + ("shop_id" to shop)).asJsonObject
                ok(r)
            }
            else -> env(1, "未知方法: $method")
        }
    }
}
