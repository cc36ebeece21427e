/*
 * Signs each outgoing OkHttp request and adds a token header before passing it down the chain. The
 * signature is a fixed prefix plus the lowercase MD5 hex of the body text with a suffix constant
 * appended, so a request without a body hashes the suffix alone. The token is TokenManager's
 * cached value. When nothing is cached, a refresh is fetched, except for a GET that looks up a
 * machine by MAC.
 */
package com.teltania.pachinko.data.net

import android.util.Log
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import java.security.MessageDigest

private const val TAG = "SignatureInterceptor"

class SignatureInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val bodyString = request.body?.let { body ->
            val buffer = Buffer()
            // Writes the whole body into a local buffer so its text can be hashed.
            body.writeTo(buffer)
            buffer.readUtf8()
        } ?: ""

        val md5Suffix = "YOUR_SIGN_SECRET"
        val sign = "YOUR_APP_KEY." + md5Hex(bodyString + md5Suffix)

        // Looking up a pinball machine by its MAC is done without a token
        val isMacLookup = request.method == "GET"
                && request.url.encodedPath.endsWith("/api/pinball_machine")
                && request.url.queryParameter("mac") != null

        var token = TokenManager.peek()
        if (token == null && !isMacLookup) {
            Log.w(TAG, "拦截器同步刷新 token: ${request.method} ${request.url.encodedPath}")
            // This blocks the OkHttp thread until the refresh returns. A null result sends the
            // request without a token header.
            token = runBlocking { TokenManager.getOrRefresh() }
        }

        val newRequest = request.newBuilder()
            .header("Data-Sign", sign)
            .apply {
                token?.let { header("token", it) }
            }
            .build()

        Log.d(TAG, "→ ${newRequest.method} ${newRequest.url}")
        Log.d(TAG, "→ Data-Sign: $sign")
        Log.d(TAG, "→ token: ${if (token != null) "<present>" else null}")
        Log.d(TAG, "→ body: $bodyString")

        return chain.proceed(newRequest)
    }

    /**
     * The two hex digits per byte give a 32-character string for MD5's 16 bytes.
     */
    private fun md5Hex(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
